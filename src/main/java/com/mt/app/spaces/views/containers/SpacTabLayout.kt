/*
 * Wraps a Material TabLayout in a LinearLayout. Each constructor stores an optional layout
 * resource and calls init, which inflates that layout (or R.layout.tab_view when none is given)
 * into this view and looks up the CustomTabLayout with id tab_layout. The setters forward to that
 * inner TabLayout. Before each measure pass, the nested CustomTabLayout widens its tabs so they
 * share the display width.
 */
package com.mt.app.spaces.views.containers

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

class SpacTabLayout : LinearLayout {
    val layout: Int?
    private var mTabs: CustomTabLayout? = null

    /**
     * Throws if the inflated layout has no CustomTabLayout with id tab_layout, since init then
     * stores null.
     */
    val tabs: TabLayout
        get() = mTabs!!

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layout = null
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, layout: Int? = null) : super(context, attrs, defStyleAttr) {
        this.layout = layout
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, layout: Int? = null) : super(context, attrs) {
        this.layout = layout
        init()
    }

    constructor(context: Context, layout: Int? = null) : super(context) {
        this.layout = layout
        init()
    }

    fun init() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(
                (if (layout != null) layout else R.layout.tab_view),
                this, true)
        mTabs = findViewById<CustomTabLayout>(R.id.tab_layout)
    }

    fun setTabMode(mode: Int) {
        mTabs?.tabMode = mode
    }

    fun setTabTextColor(color: Int) {
        // The argument is a color resource id, resolved to a ColorStateList through the
        // application instance rather than this view's context.
        mTabs?.setTabTextColors(AppCompatResources.getColorStateList(SpacesApp.getInstance(), color))
    }

    class CustomTabLayout : TabLayout {
        constructor(context: Context) : super(context) {}
        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The first child is the strip holding one view per tab; minimum widths are set before
            // super.onMeasure so that measuring uses them, and they come from the display width,
            // not from widthMeasureSpec.
            val vg = getChildAt(0) as ViewGroup
            val tabsCount = vg.childCount
            if (tabsCount != 0) {
                // Spread the tabs evenly across the screen width
                val dm = context.resources.displayMetrics
                val width = dm.widthPixels
                // Integer division: a 1080-pixel display with 4 tabs gives each tab a minimum of
                // 270; with 7 tabs each gets 154 and the 2 leftover pixels are dropped.
                val tabWidth = width / tabsCount
                for (i in 0 until tabsCount) {
                    val child = vg.getChildAt(i)
                    child.minimumWidth = tabWidth
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
