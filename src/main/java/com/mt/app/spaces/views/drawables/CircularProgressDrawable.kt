/*
 * Draws a ring-shaped progress indicator whose arc follows the Drawable level, on top of an
 * optional dimmed rectangle that covers the bounds. Each draw paints the dim layer, then a full
 * track circle with pbgPaint, then an arc with pbPaint that sweeps clockwise from the 3 o'clock
 * position. A level change invalidates the drawable so the arc is redrawn. setColors recolors both
 * rings, and alpha and color filters are ignored.
 */
package com.mt.app.spaces.views.drawables

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

import com.mt.app.spaces.classes.Toolkit

import kotlin.math.min

/**
 * color is used for the track ring; the progress arc stays white until setColors is called.
 */
class CircularProgressDrawable @JvmOverloads constructor(color: Int = 0x40ffffff) : Drawable() {
    private val bgPaint: Paint = Paint()
    private val pbgPaint: Paint
    private val pbPaint: Paint
    private val erasePaint: Paint
    private val dimBg = true

    init {
        bgPaint.color = 0x50000000
        pbgPaint = Paint()
        pbgPaint.color = color
        pbgPaint.style = Paint.Style.STROKE
        pbgPaint.strokeWidth = Toolkit.scale(3f)
        pbgPaint.isAntiAlias = true
        pbPaint = Paint()
        pbPaint.color = Color.WHITE
        pbPaint.style = Paint.Style.STROKE
        pbPaint.strokeWidth = Toolkit.scale(3f)
        pbPaint.isAntiAlias = true
        erasePaint = Paint()
        erasePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        erasePaint.color = Color.WHITE
        erasePaint.isAntiAlias = true
    }

    fun setColors(pbgColor: Int, pbColor: Int) {
        pbgPaint.color = pbgColor
        pbPaint.color = pbColor
    }

    override fun draw(canvas: Canvas) {
        // Level runs from 0 to 10000, so a level of 2500 gives 0.25 and a 90 degree sweep.
        val state = level / 10000f
        val bounds: Rect = copyBounds()
        val w = min(bounds.width() / 2f, Toolkit.scale(100f)).toInt()

        if (dimBg) {
            canvas.drawRect(bounds, bgPaint)
        }

        // These lines build a square of side w centred in the bounds; for bounds 0,0,400,300 and w
        // of 200 the rect is 100,50,300,250.
        val l = bounds.left + bounds.width() / 2
        val t = bounds.top + bounds.height() / 2 - w / 2
        val r = bounds.left + bounds.width() / 2 + w / 2
        val b = bounds.top + bounds.height() / 2 + w / 2
        val rect = RectF((l - w / 2).toFloat(), t.toFloat(), r.toFloat(), b.toFloat())
        canvas.drawArc(rect, 0f, 360f, false, pbgPaint)
        canvas.drawArc(rect, 0f, state * 360f, false, pbPaint)
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun getOpacity(): Int = PixelFormat.UNKNOWN

    /**
     * Returning -1 means there is no intrinsic size, so the drawable fills whatever bounds it is
     * given.
     */
    override fun getIntrinsicWidth(): Int = -1

    override fun getIntrinsicHeight(): Int = -1

    /**
     * Returning true reports that the appearance changed with the new level.
     */
    override fun onLevelChange(level: Int): Boolean {
        invalidateSelf()
        return true
    }
}
