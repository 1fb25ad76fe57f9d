/*
 * Base for fragments that show one RecyclerView list and load item pictures only while that list
 * is not scrolling. onCreateView builds the list view, and onViewCreated then attaches the
 * adapter, a WrapContentLinearLayoutManager and a scroll listener. displayImage blanks an
 * ImageView and queues its url. A handler on the main looper drains that queue on message 0; the
 * scroll listener holds this message back during a scroll and posts it once the list is idle. The
 * same listener passes every scroll to changePositionProcessing. Subclasses supply createAdapter
 * and may override getEmptyText, loadData and onClear.
 */
package com.mt.app.spaces.fragments

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.UniqueQueue
import com.mt.app.spaces.classes.WrapContentLinearLayoutManager
import com.mt.app.spaces.views.RecyclerListView
import java.lang.ref.WeakReference

abstract class RecyclerFragment : SpacFragment() {
    /**
     * Set in onCreateView and reset to null in onDestroyView, so it is null outside the view's
     * lifetime; every use goes through a safe call.
     */
    protected var recyclerListView: RecyclerListView? = null
        private set
    /**
     * Read only in onViewCreated, so setFromBottom takes effect only if it is called before the
     * view is created.
     */
    private var mFromBottom = false
    /**
     * Kept so that a list view built after hideScrollbar still starts with its vertical scrollbar
     * off.
     */
    private var hideScrollBar = false

    var listLayoutManager: LinearLayoutManager? = null
        private set

    /**
     * Pending picture loads; displayImage fills it and CHandler empties it on the main thread.
     */
    private val mQueue = UniqueQueue<ImageLoaderEntry>()
    /**
     * True while the list is dragging or settling; displayImage then queues without posting a
     * drain.
     */
    private var mScrolling = false
    private val mHandler = CHandler(Looper.getMainLooper(), this)

    /**
     * Equality and hash use only the view's identity, so two entries for the same ImageView are
     * equal whatever their urls.
     */
    class ImageLoaderEntry(var url: String?, var view: ImageView?) {
        override fun hashCode(): Int {
            return view?.hashCode() ?: 0
        }

        override fun equals(other: Any?): Boolean {
            if (other == null) {
                return false
            }
            if (other !is ImageLoaderEntry) {
                return false
            }
            return view === other.view
        }

    }

    /**
     * Holds the fragment weakly so a pending message does not keep it alive; once the fragment is
     * gone, the message is ignored.
     */
    private class CHandler constructor(looper: Looper, imagesListFragment: RecyclerFragment) :
        Handler(looper) {
        private val mRecyclerFragment: WeakReference<RecyclerFragment>

        init {
            mRecyclerFragment = WeakReference(imagesListFragment)
        }

        /**
         * Drains the queue and loads each entry's picture into its view.
         */
        override fun handleMessage(msg: Message) {
            val pictureFragment = mRecyclerFragment.get() ?: return
            // Polls until the queue returns null; entries with a null view, a null url or an empty
            // url are dropped without a load.
            while (true) {
                val entry = pictureFragment.mQueue.poll() ?: return
                val url = entry.url
                val image = entry.view
                if (image != null && url != null) {
                    if (url.isNotEmpty()) {
                        SpacesApp.loadPictureInView(url, image)
                    }
                }
            }
        }

    }

