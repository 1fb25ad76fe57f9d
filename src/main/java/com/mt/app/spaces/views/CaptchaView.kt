/*
 * Shows a captcha image loaded from the given URL above an input field, and exposes what the user
 * typed.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

class CaptchaView : LinearLayout {
    private var mCaptcha: AppCompatImageView
    private var mEnterCaptcha: EditText

    constructor(context: Context, captchaUrl: String) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.captcha_view, this, true)
        mCaptcha = findViewById(R.id.captcha)
        mEnterCaptcha = findViewById(R.id.enter_captcha)
        SpacesApp.loadPictureInView(captchaUrl, mCaptcha)
    }

    /**
     * Read fresh from the input field on each access, so it reflects the text at the moment it is
     * read.
     */
    val code: String
        get() = mEnterCaptcha.text.toString()
}
