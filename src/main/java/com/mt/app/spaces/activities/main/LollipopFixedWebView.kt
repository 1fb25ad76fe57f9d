/*
 * Lets a WebView live inside a SwipeRefreshLayout without fighting it over gestures. A touch that
 * starts on the page disables the nearest SwipeRefreshLayout ancestor, and a scroll that hits an
 * edge enables it again, so a pull-to-refresh starts only when the page cannot scroll further. The
 * context passes through getFixedContext, which returns it unchanged.
 */
package com.mt.app.spaces.activities.main

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewParent
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class LollipopFixedWebView : WebView {
    constructor(context: Context) : super(getFixedContext(
        context
    ))

    constructor(context: Context, attrs: AttributeSet?) : super(
        getFixedContext(context),
        attrs
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        getFixedContext(context),
        attrs,
        defStyleAttr
    )

    protected override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        // Clamped means the scroll reached the content's limit, so the refresh gesture may take
        // over again.
        if (clampedX || clampedY) {
            var parent: ViewParent? = getParent()
            while (parent != null) {
                if (parent is SwipeRefreshLayout) {
                    parent.setEnabled(true)
                    break
                }
                parent = parent.getParent()
            }
        }
    }

    /**
     * Always returns true so the view keeps receiving the rest of the gesture after ACTION_DOWN.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)

        when (event.getActionMasked()) {
            MotionEvent.ACTION_DOWN -> {
                var parent: ViewParent? = getParent()
                while (parent != null) {
                    if (parent is SwipeRefreshLayout) {
                        parent.setEnabled(false)
                        break
                    }
                    parent = parent.getParent()
                }
            }

            else -> if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    companion object {
        private fun getFixedContext(context: Context): Context {
            return context
        }
    }
}
