package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

/**
 * Full-width white row that wraps other views, used as a header or footer line of the lists.
 */
class ListLineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setBackgroundColor(SpacesApp.c(R.color.colorWhite))
    }

    /**
     * A RecyclerView still gives a GONE item its measured height, so the height is set to 0 as well.
     */
    fun hide() {
        visibility = GONE
        layoutParams = layoutParams.apply { height = 0 }
    }

    fun show() {
        visibility = VISIBLE
        layoutParams = layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
    }
}
