/*
 * ImageSpan that paints the text's background color behind the image and carries a free tag object
 * that drawing never reads. getSize keeps the width ImageSpan computes, and draw uses it as the
 * width of the background rectangle, so layout must measure the span before drawing it. The
 * constructors forward unchanged to ImageSpan.
 */
package com.mt.app.spaces.classes.html.spans

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spanned
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.ImageSpan

class TagImageSpan : ImageSpan {
    var tag: Any? = null
    private var mSize: Int = 0

    constructor(d: Drawable) : super(d)
    constructor(d: Drawable, verticalAlignment: Int) : super(d, verticalAlignment)
    constructor(d: Drawable, source: String) : super(d, source)
    constructor(d: Drawable, source: String, verticalAlignment: Int) : super(d, source, verticalAlignment)
    constructor(context: Context, b: Bitmap) : super(context, b)
    constructor(context: Context, b: Bitmap, verticalAlignment: Int) : super(context, b, verticalAlignment)
    constructor(context: Context, uri: Uri) : super(context, uri)
    constructor(context: Context, uri: Uri, verticalAlignment: Int) : super(context, uri, verticalAlignment)
    constructor(context: Context, resourceId: Int) : super(context, resourceId)
    constructor(context: Context, resourceId: Int, verticalAlignment: Int) : super(context, resourceId, verticalAlignment)

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // Background is taken only from Spanned text: each CharacterStyle over the range updates
        // one fresh TextPaint in turn, so the last one to set bgColor wins.
        if (text is Spanned) {
            val textPaint = TextPaint()

            text.getSpans(start, end, CharacterStyle::class.java)!!.forEach {
                characterStyle -> characterStyle.updateDrawState(textPaint)
            }

            // With no style setting it, bgColor stays 0, fully transparent, so the rectangle
            // leaves nothing visible.
            val pc = Paint().apply {
                color = textPaint.bgColor
            }

            // The rectangle spans the full line height and is drawn before super.draw, so the
            // image lands on top of it.
            canvas.drawRect(x, top.toFloat(), x + mSize, bottom.toFloat(), pc)
        }
        super.draw(canvas, text, start, end, x, top, y, bottom, paint)
    }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        mSize = super.getSize(paint, text, start, end, fm)
        return mSize
    }
}
