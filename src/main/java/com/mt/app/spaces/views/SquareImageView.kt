/*
 * Image view kept square: the normal measure runs first, then its measured width is reused as the
 * height.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class SquareImageView : androidx.appcompat.widget.AppCompatImageView {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Runs first so measuredWidth holds the width chosen under the parent's spec; a 120 px
        // width then yields a 120x120 view.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(
            measuredWidth, measuredWidth
        )
    }
}
