/*
 * Holds text helpers. One turns HTML into a Spannable whose links open through
 * MainActivity.redirectOnClick, one builds random alphanumeric strings, and one builds a
 * StaticLayout to measure and draw text.
 */
package com.mt.app.spaces.utils

import android.content.Intent
import android.text.Layout
import android.text.Spannable
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View

import androidx.core.text.HtmlCompat

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity

import kotlin.jvm.JvmStatic

object SpacTextUtils {

    @JvmStatic
    fun styledLinks(text: String): Spannable {
        val string = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY) as Spannable
        for(urlSpan in string.getSpans(0, string.length, URLSpan::class.java)){
            // The range is read before removeSpan below, since a removed span no longer has a
            // start or end.
            val end = string.getSpanEnd(urlSpan)
            val start = string.getSpanStart(urlSpan)
            // Replaces the URLSpan's default click and style. Clicks go to
            // MainActivity.redirectOnClick with FLAG_ACTIVITY_NO_HISTORY, and the link is drawn in
            // the link color without an underline.
            string.setSpan(object : ClickableSpan(){
                override fun onClick(widget: View) {
                    val url = urlSpan.url
                    MainActivity.redirectOnClick(widget, url, Intent.FLAG_ACTIVITY_NO_HISTORY)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                    ds.color = SpacesApp.c(R.color.link)
                }

            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            string.removeSpan(urlSpan)
        }
        return string
    }

    fun getRandomString(length: Int): String {
        // Draws from 62 characters. A length of 0 or less gives an empty string, because 1..length
        // is then empty.
        val allowedChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return (1..length)
            .map { allowedChars.random() }
            .joinToString("")
    }

    fun getStaticLayout(
        text: CharSequence,
        paint: TextPaint,
        width: Int,
        mult: Float,
        add: Float,
        includePad: Boolean
    ): StaticLayout {
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(add, mult)
            .setIncludePad(includePad)
            .build()
    }
}
