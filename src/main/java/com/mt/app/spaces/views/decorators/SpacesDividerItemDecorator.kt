/*
 * Reserves room beside RecyclerView items for a divider drawable. In vertical orientation each
 * item gets bottom space equal to the drawable's intrinsic height; otherwise it gets right space
 * equal to its intrinsic width. setDrawable keeps the drawable through a weak reference that
 * getItemOffsets reads back, so until one is set, or after it is collected, every item gets an
 * empty offset. Header and footer positions of a BaseRecyclerAdapter are skipped, and any other
 * adapter gets no offsets because its item count is taken as zero.
 */
package com.mt.app.spaces.views.decorators

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import java.lang.ref.WeakReference

class SpacesDividerItemDecorator(context: Context, private val orientation: Int, private val onLine: Int = 1) : DividerItemDecoration(context, orientation) {

    private var dividerRef: WeakReference<Drawable>? = null

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = parent.getChildAdapterPosition(view)
        // get() returns null once the drawable has been garbage collected.
        val divider = if (dividerRef != null) dividerRef!!.get() else null
        if (divider == null) {
            outRect.setEmpty()
            return
        }
        val childCount: Int
        val headerCount: Int
        val footerCount: Int
        if (parent.adapter is BaseRecyclerAdapter<*, *>) {
            val adapter = parent.adapter as BaseRecyclerAdapter<*, *>?
            headerCount = adapter!!.headersCount
            footerCount = adapter.footersCount
            childCount = adapter.itemCount
        } else {
            headerCount = 0
            footerCount = 0
            childCount = 0
        }

        // With 1 header, 1 footer and itemCount 10, only positions 1 to 8 get offsets; NO_POSITION
        // (-1) also lands here.
        if (pos < headerCount || pos >= childCount - footerCount) {
            outRect.setEmpty()
            return
        }
        val position = pos - headerCount

        val posOnLine = position % onLine
        if (orientation == DividerItemDecoration.VERTICAL) {
            outRect.left = (1.0 * divider.intrinsicHeight * (onLine - posOnLine) / onLine).toInt()
            outRect.right = (1.0 * divider.intrinsicHeight * (posOnLine + 1) / onLine).toInt()
            outRect.left = 0
            outRect.right = 0
            outRect.top = 0
            outRect.bottom = divider.intrinsicHeight
        } else {
            outRect.left = 0
            outRect.right = divider.intrinsicWidth
            outRect.top = 0
            outRect.bottom = 0
        }
    }


    override fun setDrawable(drawable: Drawable) {
        super.setDrawable(drawable)
        // Kept here so getItemOffsets can size the offsets from the drawable.
        this.dividerRef = WeakReference(drawable)
    }
}
