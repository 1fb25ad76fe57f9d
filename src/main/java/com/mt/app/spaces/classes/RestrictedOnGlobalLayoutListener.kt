/*
 * Global layout listener that caps a view's height at a dp limit, shrinking it only when it
 * exceeds the cap.
 */
package com.mt.app.spaces.classes

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

class RestrictedOnGlobalLayoutListener(
    private val view: View, maxHeight: Int,
    private val context: Context
) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * The dp limit is converted to pixels once, at construction; for example 200 dp becomes 200
     * times the display density.
     */
    private val maxHeight = Toolkit.dpToPx(maxHeight)

    override fun onGlobalLayout() {
        // After shrinking, the next layout pass sees a height equal to the cap, so the listener
        // does not resize again.
        if (view.height > maxHeight) {
            val params = view.layoutParams
            params.height = maxHeight
            view.layoutParams = params
        }
    }
}
