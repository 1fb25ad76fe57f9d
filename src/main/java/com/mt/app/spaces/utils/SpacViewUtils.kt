/*
 * Builds an info banner TextView: centered black text on the info background color, with 8dp of
 * padding at top and bottom and none at the sides.
 */
package com.mt.app.spaces.utils

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit

object SpacViewUtils {

    fun getInfoTextView(context: Context, text: String): TextView {
        return TextView(context).apply {
            // Combining both centering flags is the same as Gravity.CENTER.
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            this.text = text
            setTextColor(SpacesApp.c(R.color.colorBlack))
            background = ColorDrawable(SpacesApp.c(R.color.info_background))
            setPadding(0, Toolkit.dpToPx(8), 0, Toolkit.dpToPx(8))
        }
    }
}
