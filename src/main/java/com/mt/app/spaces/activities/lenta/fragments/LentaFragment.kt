/*
 * Shows a feed in a recycler list, where a LentaController loads items into a LentaAdapter that
 * this fragment creates once and reuses. The fragment listens for Observation events. A shown
 * keyboard turns off pull-to-refresh and turns on a swipe listener that hides the keyboard, and a
 * hidden keyboard, onPause or reset undo this. After each load the adapter adds or removes headers
 * (sort tabs, author line, motivator) and footers (blocked authors, clear feed) to match the
 * controller's state. Changing the sort, falling back from sorts, or reset always destroys the old
 * controller before building, loading and storing a new one on the same adapter.
 */
package com.mt.app.spaces.activities.lenta.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.LentaSubscribesActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AdsHub
import com.mt.app.spaces.classes.ObjectViewDetector
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.controllers.LentaController
import com.mt.app.spaces.fragments.BlockedAuthorsFragment
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.fragments.TextareaFragment
import com.mt.app.spaces.listeners.RecyclerViewOnSwipeTouchListener
import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.lenta.LentaObjectModel
import com.mt.app.spaces.views.AdsView
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.containers.SpacTabLayout
import com.mt.app.spaces.views.lenta.LentaMotivatorView
import com.mt.app.spaces.views.lenta.LentaObjectView
import java.lang.ref.WeakReference

/**
 * Фрагмент, который показывает ленту
 */
class LentaFragment : RecyclerFragment, Observation.OnActionListener {
    /**
     * Built once in onCreate and shared by every controller created later; createAdapter
     * dereferences it with !!, so it is usable only after onCreate.
     */
    var mAdapter: LentaAdapter? = null
    /**
     * Replaced on sort change, sort fallback and reset; each replacement destroys the previous
     * controller first.
     */
    var mLentaController: LentaController? = null
    /**
     * Non-zero means a single-author feed; read from arguments and zeroed by reset, which lets
     * sort tabs show again.
     */
    private var mAuthorId = 0
    private var mAuthorType = 0
    /**
     * Current sort value, always one of LentaAdapter.sortTypes when set by a tab; it is stored per
     * user in shared preferences on change.
     */
    var mSort = 0
    /**
     * Held weakly; the no-argument constructor stores null, so ad rows are then bound with a null
     * hub.
     */
    private val mAdsHub: WeakReference<AdsHub>
    /**
     * Set only by KEYBOARD_SHOW to the input fragment that posted it; non-null means keyboard
     * handling is active, and it is cleared on hide, pause and reset.
     */
    var textarea: WeakReference<TextareaFragment?>? = null
    private var swipeRefreshState = false
    /**
     * Set by any touch intercepted on the list; newDataLoaded skips its scroll-to-top when the
     * user has already touched the list.
     */
    private var firstTouch = false
    /**
     * Enabled only while the keyboard is open; a vertical swipe in either direction hides the
     * tracked input's keyboard.
     */
    private var onSwipeTouchListener: RecyclerViewOnSwipeTouchListener? = null

    constructor() {
        mAdsHub = WeakReference(null)
    }

    /**
     * The hub is passed to each AdsView when an ad row is bound.
     */
    constructor(hub: AdsHub?) {
        mAdsHub = WeakReference(hub)
    }

    override fun createAdapter(): LentaAdapter {
        return mAdapter!!
    }


    override fun getEmptyText(): String {
        return getString(R.string.empty_list)
    }

    /**
     * Read during binding to set isNoFilter on every feed item.
     */
    fun isAuthored(): Boolean {
        return mAuthorId != 0
    }

    /**
     * No-op until onCreate has built a controller; the adapter's load-more also routes here.
     */
    override fun loadData() {
        if (mLentaController != null) {
            mLentaController!!.loadData()
        }
    }

