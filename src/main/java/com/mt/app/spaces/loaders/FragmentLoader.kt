/*
 * Pages API data into a BaseRecyclerAdapter while its RecyclerView scrolls. setListView attaches a
 * scroll listener and starts the first load, and every scroll runs tryLoadData, which calls
 * loadData near the end, or near the top with fromBottom. Subclasses build the ApiQuery in
 * createApi and report back through setLoading(false), checkPagination and setError. As the
 * adapter's retry listener, onRetry clears the error and loads again.
 */
package com.mt.app.spaces.loaders

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.views.recycler_view.RecyclerPauseOnScrollListener
import org.json.JSONObject

abstract class FragmentLoader @JvmOverloads constructor(val adapter: BaseRecyclerAdapter<*, *>, fromBottom: Boolean = false) : BaseRecyclerAdapter.OnRetryListener {
    private var mError: Exception? = null
    private val mFromBottom = fromBottom
    private var mLoading = false
    private var mNoMore = false
    /**
     * Items being removed, marked with setRemoving and queried with isRemoving.
     */
    private val mRemoving = HashSet<BaseModel>()
    private var mView: RecyclerView? = null

    private val mOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            tryLoadData()
        }
    }

    init {
        adapter.setOnRetryListener(this)
    }

    // Loads the next page once the visible window gets close to the end (or to the top when loading from the bottom)
    private fun tryLoadData() {
        val view: RecyclerView = mView!!
        val lm: RecyclerView.LayoutManager = view.layoutManager!!
        val visibleInScreen = lm.childCount
        val fullItemsCount = lm.itemCount
        // Layout managers other than LinearLayoutManager and StaggeredGridLayoutManager count from
        // position 0. Near the end is then reached only when twice the child count covers every item.
        val firstVisibleItem: Int = when (lm) {
            is LinearLayoutManager -> lm.findFirstVisibleItemPosition()
            is StaggeredGridLayoutManager -> lm.findFirstVisibleItemPositions(null).filter { it >= 0 }.minOrNull() ?: 0
            else -> 0
        }

        if (mFromBottom) {
            // With fromBottom, loading starts once fewer than 10 items lie above the visible
            // window.
            if (firstVisibleItem < 10)
                loadData()
        } else {
            // Loads when one more screen past the window reaches the end: 10 children from
            // position 25 give 10 + 25 + 10 = 45, so 45 items load and 46 do not.
            if (visibleInScreen + firstVisibleItem + visibleInScreen >= fullItemsCount)
                loadData()
        }
    }

    protected fun checkPagination(response: JSONObject) {
        // Pagination must be a JSON object; more pages exist if it has a non-null next_link_url,
        // or if the response itself has current_page below last_page, so 2 and 5 keep loading
        // while 5 and 5 stop.
        if (response.has("pagination") && !response.isNull("pagination") && response.get("pagination") is JSONObject
            && (response.getJSONObject("pagination").has("next_link_url") && !response.getJSONObject("pagination").isNull("next_link_url")
                    || response.has("current_page") && response.has("last_page") && response.getInt("current_page") < response.getInt("last_page"))) {
            setNoMore(false)
        } else setNoMore(true)
    }

    fun clear() {
        adapter.clear()
        // Only the no-more flag is reset, so a load in progress or a stored error still blocks
        // this load.
        mNoMore = false
        loadData()
    }

    fun clearError() {
        setError(null)
    }

    protected abstract fun createApi(): ApiQuery

    protected fun isRemoving(item: BaseModel): Boolean {
        return mRemoving.contains(item)
    }

    fun loadData() {
        if (mLoading || mNoMore || mError != null) return
        mLoading = true
        performLoading()
    }

    override fun onRetry() {
        clearError()
        loadData()
    }

    protected fun performLoading() {
        val q = createApi()
        q.execute()
    }

    /**
     * A non-null error blocks loadData until clearError or onRetry, and the adapter update goes
     * through SpacesApp.runUI.
     */
    fun setError(e: Exception?) {
        mError = e
        SpacesApp.runUI { adapter.setError(e) }
    }

    fun setListView(view: RecyclerView?) {
        mView = view
        view!!.addOnScrollListener(RecyclerPauseOnScrollListener(mView!!.context, true, false, mOnScrollListener))
        loadData()
    }


    protected fun setLoading(loading: Boolean) {
        if (mLoading == loading) return
        mLoading = loading
        // Rechecks the position after a page arrives, so a page too short to fill the screen pulls
        // the next one without scrolling.
        if (!loading && mError == null) tryLoadData()
    }

    protected fun setNoMore(noMore: Boolean) {
        if (noMore == mNoMore) return
        mNoMore = noMore
        adapter.setNoMoreData(noMore)
    }

    protected fun setRemoving(item: BaseModel, adding: Boolean) {
        if (adding) mRemoving.add(item) else mRemoving.remove(item)
    }
}
