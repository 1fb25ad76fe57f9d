/*
 * Spaces grid items so that the outer edges, the gaps between columns and the gaps between rows
 * are all equal to space. Header and footer positions of a BaseRecyclerAdapter get no spacing, and
 * any other adapter gets none at all because its item count is treated as zero.
 */
package com.mt.app.spaces.views.decorators

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.adapters.BaseRecyclerAdapter

class SpacesItemDecoration(private val space: Int, private val onLine: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View,
                                parent: RecyclerView, state: RecyclerView.State) {

        val pos = parent.getChildAdapterPosition(view)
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

        if (pos < headerCount || pos >= childCount - footerCount) {
            outRect.setEmpty()
            return
        }
        val position = pos - headerCount
        // onLine must be positive, because 0 makes this remainder throw ArithmeticException.
        val posOnLine = position % onLine
        // With space 30 and onLine 3, the columns get left/right 30/10, 20/20 and 10/30, so every
        // edge and every gap between neighbours is 30.
        outRect.left = (1.0 * space * (onLine - posOnLine) / onLine).toInt()
        outRect.right = (1.0 * space * (posOnLine + 1) / onLine).toInt()
        outRect.bottom = space
        // Only the first row gets top space, since each row's bottom space already fills the gap
        // below it.
        if (position / onLine == 0)
            outRect.top = space
        else
            outRect.top = 0
    }
}