    /**
     * Keyboard and music events are handled only when this fragment is current in its
     * LentaActivity, and that activity is the app's current activity or, when none is current, the
     * last one, so hidden feeds ignore them; ADS_OFF is handled regardless.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            // поле ввода открыто
            Observation.KEYBOARD_SHOW -> if (activity != null && (activity as LentaActivity?)?.isCurrentFragment(this) == true && (activity == SpacesApp.Companion.getInstance().currentActivity || SpacesApp.Companion.getInstance().currentActivity == null && activity == SpacesApp.Companion.getInstance().lastActivity)) {
                // args[0] must be a TextareaFragment, or the cast throws.
                textarea = WeakReference(args[0] as TextareaFragment)
                // Saved before disabling so KEYBOARD_HIDE, onPause and reset restore the previous
                // pull-to-refresh state rather than forcing it on.
                swipeRefreshState = mSwipeRefreshLayout.get()!!.isEnabled
                // While the keyboard is open a vertical swipe over the list goes to
                // onSwipeTouchListener, which hides the keyboard, instead of starting a refresh.
                mSwipeRefreshLayout.get()?.isEnabled = false
                onSwipeTouchListener?.isEnabled = true
            }

            // поле ввода закрыто
            Observation.KEYBOARD_HIDE -> if (activity != null && (activity as LentaActivity?)?.isCurrentFragment(this) == true && (activity == SpacesApp.Companion.getInstance().currentActivity || SpacesApp.Companion.getInstance().currentActivity == null && activity == SpacesApp.Companion.getInstance().lastActivity)) {
                mSwipeRefreshLayout.get()?.isEnabled = swipeRefreshState
                onSwipeTouchListener?.isEnabled = false
                textarea = null
            }

            // убрать рекламу из списка
            Observation.ADS_OFF -> SpacesApp.Companion.runUI(Runnable {
                // Removes every AdsModel row from the controller's adapter; wrapped in runUI so
                // the change runs on the UI thread.
                mLentaController?.adapter?.removeItems { it is AdsModel }
            })

            // переключить трек
            Observation.ACTION_PLAY_MUSIC -> if (activity != null && (activity as LentaActivity?)?.isCurrentFragment(this) == true && (activity == SpacesApp.Companion.getInstance().currentActivity || SpacesApp.Companion.getInstance().currentActivity == null && activity == SpacesApp.Companion.getInstance().lastActivity)) {
                // args[0] must be a MusicTrackModel, or the cast throws.
                val trackModel = args[0] as MusicTrackModel
                // The playlist is rebuilt from this feed before toggling, so the player queue
                // matches the tracks in the list; the playlist must be set before toggle.
                AudioCenter.Companion.getInstance().setPlayerPlaylist(mLentaController!!.getPlaylistFromMessageList())
                AudioCenter.Companion.getInstance().toggle(trackModel)
            }
        }
    }

    /**
     * retainInstance keeps the adapter and controller across configuration changes. Listeners
     * added here are removed in onDestroy. A positive author id picks an author feed, e.g.
     * author_id=5, author_type=1 gives InitParam(1, 5); otherwise InitParam(mSort) is used.
     * Loading starts before the view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        Observation.Companion.getInstance().addListener(this, Observation.KEYBOARD_HIDE)
        Observation.Companion.getInstance().addListener(this, Observation.KEYBOARD_SHOW)
        Observation.Companion.getInstance().addListener(this, Observation.ACTION_PLAY_MUSIC)
        Observation.Companion.getInstance().addListener(this, Observation.ADS_OFF)
        if (arguments != null) {
            mAuthorId = requireArguments().getInt("author_id", 0)
            mAuthorType = requireArguments().getInt("author_type", 0)
            mSort = requireArguments().getInt("sort", 0)
        }
        // Arguments must be read first: the adapter's init selects the sort tab that matches
        // mSort.
        mAdapter = LentaAdapter(requireActivity())
        if (mAuthorId > 0) mLentaController = LentaController(mAdapter!!, LentaController.InitParam(mAuthorType, mAuthorId)) else mLentaController = LentaController(mAdapter!!, LentaController.InitParam(mSort))
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The controller is destroyed before unsubscribing from every Observation event.
        if (mLentaController != null) mLentaController!!.destroy()
        Observation.Companion.getInstance().removeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // When the keyboard is tracked, other listeners are told it is hidden, and this fragment
        // restores its own swipe state directly instead of relying on its KEYBOARD_HIDE branch.
        textarea?.get()?.let { fragment ->
            Observation.Companion.getInstance().post(Observation.KEYBOARD_HIDE, fragment)
            mSwipeRefreshLayout.get()?.isEnabled = swipeRefreshState
            onSwipeTouchListener?.isEnabled = false
        }
        textarea = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (recyclerListView != null) {
            // Only records that the user touched the list; returning false never steals the
            // gesture.
            recyclerListView!!.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                override fun onInterceptTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent): Boolean {
                    firstTouch = true
                    return false
                }

                override fun onTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent) {}
                override fun onRequestDisallowInterceptTouchEvent(b: Boolean) {}
            })
        }
        onSwipeTouchListener = object : RecyclerViewOnSwipeTouchListener(activity) {
            override fun onSwipeBottom() {
                textarea?.get()?.hideKeyboard()
            }

            override fun onSwipeTop() {
                textarea?.get()?.hideKeyboard()
            }
        }
        // Starts disabled; only KEYBOARD_SHOW turns it on.
        onSwipeTouchListener?.isEnabled = false
        // Added after the touch recorder, so both see each gesture.
        recyclerListView?.addOnItemTouchListener(onSwipeTouchListener!!)
    }

    /**
     * Обновить данные
     */
    override fun refreshData() {
        // Clears first-load state so the reloaded feed can scroll back to the top.
        mAdapter?.resetFirstLoad()
        val params = mLentaController!!.createDefaultLoadParams()
        // Default load params marked prepared are passed to loadData after the controller's
        // onRefresh.
        params.prepared = true
        if (mLentaController != null) {
            mLentaController!!.onRefresh()
            (mLentaController!!.adapter as? LentaAdapter)?.setFirstLoaded(true)
            mLentaController!!.loadData(params)
        }
    }

