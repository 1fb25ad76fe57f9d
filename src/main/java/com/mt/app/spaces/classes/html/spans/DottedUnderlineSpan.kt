/*
 * Draws its text range in a fixed color and underlines it with a dashed line whose on and off
 * lengths are stretched so the pattern fits the width of the given _spannedText string. That width
 * is measured with the drawing paint, separately from the width getSize reports for the range. The
 * stroke width, the two interval lengths and the vertical offset are read from app dimension
 * resources once, for all instances.
 */
package com.mt.app.spaces.classes.html.spans

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.text.style.ReplacementSpan
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

class DottedUnderlineSpan(private val color: Int, _spannedText: String) : ReplacementSpan() {
    private val p: Paint
    private var mSpanLength: Float = 0f
    private val mSpan: String
    private var mLengthIsCached = false
    private var mWidth: Int = 0

    init {
        mSpan = _spannedText
        p = Paint()
        p.color = color
        p.style = Paint.Style.STROKE
        p.strokeWidth = mStrokeWidth
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        paint.color = color
        canvas.drawText(text, start, end, x, y.toFloat(), paint)

        if (!mLengthIsCached) {
            mSpanLength = paint.measureText(mSpan)
        }

        val symbolLen = mDashPathEffect + mDashPathEffectFill

        // leadSpace is what remains after whole dash cycles, less one first interval, and can be
        // negative, which shrinks the intervals instead.
        val leadSpace = mSpanLength % symbolLen - mDashPathEffectFill

        // The remainder is spread over the cycle count plus one, then doubled. Example: span 23,
        // first interval 2, second 4, cycle 6, so leadSpace = 23 % 6 - 2 = 3 and actualSpace = 3 /
        // (3 + 1) * 2 = 1.5.
        val actualSpace = (leadSpace / (mSpanLength.toInt() / symbolLen.toInt() + 1)) * 2

        // Each interval grows by its share of the cycle, so the example gives 2 + 2/6*1.5 = 2.5
        // drawn and 4 + 4/6*1.5 = 5 skipped.
        p.pathEffect = DashPathEffect(
                floatArrayOf(
                        mDashPathEffectFill + (mDashPathEffectFill / symbolLen) * actualSpace,
                        mDashPathEffect + (mDashPathEffect / symbolLen) * (actualSpace)),
                0f
        )

        val path = Path()
        path.moveTo(x, y + mOffsetY)
        path.lineTo(x + mSpanLength, y + mOffsetY)
        canvas.drawPath(path, p)
    }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        mWidth = paint.measureText(text, start, end).toInt()
        return mWidth
    }

    companion object {
        private val mStrokeWidth = SpacesApp.dim(R.dimen.stroke_width)
        private val mDashPathEffect = SpacesApp.dim(R.dimen.dash_path_effect)
        private val mDashPathEffectFill = SpacesApp.dim(R.dimen.dash_path_effect_fill)
        private val mOffsetY = SpacesApp.dim(R.dimen.offset_y)
    }
}
