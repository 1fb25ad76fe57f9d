/*
 * Scroll-driven pagination for any RecyclerView.Adapter, holding the adapter and the view through
 * weak references. setListView adds a pausing scroll listener and starts the first load, and each
 * scroll calls tryLoadData. loadData runs the subclass's createApi unless a load is in progress,
 * no pages remain or an error is stored. Subclasses call setLoading(false) when a page lands, and
 * destroy removes the listener.
 */
package com.mt.app.spaces.loaders

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.views.recycler_view.RecyclerPauseOnScrollListener
import java.lang.ref.WeakReference

abstract class RecyclerViewLoader @JvmOverloads constructor(adapter: RecyclerView.Adapter<*>, fromBottom: Boolean = false) {
    private var mError: Exception? = null
    /**
     * Held weakly so the adapter can be collected, after which getAdapter throws on the null
     * reference.
     */
    private val mAdapter: WeakReference<RecyclerView.Adapter<*>>
    private val mFromBottom = fromBottom
    private var mListener: RecyclerPauseOnScrollListener? = null
    private var mLoading = false
    private var mNoMore = false
    private var mView: WeakReference<RecyclerView>? = null

    private val mOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            tryLoadData()
        }
    }

    init {
        mAdapter = WeakReference(adapter)
    }

    // Loads the next page once the visible window gets close to the end (or to the top when loading from the bottom)
    private fun tryLoadData() {
        val view = mView!!
        val rv = view.get()!!
        val lm = rv.layoutManager!!
        val visibleInScreen = lm.childCount
        val fullItemsCount = lm.itemCount
        // Only LinearLayoutManager reports a first position; other managers use 0, so the end
        // counts as reached only when twice the child count covers every item.
        val firstVisibleItem: Int = if (lm is LinearLayoutManager)
            lm.findFirstVisibleItemPosition()
        else
            0

        if (mFromBottom) {
            if (firstVisibleItem < 10)
                loadData()
        } else {
            // For example, 8 children from position 12 give 8 + 12 + 8 = 28, which loads for a
            // list of up to 28 items.
            if (visibleInScreen + firstVisibleItem + visibleInScreen >= fullItemsCount)
                loadData()
        }
    }

    fun clearError() {
        setError(null)
    }

    protected abstract fun createApi()

    fun destroy() {
        // Does nothing if setListView was never called, since mListener is then null, or if the
        // view has been collected.
        if (mListener != null && mView!!.get() != null) mView!!.get()!!.removeOnScrollListener(mListener!!)
    }

    fun getAdapter(): RecyclerView.Adapter<*> {
        return mAdapter.get()!!
    }

    fun loadData() {
        if (mLoading || mNoMore || mError != null) return
        mLoading = true
        performLoading()
    }

    protected fun performLoading() {
        createApi()
    }

    fun setError(e: Exception?) {
        mError = e
        SpacesApp.runUI {
        }
    }

    fun setListView(view: RecyclerView) {
        mView = WeakReference<RecyclerView>(view)
        mListener = RecyclerPauseOnScrollListener(view.context, true, false, mOnScrollListener)
        view.addOnScrollListener(mListener!!)
        loadData()
    }

    fun setLoading(loading: Boolean) {
        if (mLoading == loading) return
        mLoading = loading
        // When a page finishes without error, the position is checked again so a short page loads
        // the next one.
        if (!loading && mError == null) tryLoadData()
    }

    protected fun setNoMore(noMore: Boolean) {
        if (noMore == mNoMore) return
        mNoMore = noMore
    }
}
