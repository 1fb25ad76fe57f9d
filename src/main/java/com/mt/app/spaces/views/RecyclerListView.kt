/*
 * A RecyclerView that shows or hides its adapter's empty view and tightens the vertical scroll
 * checks. The adapter must be a BaseRecyclerAdapter. setAdapter moves a data observer from the old
 * adapter to the new one and checks for emptiness at once. After that, the check runs again only
 * when items are removed.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.adapters.BaseRecyclerAdapter

class RecyclerListView : RecyclerView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * The empty view is shown only when the adapter has one, its first load is done, it holds no
     * content items and it has no more data to fetch; in any other case where it has an empty view
     * and the first load is done, the empty view is hidden.
     */
    private fun checkIfEmpty() {
        val adapter = adapter
        if (adapter != null) {
            // Any other adapter type throws ClassCastException here.
            adapter as BaseRecyclerAdapter<*, *>
            if (adapter.getEmptyView() != null && adapter.isFirstLoaded()) {
                if (adapter.getContentItemsCount() == 0 && adapter.isNoMoreData()) {
                    adapter.showEmptyView()
                } else {
                    adapter.hideEmptyView()
                }
            }
        }
    }

    override fun canScrollVertically(direction: Int): Boolean {
        val offset = computeVerticalScrollOffset()
        val range = computeVerticalScrollRange() - computeVerticalScrollExtent()
        // Content that fits the viewport gives a range of 0, so neither direction scrolls.
        return if (range == 0) {
            false
        } else if (direction < 0) {
            offset > 0
        } else {
            // Example: with a range of 500 and an offset of 499, scrolling down already reports
            // false, one pixel early.
            offset < range - 1
        }
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        val oldAdapter = getAdapter()
        if (oldAdapter != null) {
            // Unregistering keeps the old adapter from sending removals to this view.
            oldAdapter.unregisterAdapterDataObserver(observer)
        }
        super.setAdapter(adapter)

        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer)
        }

        checkIfEmpty()
    }

    private val observer: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        // Full changes and insertions do not re-run the empty check; only removals do.
        override fun onChanged() {
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            checkIfEmpty()
        }
    }

    companion object {
        fun create(context: Context?): RecyclerView {
            return create(context, null, false)
        }

        fun create(context: Context?, parent: ViewGroup?, attachToRoot: Boolean): RecyclerListView {
            var from = LayoutInflater.from(context)
            return create(from, parent, attachToRoot)
        }

        fun create(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): RecyclerListView {
            // The root of vertical_recycler_view must be a RecyclerListView, or this cast throws.
            return inflater.inflate(R.layout.vertical_recycler_view, parent, attachToRoot) as RecyclerListView
        }
    }

}