    /**
     * Returns to the general feed: closes any open keyboard the same way onPause does, drops the
     * author filter, and loads a fresh controller with the current mSort; the new controller is
     * stored only after loadData is called.
     */
    fun reset() {
        textarea?.get()?.let { fragment ->
            Toolkit.hideKeyboard(fragment.view)
            Observation.Companion.getInstance().post(Observation.KEYBOARD_HIDE, fragment)
            mSwipeRefreshLayout.get()?.isEnabled = swipeRefreshState
            onSwipeTouchListener?.isEnabled = false
        }
        textarea = null
        if (mLentaController != null) mLentaController!!.destroy()
        // Removes the author header and resets the first-load flags; zeroing mAuthorId below makes
        // isAuthored false and lets sortTabsUpdate show tabs.
        mAdapter?.reset()
        mAuthorType = 0
        mAuthorId = 0
        val controller = LentaController(mAdapter!!, LentaController.InitParam(mSort))
        controller.loadData()
        mLentaController = controller
    }

    /**
     * Inner class, so it reads and writes fragment state (mSort, mAuthorId, mLentaController,
     * firstTouch). Ad rows use view type -1 and every other row 0. Header and footer lines are
     * built once in init; boolean flags record whether each line is attached, so add and remove
     * are never doubled.
     */
    inner class LentaAdapter(private val mContext: Context) :
        BaseRecyclerAdapter<ViewHolder, BaseModel>(BaseModel::class.java, false) {
        /**
         * Stays true until a load that did not come from the database arrives; while true, each
         * load may scroll to the top.
         */
        private var firstLoaded = true
        /**
         * True only for the first load after construction or reset; that load clears firstTouch.
         */
        private var realFirstLoaded = true
        private var mAuthorLine: ListLineView? = null
        private var mMotivator: ListLineView? = null
        private lateinit var mSortTabs: ListLineView
        private lateinit var mSortTabLayout: SpacTabLayout
        private var sortTabsShowed = false
        private var motivatorShowed = false
        private lateinit var mDeleteAllButtonLine: ListLineView
        private var deleteAllShowed = false
        private lateinit var mAuthorsBlockedButtonLine: ListLineView
        private var authorsBlockedShowed = false
        private lateinit var deleteAllButton: ButtonView
        override fun isFirstLoaded(): Boolean {
            return firstLoaded
        }

        fun setFirstLoaded(firstLoaded: Boolean) {
            this.firstLoaded = firstLoaded
        }

        /**
         * Parallel by index with sortTypesNames: tab position i selects sortTypes[i], e.g. the
         * second tab selects sort 2.
         */
        val sortTypes: List<Int> = listOf(0, 2)
        private val sortTypesNames: List<Int> =
            listOf(R.string.all, R.string.best)
        /**
         * Counts only LentaObjectModel rows, so ads and other models are skipped.
         */
        fun lentaCnt(): Int {
            var cnt = 0
            applyToItems { item ->
                if (item is LentaObjectModel) cnt++
            }
            return cnt
        }

        override fun onItemRemove() {}
        override fun loadMoreClicked() {
            super.loadMoreClicked()
            // Asks the fragment to load the next portion through the current controller.
            this@LentaFragment.loadData()
        }

        override fun getImplItemViewType(position: Int): Int {
            // The same codes pick AdsView or LentaObjectView in onImpCreateViewHolder.
            return if (get(position) is AdsModel) -1 else 0
        }

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View
            if (viewType == -1) view = AdsView(mContext) else view = LentaObjectView(mContext)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Each row gets a 6 dp top margin as spacing between cards.
            layoutParams.setMargins(0, Toolkit.dpToPx(6), 0, 0)
            view.setLayoutParams(layoutParams)
            return ViewHolder(view)
        }

