/*
 * A ViewPager that lets a zoomable image pan before the pager changes page, and ignores touches
 * while disabled.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.ortiz.touchview.TouchImageView

class SpacViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        return if (v is TouchImageView)
            // The image is asked whether it can still pan against the drag, so a zoomed image
            // takes the drag and paging starts only at the image's edge.
            v.canScrollHorizontally(-dx)
        else
            super.canScroll(v, checkV, dx, x, y)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Exceptions from the base class are treated as not intercepting.
        return try {
            isEnabled && super.onInterceptTouchEvent(ev)
        } catch (e: Exception) {
            false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While disabled, touches are not consumed, so swiping is blocked.
        return isEnabled && super.onTouchEvent(event)
    }

}
