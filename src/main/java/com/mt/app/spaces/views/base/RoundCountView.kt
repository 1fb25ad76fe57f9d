package com.mt.app.spaces.views.base

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command

/**
 * Round counter badge: a filled circle of [radius] with the count in white, stretched into a pill
 * when the text is wider. A fixed android:text label (e.g. an age mark) is shown instead of the
 * count. count, radius and limit are plain fields: after assigning them directly, call invalidate();
 * setCount and setRadius do it themselves.
 */
class RoundCountView : View {
    @JvmField
    var count = 0

    @JvmField
    var radius = Toolkit.dpToPx(9)

    /**
     * Counts above a positive limit are shown as "limit+", e.g. 150 with limit 99 as "99+".
     */
    @JvmField
    var limit = 0

    private var mLabel: CharSequence? = null
    private var mColor = SpacesApp.c(R.color.standard_red)
    private var mFocused = false
    private var mCanTouch = false
    private var mClickCommand: Command? = null
    private val mCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }
    private val mRect = RectF()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text), defStyleAttr, 0)
        mLabel = a.getText(0)
        a.recycle()
    }

    fun setCount(count: Int) {
        this.count = count
        requestLayout()
        invalidate()
    }

    fun setRadius(radius: Int) {
        this.radius = radius
        requestLayout()
        invalidate()
    }

    fun setColor(color: Int) {
        mColor = color
        invalidate()
    }

    /**
     * Pressed look, for a badge that mirrors the press state of its row.
     */
    fun setFocused() {
        mFocused = true
        invalidate()
    }

    fun setUnfocused() {
        mFocused = false
        invalidate()
    }

    /**
     * A touchable badge takes taps itself and runs the click command.
     */
    fun canTouch(canTouch: Boolean) {
        mCanTouch = canTouch
    }

    fun setClickCommand(command: Command?) {
        mClickCommand = command
    }

    private fun text(): String = mLabel?.toString() ?: if (limit in 1 until count) "$limit+" else count.toString()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        mTextPaint.textSize = radius.toFloat()
        val width = maxOf(2 * radius, (mTextPaint.measureText(text()) + radius).toInt())
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(2 * radius + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val text = text()
        mTextPaint.textSize = radius.toFloat()
        val w = maxOf(2f * radius, mTextPaint.measureText(text) + radius)
        val cx = (paddingLeft + width - paddingRight) / 2f
        val cy = (paddingTop + height - paddingBottom) / 2f
        mRect.set(cx - w / 2, cy - radius, cx + w / 2, cy + radius)

        mCirclePaint.color = if (mFocused) ColorUtils.blendARGB(mColor, Color.BLACK, 0.2f) else mColor
        canvas.drawRoundRect(mRect, radius.toFloat(), radius.toFloat(), mCirclePaint)
        canvas.drawText(text, cx, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!mCanTouch) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> setFocused()
            MotionEvent.ACTION_UP -> {
                setUnfocused()
                mClickCommand?.execute()
            }
            MotionEvent.ACTION_CANCEL -> setUnfocused()
        }
        return true
    }
}
