package com.mt.app.spaces.classes.html.spans

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Spanned
import android.text.style.LineBackgroundSpan
import com.mt.app.spaces.SpacesApp

/**
 * Draws a drawable resource behind the span's lines as one block. Each line is clipped to its own
 * rows, and the drawable's top and bottom edges are pushed out of view on all lines but the span's
 * first and last, so borders and corners show only around the whole block.
 */
class DrawableBackgroundSpan(drawableRes: Int) : LineBackgroundSpan {
    private val mDrawable = SpacesApp.d(drawableRes)

    override fun drawBackground(c: Canvas, p: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int, lineNumber: Int) {
        val spanned = text as Spanned
        val height = bottom - top
        val first = start <= spanned.getSpanStart(this)
        val last = end >= spanned.getSpanEnd(this)

        c.save()
        c.clipRect(left, top, right, bottom)
        mDrawable.setBounds(left, if (first) top else top - height, right, if (last) bottom else bottom + height)
        mDrawable.draw(c)
        c.restore()
    }
}
