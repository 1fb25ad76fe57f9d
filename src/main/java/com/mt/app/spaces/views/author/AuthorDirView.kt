/*
 * Shows a shared collection line: a collection label, then the collection name in bold and
 * link-colored when it has a URL, with optional extra text in the channel color appended after it.
 */
package com.mt.app.spaces.views.author

import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.author.AuthorDirModel

class AuthorDirView(context: Context) : LinearLayout(context) {
    /**
     * Left public, so other code can reach the text view directly.
     */
    var mAuthorView: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.author_shared_dir_view, this, true)
        mAuthorView = findViewById(R.id.author_name)
        // Needed for the ClickableSpan added in setModel to receive taps.
        mAuthorView.movementMethod = LinkMovementMethod.getInstance()
    }

    fun setModel(item: AuthorDirModel) {
        val dirname = SpacesApp.s(R.string.collection)
        val full = SpannableString(dirname + " " + item.name)
        full.setSpan(
            ForegroundColorSpan(
                SpacesApp.c(
                    R.color.channel
                )
            ), 0, full.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Starts at dirname.length, so the separating space is bold as well; for a 10-character
        // label and the name "Trips" the bold covers 10 to 16.
        full.setSpan(StyleSpan(Typeface.BOLD), dirname.length, full.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without a URL the name gets no click span and keeps only the channel color and bold.
        if (!TextUtils.isEmpty(item.uRL)) {
            full.setSpan(object : ClickableSpan() {
                // Draw state is set directly: no underline, and the link color, so the name looks
                // like a link.
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                    ds.color = SpacesApp.c(R.color.link)
                }

                override fun onClick(widget: View) {
                    MainActivity.redirectOnClick(
                        widget, item.uRL!!, Intent.FLAG_ACTIVITY_NO_HISTORY
                    )
                }
            }, dirname.length, full.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (!TextUtils.isEmpty(item.authorAdditional)) {
            // The span is set on the model's own authorAdditional text, and that text is then
            // appended with no space between it and the name.
            item.authorAdditional!!.setSpan(
                ForegroundColorSpan(SpacesApp.c(R.color.channel)),
                0,
                item.authorAdditional!!.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            mAuthorView.text = TextUtils.concat(full, item.authorAdditional)
        } else {
            mAuthorView.text = full
        }
    }
}
