package com.mt.app.spaces.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit

/**
 * Scrollable row of tabs, one per page title of a ViewPager, with a line under the current page
 * that follows the swipe. A tap on a tab turns the pager to its page.
 */
class PagerSlidingTabStrip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : HorizontalScrollView(context, attrs, defStyleAttr) {
    private val mTabsContainer = LinearLayout(context)
    private var mPager: ViewPager? = null
    private var mPosition = 0
    private var mOffset = 0f
    private val mIndicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SpacesApp.c(R.color.link) }

    init {
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        setWillNotDraw(false)
        addView(mTabsContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Builds the tabs from the pager's adapter, which must be set first.
     */
    fun setViewPager(pager: ViewPager) {
        mPager = pager
        mTabsContainer.removeAllViews()
        val adapter = pager.adapter!!
        for (i in 0 until adapter.count) {
            val tab = TextView(context)
            tab.text = adapter.getPageTitle(i)
            tab.gravity = Gravity.CENTER
            tab.setPadding(TAB_PADDING, 0, TAB_PADDING, 0)
            tab.setBackgroundResource(R.drawable.emoji_tab)
            tab.setOnClickListener { pager.currentItem = i }
            mTabsContainer.addView(tab, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        mPosition = pager.currentItem
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                mPosition = position
                mOffset = positionOffset
                scrollToTab()
                invalidate()
            }
        })
        invalidate()
    }

    /**
     * Keeps the current tab, moved by the swipe offset, in view.
     */
    private fun scrollToTab() {
        val tab = mTabsContainer.getChildAt(mPosition) ?: return
        scrollTo(tab.left + (tab.width * mOffset).toInt() - (width - tab.width) / 2, 0)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val tab = mTabsContainer.getChildAt(mPosition) ?: return
        var left = tab.left.toFloat()
        var right = tab.right.toFloat()
        // Between two pages the line slides towards the next tab.
        val next = mTabsContainer.getChildAt(mPosition + 1)
        if (mOffset > 0f && next != null) {
            left += (next.left - left) * mOffset
            right += (next.right - right) * mOffset
        }
        canvas.drawRect(left, (height - INDICATOR_HEIGHT).toFloat(), right, height.toFloat(), mIndicatorPaint)
    }

    companion object {
        private val TAB_PADDING = Toolkit.dpToPx(12)
        private val INDICATOR_HEIGHT = Toolkit.dpToPx(2)
    }
}
