/*
 * Shows a sorted list of models in a RecyclerView, with extra views before and after it. Adapter
 * positions run as headers, then the sorted items, then footers, and every index conversion adds
 * or subtracts the header and item counts. A SortedList callback turns list changes into adapter
 * notifications at the shifted positions. Built-in views for progress, empty, error, "load more"
 * and pagination are created by createSpecialViews and later removed by destroySpecialViews.
 * Between those calls, setNoMoreData, newDataLoaded, setError and setPagination decide which of
 * them are present or visible, and fromBottom decides whether each goes to the headers or the
 * footers.
 */
package com.mt.app.spaces.adapters

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.PaginationView

/**
 * Subclasses supply item holders through onImpCreateViewHolder and onImpBindViewHolder, which
 * receive positions inside the sorted list, already shifted past the headers. klass is handed to
 * SortedList. mHasProgress and mHasEmpty decide whether the progress wrapper and empty view are
 * ever inserted.
 */
abstract class BaseRecyclerAdapter<T : RecyclerView.ViewHolder, P : SortedModel> @JvmOverloads constructor(
    klass: Class<P>,
    fromBottom: Boolean,
    private val mHasProgress: Boolean = true,
    private val mHasEmpty: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

   /**
    * When true, the progress wrapper and empty view sit in the headers and the begin-side wrapper
    * in the footers; when false, the sides are swapped. Only changeFromBottom changes it after
    * construction.
    */
   var fromBottom: Boolean = fromBottom
       private set

   private var mOnRetryListener: OnRetryListener? = null
   /**
    * Extra left margin in dp, kept so that "load more" buttons created later by getNeedMoreButton
    * get the same offset as those already resized.
    */
   private var specialMargin = 0
   private var paginated = false
   /**
    * Footer row that holds mPaginationView; setPagination inserts it.
    */
   private var mPaginationLine: ListLineView? = null
   private var mPaginationView: PaginationView? = null
   /**
    * Assigned in the init block and never set back to null, which is why the `!!` uses do not
    * fail.
    */
   private var mItems: NewSortedList<P>? = null
   private val mHeaders = ArrayList<View?>()
   private val mFooters = ArrayList<View?>()
   private var mProgressViewWrapper: ListLineView? = null
   /**
    * Holds either the spinner or the button for loading items at the start of the list.
    * mFirstProgressViewHide records whether it has been taken out of the header or footer list.
    */
   private var mFirstProgressViewWrapper: ListLineView? = null
   private var mEmptyView: ListLineView? = null
   private var mEmptyText: TextView? = null
   private var mNoMoreData = false
   private var mFirstProgressViewHide = false
   private var mErrorView: Button? = null
   private var mFirstProgressView: ProgressBar? = null
   private var mProgressView: ProgressBar? = null
   private var mNeedMoreData: Button? = null
   private var mNeedMoreDataToBegin: Button? = null

   /**
    * Remembered so that createSpecialViews can reapply an error reported before the views existed.
    */
   private var errorState = false
   var needDataToBegin = false
   /**
    * Set by the first newDataLoaded call with dbLoad false, and cleared only by resetFirstLoad. It
    * selects which branch onNoMoreDataUpdate takes while more data is expected.
    */
   private var mFirstLoad = false

   override fun getItemId(position: Int): Long {
       // The id comes from the model's outerId, so two items with the same outerId report the same
       // id.
       return get(position).outerId.toLong()
   }

   /**
    * Receives SortedList indices and shifts each one by the header count before notifying. For
    * example, with 2 headers, an insert at list index 0 becomes notifyItemRangeInserted(2, count).
    */
   class AdapterCallback<P : SortedModel>(
       var mAdapter: BaseRecyclerAdapter<*, P>
   ) : SortedList.Callback<P>() {

       override fun compare(
           o1: P,
           o2: P
       ): Int {
           return o1.compareTo(o2)
       }

       override fun onInserted(
           position: Int,
           count: Int
       ) {
           mAdapter.notifyItemRangeInserted(mAdapter.getAdapterPosition(position), count)
       }

       override fun onRemoved(
           position: Int,
           count: Int
       ) {
           mAdapter.notifyItemRangeRemoved(mAdapter.getAdapterPosition(position), count)
       }

       override fun onMoved(
           fromPosition: Int,
           toPosition: Int
       ) {
           mAdapter.notifyItemMoved(mAdapter.getAdapterPosition(fromPosition), mAdapter.getAdapterPosition(toPosition))
       }

       override fun onChanged(
           position: Int,
           count: Int
       ) {
           mAdapter.notifyItemRangeChanged(mAdapter.getAdapterPosition(position), count)
       }

       override fun areContentsTheSame(
           oldItem: P,
           newItem: P
       ): Boolean {
          return oldItem.areContentsTheSame(newItem)
       }

       override fun areItemsTheSame(
           item1: P,
           item2: P
       ): Boolean {
           // Identity here relies on the model's equals, while ordering relies on compareTo.
           // SortedList uses both to tell an update from a new item.
           return item1 == item2
       }
   }



   private class HeaderFooterHolder(var frame: FrameLayout, var viewType: Int) : RecyclerView.ViewHolder(frame) {
       init {
           // The width is MATCH_PARENT (-1) and the height is WRAP_CONTENT (-2).
           frame.layoutParams = ViewGroup.LayoutParams(-1, -2)
       }
   }


   class NewSortedList<P : SortedModel>(
       private val mTClass: Class<P>,
       callback: SortedList.Callback<P>
   ) : SortedList<P>(mTClass, callback) {

       /**
        * A linear scan by outerId. The size is read once, so if items are removed during the scan,
        * get throws IndexOutOfBoundsException. That index is then skipped rather than aborting,
        * and null is returned when nothing matches.
        */
       fun getItemById(id: Int): P? {
           var i = 0
           val len = size()
           while (i < len) {
               try {
                   val item = get(i)
                   if (item.outerId == id) {
                       return item
                   }
               } catch (_: IndexOutOfBoundsException) {
               }
               i++
           }
           return null
       }
   }


   interface OnRetryListener {
       fun onRetry()
   }

   fun setOnRetryListener(listener: OnRetryListener?) {
       mOnRetryListener = listener
   }

   private fun getHeader(position: Int): View? {
       return mHeaders[position]
   }

   private fun getFooter(position: Int): View? {
       // Converts an adapter position into a footer index. For example, with 2 headers and 5
       // items, position 7 gives 7 - 5 - 2 = 0.
       return mFooters[position - mItems!!.size() - mHeaders.size]
   }

   init {
       // The unchecked cast is needed because AdapterCallback is typed on this adapter's P. The
       // callback only stores the reference, so passing `this` during construction is fine.
       mItems = NewSortedList(klass, AdapterCallback(this) as SortedList.Callback<P>)
   }

   fun getMItems(): NewSortedList<P> {
       return mItems!!
   }

   /**
    * With 2 headers, 5 items and 1 footer, positions 0–1 are headers, 2–6 map to sorted indices
    * 0–4, and 7 is a footer. A subclass must not return 999 or -999 from getImplItemViewType.
    * onCreateViewHolder would otherwise build a header/footer frame for those items.
    */
   override fun getItemViewType(position: Int): Int {
       return when {
           position < mHeaders.size -> TYPE_HEADER
           position >= mItems!!.size() + mHeaders.size -> TYPE_FOOTER
           else -> getImplItemViewType(getSortListPosition(position))
       }
   }

   private fun getSortListPosition(position: Int): Int {
       return position - mHeaders.size
   }

   open fun getImplItemViewType(position: Int): Int {
       return 0
   }

    operator fun get(position: Int): P {
        return mItems!!.get(position)
    }

    /**
     * Replaces whatever the wrapper holds, usually the "load more" button, with the spinner. It
     * does nothing before createSpecialViews or after destroySpecialViews.
     */
    private fun showProgress() {
        val progressWrapper = mProgressViewWrapper
        progressWrapper?.apply {
            removeAllViews()
            addView(mProgressView)
            setBackgroundColor(SpacesApp.c(R.color.transparent))
            show()
        }
    }

    open fun loadPageClicked(newPage: Int) {
        this@BaseRecyclerAdapter.showProgress()
    }


    open fun loadMoreClicked() {
       this@BaseRecyclerAdapter.showProgress()
    }

    open fun isFirstLoaded(): Boolean {
        return true
    }

    /**
     * Swaps the begin-side button for its spinner. The wrapper is reinserted only if it is absent
     * from the list for the current side, so repeated clicks do not add it twice.
     */
    open fun loadMoreToBeginClicked() {
        val progressWrapper = mFirstProgressViewWrapper
        progressWrapper?.also {
            it.removeAllViews()
            it.addView(mFirstProgressView)
            it.setBackgroundColor(SpacesApp.c(R.color.transparent))
            if (fromBottom) {
                if (getFooterIndex(it) == -1) addFooter(it, 0)
            } else {
                if (getHeaderIndex(it) == -1) addHeader(it)
            }
            mFirstProgressViewHide = false
        }
    }

    /**
     * Builds a full-width button 50dp tall. Its left margin includes specialMargin, so buttons
     * created after addLeftMarginToSpecialButtons keep that offset.
     */
    private fun getNeedMoreButton(context: Context): Button {
        val needMore = Button(context, null)
        needMore.setText(R.string.load_more)
        needMore.background = SpacesApp.d(R.drawable.btn_need_more_state)
        needMore.setTextColor(SpacesApp.c(R.color.btn_load_more_text_color))
        needMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.btn_need_more_text_size).toFloat())
        needMore.setTypeface(null, Typeface.BOLD)
        needMore.isAllCaps = true
        needMore.gravity = Gravity.CENTER
        val param = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Toolkit.dp(50.0f)
        )
        param.setMargins(
            NEED_MORE_MARGIN_HORIZONTAL + Toolkit.dpToPx(specialMargin), NEED_MORE_MARGIN_VERTICAL,
            NEED_MORE_MARGIN_HORIZONTAL, NEED_MORE_MARGIN_VERTICAL
        )
        needMore.layoutParams = param
        return needMore
    }

    fun getContentItemsCount(): Int {
        return mItems!!.size()
    }

    val contentItemsCount: Int
        @JvmName("contentItemsCount") get() = getContentItemsCount()

    fun size(): Int {
        return mItems!!.size()
    }

    override fun getItemCount(): Int {
        // The total counts headers and footers. This includes special views that are in the lists
        // but hidden with GONE.
        return mItems!!.size() + mHeaders.size + mFooters.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Header and footer views are bound at bind time rather than at creation. The view is
        // first passed to Toolkit.deleteViewFromParent, because Android's addView throws if the
        // child still has a parent. The frame is then cleared so that it holds only this view.
        if (holder is HeaderFooterHolder) {
            val view = when (holder.viewType) {
                TYPE_HEADER -> getHeader(position)
                TYPE_FOOTER -> getFooter(position)
                else -> null
            }
            view?.let {
                Toolkit.deleteViewFromParent(it)
                holder.frame.removeAllViews()
                holder.frame.addView(it)
            }
        } else {
            // The unchecked cast relies on every non-header, non-footer holder coming from
            // onImpCreateViewHolder.
            onImpBindViewHolder(holder as T, getSortListPosition(position))
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Headers and footers are hosted in an empty frame that receives the view on bind
        val holder: RecyclerView.ViewHolder = when (viewType) {
            // The frame's context comes from the "load more" button when special views exist, and
            // from the application instance otherwise.
            TYPE_HEADER, TYPE_FOOTER -> HeaderFooterHolder(
                FrameLayout(
                    mNeedMoreData?.context ?: SpacesApp.getInstance()
                ), viewType
            )
            else -> onImpCreateViewHolder(parent, viewType)
        }
        // The view type is stored on the item view so that isItem can later tell content rows from
        // header and footer rows.
        holder.itemView.setTag(R.id.view_type, viewType)
        return holder
    }


    abstract fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): T

    abstract fun onImpBindViewHolder(holder: T, position: Int)


    /**
     * Acts only after setPagination has run. It passes newPage to PaginationView.updatePage on the
     * UI path.
     */
    fun badPagePagination(newPage: Int) {
        if (paginated) {
            SpacesApp.runUI {
                mPaginationView?.updatePage(newPage)
            }
        }
    }

    /**
     * Appends the pagination row once, as the last footer, and sets paginated. From then on,
     * newDataLoaded and onErrorViewUpdate stop offering the "load more" button.
     */
    fun setPagination(model: PaginationModel) {
        SpacesApp.runUI {
            mPaginationView?.setModel(model)
            if (getFooterIndex(mPaginationLine) == -1) {
                addFooter(mPaginationLine)
            }
            paginated = true
        }
    }


    fun getItemById(id: Int): P? {
        return mItems!!.getItemById(id)
    }

    val footersCount: Int
        get() = mFooters.size

    fun getFooterIndex(footerView: View?): Int {
        return mFooters.indexOf(footerView)
    }

    fun getHeaderIndex(headerView: View?): Int {
        return mHeaders.indexOf(headerView)
    }

    val headersCount: Int
        get() = mHeaders.size

    fun addHeader(view: View?) {
        synchronized(mHeaders) {
            mHeaders.add(view)
            // The new header is last among the headers, so its adapter position equals its index.
            notifyItemInserted(mHeaders.size - 1)
        }
    }

    fun addHeader(view: View?, position: Int) {
        synchronized(mHeaders) {
            mHeaders.add(position, view)
            notifyItemInserted(position)
        }
    }

    @Synchronized
    fun addFooter(view: View?) {
        mFooters.add(view)
        // The new footer is last, so its position is all rows minus one. For example, with 2
        // headers, 10 items and the footer list now at 3, the position is 14.
        notifyItemInserted(mHeaders.size + mItems!!.size() + mFooters.size - 1)
    }

    @Synchronized
    fun addFooter(view: View?, index: Int) {
        mFooters.add(index, view)
        // Footer index is shifted past the headers and items. Inserting at 0 with 2 headers and 10
        // items notifies position 12.
        notifyItemInserted(mHeaders.size + mItems!!.size() + index)
    }

    fun removeHeader(headerView: View?) {
        synchronized(mHeaders) {
            val position = mHeaders.indexOf(headerView)
            if (position >= 0) {
                mHeaders.remove(headerView)
                notifyItemRemoved(position)
            }
        }
    }

    fun removeFooter(footerView: View?) {
        synchronized(mFooters) {
            val position = mFooters.indexOf(footerView)
            if (position >= 0) {
                mFooters.remove(footerView)
                // The removal is notified at the footer's adapter position, found before removing.
                notifyItemRemoved(mHeaders.size + mItems!!.size() + position)
            }
        }
    }

    fun changeHeader(position: Int) {
        notifyItemChanged(position)
    }

    /**
     * Converts a sorted-list index into an adapter position by adding the header count.
     */
    fun getAdapterPosition(position: Int): Int {
        return position + mHeaders.size
    }

    fun add(item: P): Int {
        // The model is attached to this adapter before insertion. The returned value is the index
        // SortedList placed it at, or the existing index when SortedList treats it as the same
        // item.
        item.attachToAdapter(this)
        return mItems!!.add(item)
    }

    fun addAll(newItems: Collection<SortedModel>) {
        // Batching merges the per-item callbacks into fewer notifications. Each element is cast to
        // P without a check.
        mItems!!.beginBatchedUpdates()
        for (item in newItems) {
            add(item as P)
        }
        mItems!!.endBatchedUpdates()
    }

    fun addAll(newItems: Array<SortedModel>) {
        addAll(listOf(*newItems))
    }

    open fun onItemAdd() {}

    protected open fun onItemRemove() {
    }

    fun remove(item: SortedModel): Boolean {
        // Whether or not the item was found, onItemRemove is still called.
        val r = mItems!!.remove(item as P)
        onItemRemove()
        return r
    }

    fun removeAll(newItems: Collection<SortedModel>) {
        mItems!!.beginBatchedUpdates()
        for (item in newItems) {
            mItems!!.remove(item as P)
        }
        mItems!!.endBatchedUpdates()
        onItemRemove()
    }

    fun changePage() {
        mItems!!.beginBatchedUpdates()
        // Items are removed from the end inside a batch, so each removal does not shift the
        // remaining indices.
        while (mItems!!.size() > 0) {
            mItems!!.removeItemAt(mItems!!.size() - 1)
        }
        mItems!!.endBatchedUpdates()
        onItemRemove()
    }

    /**
     * Besides emptying the list, this marks the end of data and reruns newDataLoaded. With zero
     * items and mNoMoreData true, the empty view is shown. forReload then hides it again.
     */
    fun clear(forReload: Boolean = false) {
        mItems!!.beginBatchedUpdates()
        while (mItems!!.size() > 0) {
            mItems!!.removeItemAt(mItems!!.size() - 1)
        }
        mItems!!.endBatchedUpdates()
        onItemRemove()
        setNoMoreData(true)
        newDataLoaded(false)
        if (forReload) {
            hideEmptyView()
        }
    }

    open fun onClear() {}

    fun setNoMoreData(noMoreData: Boolean) {
        mNoMoreData = noMoreData
        onNoMoreDataUpdate(noMoreData)
    }

    /**
     * Three cases. With no more data, the bottom spinner is hidden and the begin-side wrapper
     * removed. If more data is expected but nothing has loaded yet, the begin-side wrapper is
     * inserted and the spinner hidden. After the first load, the spinner is shown and the
     * begin-side wrapper removed.
     */
    private fun onNoMoreDataUpdate(noMoreData: Boolean) {
        SpacesApp.runUI {
            if (noMoreData) {
                mProgressViewWrapper?.hide()
                mFirstProgressViewWrapper?.let {
                    if (fromBottom) {
                        removeFooter(it)
                    } else {
                        removeHeader(it)
                    }
                    mFirstProgressViewHide = true
                }
            } else if (!mFirstLoad) {
                mFirstProgressViewWrapper?.let {
                    if (fromBottom) {
                        addFooter(it, 0)
                    } else {
                        addHeader(it)
                    }
                    mFirstProgressViewHide = false
                }
                mProgressViewWrapper?.hide()
            } else {
                mProgressViewWrapper?.show()
                mFirstProgressViewWrapper?.let {
                    if (fromBottom) {
                        removeFooter(it)
                    } else {
                        removeHeader(it)
                    }
                    mFirstProgressViewHide = true
                }
            }
        }
    }

    fun isNoMoreData(): Boolean {
        return mNoMoreData
    }

   /**
    * Only read through noMoreData(true) when newDataLoaded handles the start of the list.
    */
   private var isNoMoreDataToBegin: Boolean = false

    fun setNoMoreDataToBegin(noMoreDataToBegin: Boolean) {
       isNoMoreDataToBegin = noMoreDataToBegin
   }

   fun isNoMoreDataToBegin(): Boolean {
       return isNoMoreDataToBegin
   }

   /**
    * Only the error button is routed here. The "load more" buttons use their own lambdas.
    */
   override fun onClick(v: View) {
        when (v.id) {
            R.id.error -> mOnRetryListener?.onRetry()
        }
    }

    /**
     * Must run before the special views exist; it requires a RecyclerFragment for the pagination
     * view. The insertion order gives the footer order progress then empty when fromBottom is
     * false, and the header order empty then progress when fromBottom is true. The stored state is
     * then reapplied, so flags set earlier take effect.
     */
    fun createSpecialViews(context: Context, fragment: RecyclerFragment) {
        mNeedMoreData = this.getNeedMoreButton(context)
        mNeedMoreData?.setOnClickListener{ loadMoreClicked() }
        mNeedMoreDataToBegin = this.getNeedMoreButton(context)
        mNeedMoreDataToBegin?.setOnClickListener{ loadMoreToBeginClicked() }
        mProgressView = ProgressBar(context)
        mFirstProgressView = ProgressBar(context)
        mErrorView = Button(context).apply {
            id = R.id.error
            setText(R.string.load_more)
            setPadding(MARGIN, MARGIN, MARGIN, MARGIN)
            setOnClickListener(this@BaseRecyclerAdapter)
            setBackgroundResource(R.drawable.tab_button)
        }
        mProgressViewWrapper = ListLineView(context).apply {
            addView(mProgressView)
        }
        mFirstProgressViewWrapper = ListLineView(context).apply {
            addView(mFirstProgressView)
            setBackgroundColor(SpacesApp.c(R.color.transparent))
            if (mFirstProgressViewHide) {
                hide()
            }
        }
        mEmptyText = TextView(context).apply {
            gravity = Gravity.CENTER
            setTextColor(SpacesApp.c(R.color.colorBlack))
            val param = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Toolkit.dp(50.0f)
            )
            param.setMargins(
                NEED_MORE_MARGIN_HORIZONTAL + Toolkit.dpToPx(specialMargin), NEED_MORE_MARGIN_VERTICAL,
                NEED_MORE_MARGIN_HORIZONTAL, NEED_MORE_MARGIN_VERTICAL
            )
            layoutParams = param
        }
        mEmptyView = ListLineView(context).apply {
            addView(mEmptyText)
            visibility = View.GONE
        }
        mPaginationView = PaginationView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
            setFragment(fragment)
        }
        mPaginationLine = ListLineView(context).apply { addView(mPaginationView) }
        if (fromBottom) {
           if (mHasProgress) {
               addHeader(mProgressViewWrapper)
               mProgressViewWrapper?.hide()
           }
            if (mHasEmpty && !noEmptyView()) {
                addHeader(mEmptyView, 0)
            }
        } else  {
           if (mHasEmpty && !noEmptyView()) {
               addFooter(mEmptyView, 0)
           }
           if (mHasProgress) {
               addFooter(mProgressViewWrapper, 0)
               mProgressViewWrapper?.hide()
           }
       }
        onNoMoreDataUpdate(mNoMoreData)
        onErrorViewUpdate(errorState)
    }

    /**
     * Moves each special view to the other side. The begin-side wrapper is moved only if it is
     * currently in a list, so a hidden one stays out. fromBottom is updated only after all the
     * moves.
     */
    fun changeFromBottom(fromBottom: Boolean) {
        if (this.fromBottom == fromBottom) {
            return
        }
        if (fromBottom) {
            mProgressViewWrapper?.let {
                val e = it as View
                removeFooter(e)
                if (mHasProgress) {
                    addHeader(e)
                    it.hide()
                }
            }
            mEmptyView?.let { removeFooter(it); if (mHasEmpty && !noEmptyView()) addHeader(mEmptyView, 0) }
            mFirstProgressViewWrapper?.let { if (getHeaderIndex(it) != -1) { removeHeader(it); addFooter(it, 0) } }
        } else {
            mEmptyView?.let { removeHeader(it); if (mHasEmpty && !noEmptyView()) addFooter(mEmptyView, 0) }
            mProgressViewWrapper?.let { val e = it as View; removeHeader(e); if (mHasProgress) {addFooter(e, 0); it.hide() } }
            mFirstProgressViewWrapper?.let { if (getFooterIndex(it) != -1) { removeFooter(it); addHeader(it) } }
        }
        this.fromBottom = fromBottom
    }

   /**
    * Removes the special views from the header and footer lists, then drops every reference. Until
    * createSpecialViews runs again, the wrappers are null and the methods using them skip their
    * work.
    */
   fun destroySpecialViews() {
        if (fromBottom) {
            if (mHasProgress) {
                removeHeader(mProgressViewWrapper)
                removeFooter(mFirstProgressViewWrapper)
            }
            if (mHasEmpty && !noEmptyView()) removeHeader(mEmptyView)
        } else  {
            if (mHasEmpty && !noEmptyView()) removeFooter(mEmptyView)
            if (mHasProgress) {
                removeFooter(mProgressViewWrapper)
                removeHeader(mFirstProgressViewWrapper)
            }
        }
        removeFooter(mPaginationLine)
        mEmptyText = null
        mEmptyView = null
        mFirstProgressViewWrapper = null
        mProgressViewWrapper = null
        mPaginationLine = null
        mNeedMoreData = null
        mNeedMoreDataToBegin = null
        mErrorView = null
        mFirstProgressView = null
        mProgressView = null
        mPaginationView = null
    }

   fun resetFirstLoad() {
       mFirstLoad = false
   }

   /**
    * reverse selects the begin-side wrapper and button instead of the end side. If there are no
    * items and no more data, the empty view is shown. If there are items, more data and no
    * pagination, the "load more" button is shown; otherwise the wrapper is hidden. On the first
    * call with dbLoad false, the begin-side wrapper is either inserted with its button or removed,
    * depending on needDataToBegin.
    */
   open fun newDataLoaded(dbLoad: Boolean, reverse: Boolean = false) {
        var (progressWrapper, needMoreButton) = if (reverse) mFirstProgressViewWrapper to mNeedMoreDataToBegin
        else mProgressViewWrapper to mNeedMoreData
        if (mItems!!.size() == 0 && noMoreData(reverse)) {
            if (!dbLoad) {
               progressWrapper?.hide()
               showEmptyView()
            }
        } else {
            if (!dbLoad) {
                progressWrapper?.let {
                    if (mItems!!.size() > 0 && !noMoreData(reverse) && !paginated) {
                        it.removeAllViews()
                        it.background = SpacesApp.d(R.drawable.button_view_default)
                        it.addView(needMoreButton)
                        it.show()
                    } else {
                        it.hide()
                    }
                }
            }
            hideEmptyView()
        }

        if (!dbLoad && !mFirstLoad) {
            if (needDataToBegin) {
                mFirstProgressViewWrapper?.also {
                    if (mFirstProgressViewHide) {
                        if (fromBottom) addFooter(it, 0) else addHeader(it)
                        mFirstProgressViewHide = false
                    }
                    it.removeAllViews()
                    it.addView(mNeedMoreDataToBegin)
                }
            } else {
                mFirstProgressViewWrapper?.also {
                    if (fromBottom) {
                        removeFooter(it)
                    } else  {
                        removeHeader(it)
                    }
                    mFirstProgressViewHide = true
                }
            }
            mFirstLoad = true
        }
    }

    private fun noMoreData(reverse: Boolean): Boolean {
        return if (reverse) isNoMoreDataToBegin() else isNoMoreData()
    }

    /**
     * A null error clears the error state. A non-null error shows the error button and a toast.
     */
    fun setError(error: Exception?) {
        errorState = error != null
        onErrorViewUpdate(error != null)
        if (error != null) {
            // Without a message, the exception's own description is shown.
            SpacesApp.getInstance().showToast(error.message ?: error.toString(), 0)
        }
    }

    /**
     * Rebuilds the progress wrapper's content. On error it holds the retry button. Otherwise it
     * holds the "load more" button, unless pagination is active, in which case it is hidden. It is
     * never shown explicitly here.
     */
    private fun onErrorViewUpdate(haveError: Boolean) {
        val progressWrapper = mProgressViewWrapper
        progressWrapper?.apply {
            removeAllViews()
            if (haveError) {
                addView(mErrorView)
                setBackgroundColor(SpacesApp.c(R.color.transparent))
            } else if(!paginated) {
                addView(mNeedMoreData)
                background = SpacesApp.d(R.drawable.button_view_default)
            } else {
                hide()
            }
        }
    }

    open fun noEmptyView(): Boolean {
        return false
    }

    /**
     * The empty view goes to index 0 of the headers when fromBottom is true, and of the footers
     * otherwise. The contains check prevents a second insertion.
     */
    fun showEmptyView() {
        if (!noEmptyView()) {
            mEmptyView?.also {
                it.visibility = View.VISIBLE
                if (fromBottom) {
                    if (!mHeaders.contains(mEmptyView)) addHeader(mEmptyView, 0)
                } else {
                    if (!mFooters.contains(mEmptyView)) addFooter(mEmptyView, 0)
                }
            }
        }
    }

    /**
     * Always sets the view to GONE. Any removal that happens is notified with the same position
     * formulas as removeFooter and removeHeader.
     */
    fun hideEmptyView() {
        if (!noEmptyView()) {
            mEmptyView?.also {
                it.visibility = View.GONE

                if (fromBottom) {
                    val removeIndex = mFooters.indexOf(mEmptyView)
                    if (removeIndex != -1) {
                        mFooters.removeAt(removeIndex)
                        notifyItemRemoved(mHeaders.size + mItems!!.size() + removeIndex)
                    }
                } else {
                    val removeIndex = mHeaders.indexOf(mEmptyView)
                    if (removeIndex != -1) {
                        mHeaders.removeAt(removeIndex)
                        notifyItemRemoved(removeIndex)
                    }
                }
            }
        }
    }

    fun setNeedMoreText(needMoreText: String?) {
        SpacesApp.runUI {
            mNeedMoreData?.text = needMoreText
            mNeedMoreDataToBegin?.text = needMoreText
        }
    }

    fun getEmptyView(): View? {
        return mEmptyView
    }

    fun notifyItemChanged(item: P) {
        // The SortedList index is shifted past the headers before notifying.
        notifyItemChanged(getAdapterPosition(mItems!!.indexOf(item)))
    }

    fun notifyContentItemChanged(position: Int) {
        notifyItemChanged(getAdapterPosition(position))
    }

    /**
     * Matches are collected first and removed in one batch, so removing does not shift indices
     * during the scan. An index that has vanished meanwhile is skipped.
     */
    fun removeItems(condition: (SortedModel) -> Boolean) {
        val list = ArrayList<P>()
        for(i in 0 until size()) {
            try {
                val item: P = get(i)
                if (condition(item)) list.add(item)
            } catch (e: IndexOutOfBoundsException) {
                continue
            }
        }
        removeAll(list)
    }

    /**
     * The loop end is read once. Items removed while commands run lead to
     * IndexOutOfBoundsException, which is swallowed.
     */
    fun applyToItems(command: (SortedModel) -> Unit) {
        val end = size()
        for(i in 0 until end) {
            try {
                val item = mItems!!.get(i)
                if (item != null) {
                    command(item)
                }
            } catch (e: IndexOutOfBoundsException) {
                continue
            }
        }
    }

    fun applyToItems(command: (position: Int, item: SortedModel) -> Unit) {
        val end = size()
        for(i in 0 until end) {
            try {
                val item = mItems!!.get(i)
                if (item != null) {
                    command(i, item)
                }
            } catch (e: IndexOutOfBoundsException) {
                continue
            }
        }
    }

    fun indexOf(item: SortedModel): Int {
        return mItems!!.indexOf(item as P)
    }

    fun hasId(id: Int): Boolean {
        return getItemById(id) != null
    }

    /**
     * SortedList may move the item if its sort position changed, and it notifies through
     * AdapterCallback.
     */
    fun updateItemAt(index: Int, item: SortedModel) {
        mItems!!.updateItemAt(index, item as P)
    }

    fun updateItem(item: SortedModel) {
        updateItemAt(indexOf(item), item)
    }

    fun isItem(child: View): Boolean {
        // The tag is set for every holder in onCreateViewHolder.
        val type = child.getTag(R.id.view_type) as Int
        return type != TYPE_HEADER && type != TYPE_FOOTER
    }

    fun setEmptyText(text: CharSequence?) {
        SpacesApp.runUI {
            mEmptyText?.text = text
        }
    }

    /**
     * Replaces the layout params of every existing special view with a full-width, 50dp-tall frame
     * whose left margin includes dpMargin. The value is also stored for views built later.
     */
    fun addLeftMarginToSpecialButtons(dpMargin: Int) {
        specialMargin = dpMargin
        for(btn in listOf(mEmptyText, mProgressView, mFirstProgressView, mNeedMoreData, mNeedMoreDataToBegin)) {
            if (btn == null) continue
            btn.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Toolkit.dp(50.0f)
            ).apply {
                setMargins(
                        Toolkit.dpToPx(dpMargin) + NEED_MORE_MARGIN_HORIZONTAL, NEED_MORE_MARGIN_VERTICAL,
                        NEED_MORE_MARGIN_HORIZONTAL, NEED_MORE_MARGIN_VERTICAL
                )
           }
        }
    }



    companion object {
        /**
         * Item types from getImplItemViewType must differ from these two values.
         */
        private const val TYPE_HEADER = 999
        private const val TYPE_FOOTER = -999
        /**
         * Padding used on the error button.
         */
        private val MARGIN = Toolkit.dp(8.0f)
        private val NEED_MORE_MARGIN_VERTICAL = Toolkit.dpToPx(10)
        private val NEED_MORE_MARGIN_HORIZONTAL = Toolkit.dpToPx(15)
    }

}
