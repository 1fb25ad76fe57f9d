/*
 * Keeps a weak link to a SwipyRefreshLayout and turns it on or off from the list's scroll
 * position. changePositionProcessing enables the refresher only when the list can scroll no
 * further toward its pull direction, and onLastElement reports that same check. The refresh
 * listener is attached in onResume and removed in onPause, so onSwipeRefresh fires only while the
 * fragment is resumed. setRefresher must be called before onResume for that listener to be set.
 */
package com.mt.app.spaces.fragments

import android.view.View
import androidx.fragment.app.Fragment
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
import java.lang.ref.WeakReference

abstract class SpacFragment : Fragment() {
    /**
     * Starts empty, so every refresher call does nothing until setRefresher; the weak reference
     * lets the layout be freed independently of the fragment.
     */
    protected var mSwipeRefreshLayout: WeakReference<SwipyRefreshLayout> = WeakReference(null)

    open fun changePositionProcessing(recycler: View?) {
        val refreshLayout = mSwipeRefreshLayout.get()
        if (refreshLayout != null && recycler != null) {
            // canScrollVertically(-1) is false at the top, so a TOP layout can be pulled only when
            // the first item is fully in reach; BOTTOM checks the end the same way.
            if (refreshLayout.direction == SwipyRefreshLayoutDirection.TOP) {
                refreshLayout.isEnabled = !recycler.canScrollVertically(-1)
            } else if (refreshLayout.direction == SwipyRefreshLayoutDirection.BOTTOM) {
                refreshLayout.isEnabled = !recycler.canScrollVertically(1)
            }
        }
    }

    abstract fun onSwipeRefresh()

    fun disableRefresher() {
        val refreshLayout = mSwipeRefreshLayout.get()
        refreshLayout?.isEnabled = false
    }

    fun enableRefresher() {
        val refreshLayout = mSwipeRefreshLayout.get()
        refreshLayout?.isEnabled = true
    }

    fun setRefresher(refreshLayout: SwipyRefreshLayout) {
        mSwipeRefreshLayout = WeakReference(refreshLayout)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Dropped here so no refresher calls reach the layout after the fragment is destroyed.
        mSwipeRefreshLayout = WeakReference(null)
    }

    /**
     * Returns false when the layout or view is missing, or when the direction is neither TOP nor
     * BOTTOM.
     */
    fun onLastElement(recycler: View?): Boolean {
        val refreshLayout = mSwipeRefreshLayout.get()
        if (refreshLayout != null && recycler != null) {
            if (refreshLayout.direction == SwipyRefreshLayoutDirection.TOP) {
                return !recycler.canScrollVertically(-1)
            } else if (refreshLayout.direction == SwipyRefreshLayoutDirection.BOTTOM) {
                return !recycler.canScrollVertically(1)
            }
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        val refreshLayout = mSwipeRefreshLayout.get()
        refreshLayout?.setOnRefreshListener(null)
    }

    override fun onResume() {
        super.onResume()
        val refreshLayout = mSwipeRefreshLayout.get()
        refreshLayout?.setOnRefreshListener { onSwipeRefresh() }
    }
}