    private val mOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Removing a pending message 0 first keeps at most one drain queued; for example, a
            // drain posted by displayImage is cancelled when a drag starts and is posted again
            // when the state returns to idle.
            mHandler.removeMessages(0)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                mScrolling = false
                mHandler.sendEmptyMessage(0)
            } else {
                mScrolling = true
            }
        }

        /**
         * Callback method to be invoked when the RecyclerView has been scrolled. This will be
         * called after the scroll has completed.
         *
         * This callback will also be called if visible item range changes after a layout
         * calculation. In that case, dx and dy will be 0.
         *
         * @param recyclerView The RecyclerView which scrolled.
         * @param dx The amount of horizontal scroll.
         * @param dy The amount of vertical scroll.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Also runs on layout changes with zero deltas, so the refresher state follows the
            // list edge even without a scroll.
            this@RecyclerFragment.changePositionProcessing(recyclerListView)
        }
    }

    protected abstract fun createAdapter(): RecyclerView.Adapter<out RecyclerView.ViewHolder>

    fun hideScrollbar() {
        hideScrollBar = true
        recyclerListView?.isVerticalScrollBarEnabled = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // createAdapter is called again in onViewCreated, onDestroyView, refreshData and
        // pageClick, so these calls share adapter state only if it returns the same instance each
        // time.
        val listAdapter = createAdapter()
        if (listAdapter is BaseRecyclerAdapter<*,*>) {
            listAdapter.createSpecialViews(requireContext(), this)
        }

        // Inflated without attaching to the container, then given match-parent size in both
        // directions.
        recyclerListView = RecyclerListView.create(inflater, container, false).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            if (hideScrollBar) {
                isVerticalScrollBarEnabled = false
            }
        }
        return recyclerListView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listAdapter = createAdapter()
        recyclerListView?.adapter = listAdapter

        val localListLayoutManager = WrapContentLinearLayoutManager(activity)
        listLayoutManager = localListLayoutManager
        recyclerListView?.layoutManager = localListLayoutManager
        recyclerListView?.addOnScrollListener(mOnScrollListener)
        // stackFromEnd fills the list from the bottom edge, so a short list sits against the
        // bottom.
        if (mFromBottom) {
            listLayoutManager?.stackFromEnd = true
        }
        // A non-empty text casts the adapter to BaseRecyclerAdapter without a type check, so a
        // subclass that returns text must use that adapter type.
        val empText = getEmptyText()
        if (!empText.isNullOrEmpty()) {
            (listAdapter as BaseRecyclerAdapter<*,*>).setEmptyText(empText)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recyclerListView?.layoutManager = null
        recyclerListView?.adapter = null
        recyclerListView = null
        // Special views made in onCreateView are torn down here, after the list is detached.
        if (createAdapter() is BaseRecyclerAdapter<*,*>) {
            (createAdapter() as BaseRecyclerAdapter<*,*>).destroySpecialViews()
        }
    }

    protected open fun getEmptyText():String? {
        return null
    }

    /**
     * The view gets a transparent drawable at once, so a reused ImageView shows no old picture
     * while its new one waits in the queue.
     */
    fun displayImage(url: String?, image: ImageView) {
        mQueue.add(ImageLoaderEntry(url, image))
        image.setImageDrawable(ColorDrawable(0))
        mHandler.removeMessages(0)
        // While scrolling nothing is posted; the scroll listener posts the drain when the list
        // goes idle.
        if (!mScrolling) {
            mHandler.sendEmptyMessage(0)
        }
    }


    /**
     * The base version only calls onLoadingStarted, so overrides that want that hook must call
     * super or call it themselves.
     */
    protected open fun loadData() {
        onLoadingStarted()
    }

    protected open fun onLoadingStarted() {
        // NOP
    }


    protected open fun refreshData() {
        // A BaseRecyclerAdapter gets resetFirstLoad before loadData runs; any other adapter goes
        // straight to loadData.
        if (createAdapter() is BaseRecyclerAdapter<*,*>) {
            (createAdapter() as BaseRecyclerAdapter<*,*>).resetFirstLoad()
        }
        loadData()
    }


    override fun onSwipeRefresh() {
        refreshData()
    }

    protected fun setFromBottom(fromToBottom:Boolean) {
        mFromBottom = fromToBottom
    }

    protected fun clear() {
        onClear()
    }

    open fun onClear() {}

    val listView: RecyclerView?
        get() = recyclerListView

    /**
     * Runs through SpacesApp.runUI and does nothing if the adapter is not a BaseRecyclerAdapter.
     */
    fun pageClick(page: Int) {
        SpacesApp.runUI {
            val baseAdapter = createAdapter() as? BaseRecyclerAdapter<*,*>
            baseAdapter?.loadPageClicked(page)
        }
    }

    /**
     * Scrolls to position itemCount - 1, so a list of 20 items goes to position 19; nothing
     * happens while the view or its layout manager is absent.
     */
    fun paginationChanged() {
        SpacesApp.runUI {
            if (recyclerListView?.layoutManager != null) {
                recyclerListView?.layoutManager?.scrollToPosition(recyclerListView?.layoutManager!!.itemCount - 1)
            }
        }
    }
}
