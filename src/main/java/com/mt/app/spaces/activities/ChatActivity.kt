/*
 * Base for chat screens: inflates the shared mail dialog layout and keeps the "send" intent extra
 * in mSendKey; subclasses supply the textarea fragment.
 */
package com.mt.app.spaces.activities

import android.os.Bundle
import com.mt.app.spaces.R
import com.mt.app.spaces.fragments.TextareaFragment

abstract class ChatActivity: AppActivity() {

    protected var mSendKey: String? = null


    abstract val textarea: TextareaFragment?


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mail_dialog)

        mSendKey = intent.getStringExtra("send")

    }

}
