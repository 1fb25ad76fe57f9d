/*
 * A DrawerLayout that catches any exception thrown by the base touch interception and always
 * measures itself at exactly the size it is offered.
 */
package com.mt.app.spaces.views.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.drawerlayout.widget.DrawerLayout

class SpacDrawerLayout : DrawerLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onInterceptTouchEvent(arg0: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(arg0)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // DrawerLayout rejects measure specs that are not EXACTLY. An AT_MOST spec of 1080 becomes
        // EXACTLY 1080 here, and an UNSPECIFIED spec keeps its size, which may be 0.
        val width = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY)
        val height = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY)
        super.onMeasure(width, height)
    }
}
