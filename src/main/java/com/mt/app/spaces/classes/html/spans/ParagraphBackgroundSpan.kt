/*
 * Fills each line's whole box with color and, unless strokeColor is -1 (the default), outlines it
 * in strokeColor. It borrows the layout's Paint, so afterwards the style is set to FILL and the
 * saved color is put back, keeping later text drawing unaffected.
 */
package com.mt.app.spaces.classes.html.spans

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.style.LineBackgroundSpan

class ParagraphBackgroundSpan(private val color: Int, private val strokeColor: Int = -1): LineBackgroundSpan {

    override fun drawBackground(c: Canvas, p: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int, lineNumber: Int) {
        val oldColor = p.color
        val rect = Rect(left, top, right, bottom)
        c.drawRect(rect, p.apply {
            style = Paint.Style.FILL
            color = this@ParagraphBackgroundSpan.color
        })

        if (strokeColor != -1) {
            c.drawRect(rect, p.apply {
                style = Paint.Style.STROKE
                color = strokeColor
            })
        }

        p.style = Paint.Style.FILL
        p.color = oldColor
    }
}
