package com.mt.app.spaces.classes.html.spans

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan
import com.mt.app.spaces.classes.Toolkit

/**
 * Quote mark: a vertical stripe of the given colour left of the quoted lines.
 */
class SpacesQuoteSpan(private val color: Int) : LeadingMarginSpan {

    override fun getLeadingMargin(first: Boolean): Int = STRIPE_WIDTH + GAP_WIDTH

    override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout?) {
        val oldStyle = p.style
        val oldColor = p.color
        p.style = Paint.Style.FILL
        p.color = color
        c.drawRect(x.toFloat(), top.toFloat(), (x + dir * STRIPE_WIDTH).toFloat(), bottom.toFloat(), p)
        // The paint is shared with the text drawing, so it is restored.
        p.style = oldStyle
        p.color = oldColor
    }

    companion object {
        private val STRIPE_WIDTH = Toolkit.dpToPx(2)
        private val GAP_WIDTH = Toolkit.dpToPx(8)
    }
}