        /**
         * The blocked-authors footer is inserted at the delete-all footer's index, placing it just
         * before it, and only while that footer is attached (index >= 0); it is removed once the
         * controller reports no blocked authors.
         */
        fun updateAuthorsBlocked() {
            if (!authorsBlockedShowed && mLentaController != null && mLentaController!!.haveBlockedAuthors) {
                val footerIndex = getFooterIndex(mDeleteAllButtonLine)
                if (footerIndex >= 0) {
                    authorsBlockedShowed = true
                    addFooter(mAuthorsBlockedButtonLine, footerIndex)
                }
            } else if (authorsBlockedShowed && mLentaController != null && !mLentaController!!.haveBlockedAuthors) {
                authorsBlockedShowed = false
                removeFooter(mAuthorsBlockedButtonLine)
            }
        }

        /**
         * Example: a first load from the database keeps firstLoaded true, clears firstTouch,
         * scrolls to the top and ends realFirstLoaded; the following network load sets firstLoaded
         * false and scrolls to the top only if the user has not touched the list since.
         */
        override fun newDataLoaded(isDataFromDB: Boolean, isReverseList: Boolean) {
            super.newDataLoaded(isDataFromDB, isReverseList)
            // Without a list view, none of the header, footer or scroll changes are made.
            if (listView == null) return
            mSwipeRefreshLayout.get()
                ?.let { if (it.isRefreshing) it.setRefreshing(false) }
            if (firstLoaded) {
                if (!isDataFromDB) {
                    firstLoaded = false
                }
                if (realFirstLoaded) firstTouch = false
                val layoutManager = listView?.layoutManager
                if (layoutManager != null && !firstTouch) {
                    layoutManager.scrollToPosition(0)
                }
                realFirstLoaded = false
            }
            updateAuthorsBlocked()
            // The clear-feed footer is shown exactly while the list has content items.
            if (contentItemsCount > 0) {
                if (!deleteAllShowed) {
                    addFooter(mDeleteAllButtonLine)
                    deleteAllShowed = true
                }
            } else {
                if (deleteAllShowed) {
                    removeFooter(mDeleteAllButtonLine)
                    deleteAllShowed = false
                }
            }
            val model = mLentaController!!.authorModel
            // The author header is added once; mAuthorLine blocks duplicates until adapter reset
            // removes it. Its back click goes back in the activity.
            if (model != null && mAuthorLine == null) {
                model.setBackClickListener { v -> activity?.onBackPressed() }
                val authorLine = ListLineView(mContext)
                authorLine.addView(model.display(mContext))
                mAuthorLine = authorLine
                addHeader(authorLine)
            }
            // Sort tabs and the motivator change only for data that did not come from the
            // database.
            if (!isDataFromDB) {
                sortTabsUpdate()
                val motivatorModel = mLentaController!!.motivatorModel
                if (motivatorModel != null) {
                    // The motivator line is reused: its old child is removed before the new view
                    // is added.
                    mMotivator!!.removeAllViews()
                    // display must return a LentaMotivatorView or the cast throws; context!!
                    // requires the fragment to be attached.
                    val view = motivatorModel.display(this@LentaFragment.context!!)
                    (view as LentaMotivatorView).setDeleteOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View) {
                            // Deleting the motivator only detaches its header; the next network
                            // load with a motivator model adds it again.
                            if (motivatorShowed) {
                                removeHeader(mMotivator)
                                motivatorShowed = false
                            }
                        }
                    })
                    mMotivator!!.addView(view)
                    if (!motivatorShowed) {
                        addHeader(mMotivator)
                        motivatorShowed = true
                    }
                } else {
                    if (motivatorShowed){
                        removeHeader(mMotivator)
                        motivatorShowed = false
                    }
                }
            }
        }

        /**
         * Tabs sit at header index 0 while sorts are enabled and the feed is not an author feed.
         * When shown tabs must go, the feed falls back to sort 0: e.g. on sort 2, the tabs are
         * removed, a new controller is built with InitParam(0) and the same sortsEnabled, and 0 is
         * saved under "lenta_sort_" plus the user id, which requires a signed-in user.
         */
        fun sortTabsUpdate() {
            if (mLentaController!!.sortsEnabled && mAuthorId == 0) {
                if (!sortTabsShowed) {
                    addHeader(mSortTabs, 0)
                    sortTabsShowed = true
                }
            } else {
                if (sortTabsShowed) {
                    removeHeader(mSortTabs)
                    sortTabsShowed = false
                    var sorts = false
                    if (mLentaController != null) sorts = mLentaController!!.sortsEnabled
                    if (mLentaController != null) mLentaController!!.destroy()
                    mSort = 0
                    firstLoaded = true
                    val controller = LentaController(mAdapter!!, LentaController.InitParam(mSort))
                    controller.sortsEnabled = sorts
                    controller.loadData()
                    mLentaController = controller
                    SpacesApp.Companion.getInstance().sharedPreferences.edit()
                        .putInt("lenta_sort_" + SpacesApp.Companion.getInstance().user!!.userId, mSort)
                        .apply()
                }
            }
        }

        /**
         * Resets the load flags and the author header only; items are handled by the controller.
         */
        fun reset() {
            firstLoaded = true
            realFirstLoaded = true
            firstTouch = false
            listView?.getLayoutManager()?.scrollToPosition(0)
            val authorLine = mAuthorLine
            if (authorLine != null) {
                removeHeader(authorLine)
                mAuthorLine = null
            }
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            val model = get(position)
            if (model is LentaObjectModel) {
                // isNoFilter is true only in an author feed.
                model.isNoFilter = isAuthored()
                holder.model = model
                val view = holder.view as LentaObjectView
                view.setModel(model)
                // viewToken must be non-null; a diary token is also registered only for type 128
                // rows with a non-empty token.
                ObjectViewDetector.Companion.getInstance().add(2, model.viewToken!!)
                if (model.type == 128 && !TextUtils.isEmpty(
                        model.diaryToken
                    )
                ) ObjectViewDetector.Companion.getInstance()
                    .add(3, model.diaryToken!!)
            } else if (model is AdsModel) {
                (holder.view as AdsView).setModel(model, mAdsHub.get())
            }
        }

        /**
         * Builds every header and footer view once. Tabs are selected before the listener is
         * attached, so the initial selection matching mSort does not trigger a reload.
         */
        init {
            if (mMotivator == null) {
                mMotivator = ListLineView(mContext)
            }
            mSortTabs = ListLineView(SpacesApp.Companion.context(activity))
            mSortTabLayout = SpacTabLayout(SpacesApp.Companion.context(activity))
            val tabsSize: Int = sortTypes.size
            for (i in 0 until tabsSize) {
                val tab = mSortTabLayout.tabs.newTab()
                    .setText(SpacesApp.Companion.s(sortTypesNames[i]))
                mSortTabLayout.tabs.addTab(tab)
                if (mSort == sortTypes[i]) tab.select()
            }
            mSortTabLayout.tabs.addOnTabSelectedListener(object :
                TabLayout.OnTabSelectedListener {
                // Destroys the old controller, switches mSort, re-arms firstLoaded so the new data
                // scrolls to the top, carries sortsEnabled into the new controller, loads, stores
                // it, then saves the sort per user.
                override fun onTabSelected(tab: TabLayout.Tab) {
                    val position = tab.position
                    var sorts = false
                    if (mLentaController != null) sorts = mLentaController!!.sortsEnabled
                    if (mLentaController != null) mLentaController!!.destroy()
                    mSort = sortTypes[position]
                    firstLoaded = true
                    val controller = LentaController(mAdapter!!, LentaController.InitParam(mSort))
                    controller.sortsEnabled = sorts
                    controller.loadData()
                    mLentaController = controller
                    SpacesApp.Companion.getInstance().sharedPreferences.edit()
                        .putInt("lenta_sort_" + SpacesApp.Companion.getInstance().user!!.userId, mSort)
                        .apply()
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
            mSortTabs.addView(mSortTabLayout)
            val myLentaButtonLine = ListLineView(mContext)
            val myLentaButton = ButtonView(
                SpacesApp.Companion.context(activity),
                R.drawable.ic_ac_fof, SpacesApp.Companion.s(R.string.my_subscribes)
            )
            myLentaButton.setTextColor(R.color.blue_to_black)
            myLentaButton.showArrow()
            myLentaButton.setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View) {
                    val intent =
                        Intent(activity, LentaSubscribesActivity::class.java)
                    // CLEAR_TOP reuses an existing subscriptions activity in the task instead of
                    // stacking a new one.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                }
            })
            myLentaButtonLine.addView(myLentaButton)
            // Only this footer is attached at construction; blocked-authors and clear-feed footers
            // are added by newDataLoaded.
            addFooter(myLentaButtonLine)

            // заблокированные пользователи
            val authorsBlockedButtonLine = ListLineView(mContext)
            val authorsBlockedButton = ButtonView(
                SpacesApp.Companion.context(activity),
                R.drawable.ic_remove_ads, SpacesApp.Companion.s(R.string.blocked_authors)
            )
            authorsBlockedButton.setTextColor(R.color.blue_to_black)
            authorsBlockedButton.showArrow()
            authorsBlockedButton.setOnClickListener { v: View? ->
                val intent = Intent(SpacesApp.Companion.getInstance(), WrapActivity::class.java)
                intent.putExtra("fragment", BlockedAuthorsFragment::class.java.name)
                val bundle = Bundle()
                bundle.putInt("style", R.style.Theme_Spaces)
                intent.putExtra("extra_bundle", bundle)
                authorsBlockedButton.context.startActivity(intent)
            }
            authorsBlockedButtonLine.addView(authorsBlockedButton)
            mAuthorsBlockedButtonLine = authorsBlockedButtonLine


            //очистить ленту
            deleteAllButton = ButtonView(
                SpacesApp.Companion.context(activity),
                R.drawable.ic_remove, SpacesApp.Companion.s(R.string.clear_lenta)
            )
            deleteAllButton.setTextColor(R.color.red_to_black)
            val deleteAllLine = ListLineView(mContext)
            deleteAllLine.addView(deleteAllButton)
            mDeleteAllButtonLine = deleteAllLine
            // Clicking first asks for confirmation; on confirm, the whole feed is cleared through
            // the controller's static deleteAll and the footer is detached. The Runnable scrolls
            // to the last item on the UI thread.
            deleteAllButton.setOnClickListenerWithChoice(SpacesApp.Companion.s(R.string.sure_clear_lenta),
                View.OnClickListener {
                    LentaController.deleteAll()
                    removeFooter(mDeleteAllButtonLine)
                    deleteAllShowed = false
                }, Runnable {
                    SpacesApp.Companion.runUI(Runnable {
                        listLayoutManager?.scrollToPosition(listLayoutManager!!.itemCount - 1)
                    })
                })
        }
    }

    /**
     * Holds a row view; model is set only for feed items. The view ignores key focus but takes
     * focus in touch mode, and its click listener does nothing.
     */
    class ViewHolder(var view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener {
        var model: LentaObjectModel? = null

        init {
            view.isFocusable = false
            view.isFocusableInTouchMode = true
            view.setBackgroundResource(R.drawable.list_item_bg)
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {}
    }
}
