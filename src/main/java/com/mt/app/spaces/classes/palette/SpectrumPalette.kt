package com.mt.app.spaces.classes.palette

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import com.mt.app.spaces.classes.Toolkit

/**
 * Grid of round colour swatches. A tap checks a swatch and reports its colour; as many columns fit
 * as the width allows, and the grid is centred.
 */
class SpectrumPalette @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private var mColors = IntArray(0)
    private var mChecked = -1
    private var mOutlineWidth = 0
    private var mColumns = 1
    private var mOnColorSelectedListener: ((Int) -> Unit)? = null

    private val mFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val mCheckPath = Path()

    fun setColors(colors: IntArray) {
        mColors = colors
        mChecked = -1
        requestLayout()
        invalidate()
    }

    /**
     * Width in pixels of the thin dark ring around each swatch; 0 draws none.
     */
    fun setOutlineWidth(width: Int) {
        mOutlineWidth = width
        invalidate()
    }

    fun setOnColorSelectedListener(listener: (Int) -> Unit) {
        mOnColorSelectedListener = listener
    }

    /**
     * Unchecks the checked swatch without calling the listener.
     */
    fun resetChecked() {
        mChecked = -1
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val cell = SWATCH_SIZE + SPACING
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            paddingLeft + paddingRight + mColors.size * cell - SPACING
        else MeasureSpec.getSize(widthMeasureSpec)

        mColumns = maxOf(1, (width - paddingLeft - paddingRight + SPACING) / cell)
        val rows = (mColors.size + mColumns - 1) / mColumns
        val height = paddingTop + paddingBottom + maxOf(0, rows * cell - SPACING)
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    private fun left(): Int {
        val columns = minOf(mColumns, mColors.size)
        val used = columns * (SWATCH_SIZE + SPACING) - SPACING
        return paddingLeft + (width - paddingLeft - paddingRight - used) / 2
    }

    override fun onDraw(canvas: Canvas) {
        val left = left()
        val r = SWATCH_SIZE / 2f
        for (i in mColors.indices) {
            val cx = left + (i % mColumns) * (SWATCH_SIZE + SPACING) + r
            val cy = paddingTop + (i / mColumns) * (SWATCH_SIZE + SPACING) + r

            mFillPaint.color = mColors[i]
            canvas.drawCircle(cx, cy, r, mFillPaint)

            if (mOutlineWidth > 0) {
                mStrokePaint.color = OUTLINE_COLOR
                mStrokePaint.strokeWidth = mOutlineWidth.toFloat()
                canvas.drawCircle(cx, cy, r - mOutlineWidth / 2f, mStrokePaint)
            }

            if (i == mChecked) {
                // The check mark is white on dark swatches and black on light ones.
                mStrokePaint.color = if (ColorUtils.calculateLuminance(mColors[i]) > 0.5) Color.BLACK else Color.WHITE
                mStrokePaint.strokeWidth = r / 5
                mCheckPath.reset()
                mCheckPath.moveTo(cx - r * 0.4f, cy)
                mCheckPath.lineTo(cx - r * 0.1f, cy + r * 0.3f)
                mCheckPath.lineTo(cx + r * 0.45f, cy - r * 0.3f)
                canvas.drawPath(mCheckPath, mStrokePaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_UP -> {
                val cell = SWATCH_SIZE + SPACING
                val x = event.x.toInt() - left()
                val y = event.y.toInt() - paddingTop
                // Taps in the spacing between swatches select nothing.
                if (x < 0 || y < 0 || x % cell >= SWATCH_SIZE || y % cell >= SWATCH_SIZE) return true
                val column = x / cell
                val index = y / cell * mColumns + column
                if (column < mColumns && index < mColors.size) {
                    mChecked = index
                    invalidate()
                    performClick()
                    mOnColorSelectedListener?.invoke(mColors[index])
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    companion object {
        private val SWATCH_SIZE = Toolkit.dpToPx(36)
        private val SPACING = Toolkit.dpToPx(8)
        private const val OUTLINE_COLOR = 0x33000000
    }
}
