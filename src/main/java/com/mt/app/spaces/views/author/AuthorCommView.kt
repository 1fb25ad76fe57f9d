/*
 * Shows a community author line: a tinted community icon loaded from app assets and a text made of
 * an optional prefix, the name and an optional suffix. Only the name part is bold and clickable,
 * opening the author URL without keeping the opened screen in history.
 */
package com.mt.app.spaces.views.author

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.author.AuthorCommModel

import java.io.IOException

class AuthorCommView(context: Context) : LinearLayout(context) {
    private var mAuthorView: TextView
    private var mAuthorIcon: AppCompatImageView

    fun setModel(item: AuthorCommModel) {
        try {
            // get input stream
            val ims = SpacesApp.getInstance().assets.open("sidebar/community_2x.png")
            // load image as Drawable
            val d = ims.use { Drawable.createFromStream(it, null) }
            // SRC_ATOP tints the icon's opaque pixels with the lenta icon color while keeping its
            // transparency.
            d!!.colorFilter = PorterDuffColorFilter(
                SpacesApp.c(R.color.lenta_icon), PorterDuff.Mode.SRC_ATOP
            )
            mAuthorIcon.setImageDrawable(d)
        } catch (ex: IOException) {
            Log.e("ERROR", "Bad icon in native item! $ex")
        }
        // Offset where the name starts inside the combined text.
        var style = 0
        // An empty prefix or suffix adds nothing, including its space, so the text is just the
        // name when both are empty.
        val full = TextUtils.concat(
            if (TextUtils.isEmpty(item.authorPrefix)) "" else TextUtils.concat(
                item.authorPrefix, " "
            ), item.name, if (TextUtils.isEmpty(item.authorAdditional)) "" else TextUtils.concat(
                " ", item.authorAdditional
            )
        )
        val ss = SpannableString(full)

        // the name starts after the prefix and its trailing space
        if (!TextUtils.isEmpty(item.authorPrefix)) {
            // For the prefix "by" (length 2), the name "Ann" starts at 3 and its spans cover 3 to
            // 6.
            style += item.authorPrefix!!.length + 1
        }

        ss.setSpan(
            StyleSpan(Typeface.BOLD), style, style + item.name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        ss.setSpan(object : ClickableSpan() {
            // Super is not called, so the span draws without the default link color and underline
            // and keeps the text's normal look.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                // A name with no URL stays bold and tappable but does nothing.
                if (!TextUtils.isEmpty(item.uRL)) {
                    MainActivity.redirectOnClick(
                        widget, item.uRL!!, Intent.FLAG_ACTIVITY_NO_HISTORY
                    )
                }
            }
        }, style, style + item.name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        mAuthorView.text = ss
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.author_comm_view, this, true)
        mAuthorView = findViewById(R.id.author_name)
        // LinkMovementMethod routes taps on the text to the ClickableSpan's onClick.
        mAuthorView.movementMethod = LinkMovementMethod.getInstance()
        mAuthorIcon = findViewById(R.id.comm_icon)
    }
}
