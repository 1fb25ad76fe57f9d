package com.mt.app.spaces.listeners

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Reports horizontal flings on the view it is set on. Touches still reach the view, unless a
 * swipe handler sets interrupted: then the rest of that gesture is consumed. While enabled is
 * false nothing is reported.
 */
open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {
    var enabled = true
    var interrupted = false

    private val mGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) return false
            val dx = e2.x - e1.x
            // Distance in pixels, velocity in pixels per second.
            if (abs(dx) > abs(e2.y - e1.y) && abs(dx) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (dx > 0) onSwipeRight() else onSwipeLeft()
                return true
            }
            return false
        }
    })

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) interrupted = false
        if (!enabled) return false
        mGestureDetector.onTouchEvent(event)
        return interrupted
    }

    open fun onSwipeLeft() {}

    open fun onSwipeRight() {}

    companion object {
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }
}
