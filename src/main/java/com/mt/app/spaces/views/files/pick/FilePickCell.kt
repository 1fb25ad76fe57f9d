/*
 * Draws one square picker tile: an image filling the cell, a translucent info strip along the
 * bottom holding a one-line caption on the left and a count on the right, a dark overlay over the
 * whole cell and a checkbox pinned to the top-right corner. The property initializers create and
 * add the children before any constructor body runs, so each constructor can call setDark on views
 * that already exist. onMeasure stores the side length in mWidth and mHeight, and onLayout then
 * places every child from those two fields. The order in which children are added is also their
 * drawing order, so the overlay sits above the caption and the strip.
 */
package com.mt.app.spaces.views.files.pick

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.views.SquareImageView

class FilePickCell : ViewGroup {
    private var mSquareImageView: SquareImageView = SquareImageView(getContext()).apply {
        this.id = R.id.image
        this.setImageResource(R.drawable.no_image)
        this@FilePickCell.addView(this)
    }
    private var mInfo: View = View(getContext()).apply { this@FilePickCell.addView(this) }
    private var mTextView: TextView = TextView(getContext()).apply {
        this.id = R.id.text
        this.textSize = 12.0f
        this.setLines(1)
        this.ellipsize = TextUtils.TruncateAt.END
        this@FilePickCell.addView(this)
    }
    private var mCountView: TextView = TextView(getContext()).apply {
        this.id = R.id.count
        this.textSize = 12.0f
        this@FilePickCell.addView(this)
    }
    private var mOverlay: View = View(getContext()).apply {
        this.setBackgroundResource(R.drawable.overlay_dark)
        this@FilePickCell.addView(this)
    }

    private var mCheckBox: CheckBox = CheckBox(getContext()).apply {
        this.id = R.id.check
        this.isFocusable = false
        this.isFocusableInTouchMode = false
        this@FilePickCell.addView(this)
    }


    private var mWidth: Int = 0
    private var mHeight: Int = 0

    constructor(context: Context) : super(context) {
        setDark()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setDark()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setDark()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        setDark()
    }

    private fun setDark() {
        // Masking BLACK with the alpha mask keeps only alpha 0x80 and zero RGB, giving a
        // half-transparent black strip behind white text.
        mInfo.setBackgroundColor(Color.BLACK and 0x80000000.toInt())
        val c = SpacesApp.c(android.R.color.white)
        mTextView.setTextColor(c)
        mCountView.setTextColor(c)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Child positions are only recomputed when this view's bounds change. A re-measure that
        // leaves the bounds the same keeps the old child frames.
        if (!changed)
            return

        mSquareImageView.layout(0, 0, mWidth, mHeight)
        mOverlay.layout(0, 0, mWidth, mHeight)

        mTextView.let {
            it.layout(PADDING, mHeight - it.measuredHeight - PADDING, PADDING + it.measuredWidth, mHeight - PADDING)
        }
        mCountView.let {
            // The top edge uses mWidth, which gives the same value as mHeight because onMeasure
            // makes the cell square.
            it.layout(mWidth - it.measuredWidth - PADDING, mWidth - it.measuredHeight - PADDING, mWidth - PADDING, mHeight - PADDING)
        }

        mInfo.layout(0, mHeight - mInfo.measuredHeight, mWidth, mHeight)

        mCheckBox.let {
            // CHECK_MARGIN is 0, so the checkbox touches the top and right edges at its measured
            // size.
            it.layout(mWidth - CHECK_MARGIN - it.measuredWidth, CHECK_MARGIN, mWidth - CHECK_MARGIN, CHECK_MARGIN + it.measuredHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        mHeight = 0
        mWidth = mHeight

        // The height is taken from the width spec, and the height spec is ignored, so the cell is
        // always as tall as it is wide.
        mHeight = View.MeasureSpec.getSize(widthMeasureSpec)
        mWidth = mHeight

        mSquareImageView.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY))
        mOverlay.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY))

        // Count and checkbox are measured UNSPECIFIED so they take their natural size, and the
        // caption width below depends on the count's result.
        mCountView.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.UNSPECIFIED))
        mCheckBox.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.UNSPECIFIED))
        // The caption gets what is left after the count and three paddings (left, gap, right). For
        // example, with width 200, count 30 and PADDING 8, the caption is 146 wide and ellipsizes
        // past that.
        mTextView.measure(MeasureSpec.makeMeasureSpec(mWidth - mCountView.measuredWidth - PADDING - PADDING - PADDING, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.UNSPECIFIED))

        // The strip is as tall as the taller of caption and count plus padding above and below.
        // For example, with heights 20 and 18 and PADDING 8, the strip is 36 tall and is laid out
        // from 164 to 200.
        mInfo.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(PADDING + PADDING + Math.max(mTextView.measuredHeight, mCountView.measuredHeight), MeasureSpec.EXACTLY))
        setMeasuredDimension(mWidth, mHeight)
    }


    fun setInfoVisibility(v: Boolean) {
        // GONE only hides the strip. The caption and count stay visible and keep their positions.
        mInfo.visibility = if (v) View.VISIBLE else View.GONE
    }


    fun setLight() {
        // This is the light counterpart of setDark. It uses a half-transparent white strip with
        // the app's main text colour and can be called after construction to replace the dark
        // styling.
        mInfo.setBackgroundColor(0x80FFFFFF.toInt())
        val c = SpacesApp.c(R.color.mainTextColor)
        mTextView.setTextColor(c)
        mCountView.setTextColor(c)
    }


    companion object {
        private val PADDING = Toolkit.dp(4f)
        private const val CHECK_MARGIN = 0
    }
}
