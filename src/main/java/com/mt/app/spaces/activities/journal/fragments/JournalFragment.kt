/*
 * Shows the user's journal as a recycler list with tabs above it for filtering and sorting, and
 * action buttons below it. The fragment keeps the current sort, filter and mode, and builds one
 * JournalController for each combination of them. Any change destroys the controller, builds a new
 * one over the same adapter, and reloads. The inner adapter reads and writes those same fragment
 * fields. Its newDataLoaded callback, run after each load, decides which header and footer lines
 * are shown and fills the tab counters.
 */
package com.mt.app.spaces.activities.journal.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.JournalActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.WeakEqReference
import com.mt.app.spaces.controllers.JournalController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.journal.JournalModel
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RoundCountView
import com.mt.app.spaces.views.contacts.HeaderView
import com.mt.app.spaces.views.containers.SpacTabLayout
import com.mt.app.spaces.views.journal.JournalView

/**
 * Each of mSort, mFilter and mMode holds one of the constants in SORT, FILTER and MODE below. They
 * are set in onCreate and changed by the tab listeners, reset() and updateFilterTabs().
 */
class JournalFragment : RecyclerFragment() {
    private var mAdapter: JournalAdapter? = null
    private var mController: JournalController? = null
    private var mSort: Int? = null
    private var mFilter: Int? = null
    private var mMode: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The three fields must be assigned before the adapter is built on the next line, because
        // the adapter's init reads them to pick the selected tabs and to decide which headers to
        // add.
        mSort = if (arguments != null) requireArguments().getInt("sort", SORT.NEW) else SORT.NEW
        mFilter = if (arguments != null) requireArguments().getInt("filter", FILTER.ALL) else FILTER.ALL
        mMode = if (arguments != null) requireArguments().getInt("mode", MODE.JOURNAL) else MODE.JOURNAL
        // The adapter is created before the controller because the controller takes it as a
        // constructor argument. While the adapter's init runs, mController is still null.
        mAdapter = JournalAdapter(activity as Context)
        mController = JournalController(mAdapter!!, JournalController.InitParam(mSort!!, mFilter!!, mMode!!))
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the controller is released here. The adapter and its header and footer views live
        // as long as the fragment instance.
        mController?.destroy()
    }

    override fun getEmptyText(): String {
        return getString(R.string.empty_list)
    }

    override fun createAdapter(): JournalAdapter {
        // The adapter created in onCreate is returned, so this must not be called before onCreate.
        return mAdapter!!
    }

    override fun loadData() {
        mController?.loadData()
    }

    /**
     * A pull-to-refresh reload: the adapter's first-load state is cleared and then set again, so
     * newDataLoaded rebuilds the footers and scrolls to the top. The load uses default params with
     * prepared set to true, instead of the no-argument loadData.
     */
    override fun refreshData() {
        mAdapter?.resetFirstLoad()
        val params = mController!!.createDefaultLoadParams()
        params.prepared = true
        mController?.onRefresh()
        (mController!!.adapter as JournalAdapter).setFirstLoaded(true)
        mController?.loadData(params)
    }

    /**
     * Returns to the plain journal view: newest first, all entries, normal mode. The old
     * controller is destroyed before a new one is created and starts loading. The adapter then
     * re-adds headers and reselects tabs to match.
     */
    fun reset() {
        mController?.destroy()
        mSort = SORT.NEW
        mFilter = FILTER.ALL
        mMode = MODE.JOURNAL
        mController = JournalController(
            mAdapter!!,
            JournalController.InitParam(mSort!!, mFilter!!, mMode!!))
        mController!!.loadData()
        mAdapter!!.reset()
    }

    /**
     * An inner class, so it reads and replaces the fragment's mController, mSort, mFilter and
     * mMode directly. It owns every header and footer line of the list and tracks whether each one
     * is added with a matching *Showed flag. That flag stops a line from being added twice or
     * removed when it is absent.
     */
    inner class JournalAdapter(context: Context) :
        BaseRecyclerAdapter<ViewHolder, JournalModel>(JournalModel::class.java, false) {
        /**
         * While true, the next newDataLoaded clears the footers, sets the mode header and scrolls
         * to the top. It is set again every time the controller is replaced.
         */
        private var firstLoaded = true
        /**
         * Tab position i maps to sortTypes[i] and sortTypesNames[i]. The two lists must stay the
         * same length and in the same order.
         */
        private val sortTypes = listOf(SORT.NEW, SORT.ALL)
        private val sortTypesNames = listOf(
            R.string.new_objects,
            R.string.all
        )
        /**
         * Tab order differs from the numeric values. Position 1 is ANSWER (3) and position 2 is
         * PICTURE (1), so code must always go through this list and never use a tab position as a
         * filter value.
         */
        private val filterTypes = listOf(
            FILTER.ALL, FILTER.ANSWER, FILTER.PICTURE, FILTER.NON_PICTURE_FILE, FILTER.ANOTHER
        )
        private val filterTypesNames = listOf(
            R.string.all,
            R.string.journal_answers,
            R.string.journal_pictures,
            R.string.journal_non_picture_files,
            R.string.journal_others
        )
        /**
         * The counter views are held through WeakEqReference. Every read calls get() and skips the
         * counter when that returns null. Index i matches tab i.
         */
        private val mFilterCounters = arrayListOf<WeakEqReference<RoundCountView>>()
        private val mSortCounters = arrayListOf<WeakEqReference<RoundCountView>>()

        private lateinit var mFilterTabs: ListLineView
        private lateinit var mFilterTabLayout: SpacTabLayout
        private var filterTabsShowed = false
        private lateinit var mSortTabs: ListLineView
        private lateinit var mSortTabLayout: SpacTabLayout
        private var sortTabsShowed = false
        private lateinit var clearButton: ButtonView
        private lateinit var mClearButtonLine: ListLineView
        private var clearShowed = false
        private lateinit var clearNewButton: ButtonView
        private lateinit var mClearNewButtonLine: ListLineView
        private var clearNewShowed = false
        private lateinit var mOffButton: ButtonView
        private lateinit var mOffButtonLine: ListLineView
        private var offShowed = false
        private lateinit var mSettingsButtonLine: ListLineView
        private var settingsShowed = false
        private lateinit var mOffHeaderLine: ListLineView
        private var offHeaderShowed = false

        init {
            run {
                // filter tabs
                mFilterTabs = ListLineView(SpacesApp.context(activity as Context))
                mFilterTabLayout = SpacTabLayout(SpacesApp.context(activity as Context))
                mFilterTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)
                for (i in filterTypes.indices) {
                    val tab = mFilterTabLayout.tabs.newTab()
                        .setText(SpacesApp.s(filterTypesNames[i]))
                    val view = LayoutInflater.from(context).inflate(R.layout.tab_with_counter, null) as LinearLayout
                    (view.findViewById<View>(R.id.tabTitle) as TextView).text =
                        SpacesApp.s(filterTypesNames[i])
                    val counter = view.findViewById<View>(R.id.counter) as RoundCountView
                    counter.radius = Toolkit.dpToPx(10)
                    counter.visibility = View.GONE
                    mFilterCounters.add(WeakEqReference(counter))
                    tab.customView = view
                    mFilterTabLayout.tabs.addTab(tab)
                    // The initial tab is selected before the listener is attached on the next
                    // statement, so this selection does not trigger a reload.
                    if (mFilter != null && mFilter == filterTypes[i]) tab.select()
                }
                mFilterTabLayout.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    // Switching filters throws away the current controller and starts a new one
                    // with the chosen filter and the current sort and mode. It also re-arms the
                    // first-load handling.
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        val selected = tab.position
                        mController?.destroy()
                        mFilter = filterTypes[selected]
                        firstLoaded = true
                        mController = JournalController(
                            mAdapter!!,
                            JournalController.InitParam(mSort!!, mFilter!!, mMode!!)
                        )
                        mController!!.loadData()
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {}
                    override fun onTabReselected(tab: TabLayout.Tab) {}
                })
                mFilterTabs.addView(mFilterTabLayout)
                // Filter tabs are shown only outside SHUTUP mode, and only for journal-pro users.
                // They are inserted at header index 0.
                if (mMode == null || mMode != MODE.SHUTUP) {
                    if (SpacesApp.instance.user!!.isJournalPro) {
                        addHeader(mFilterTabs, 0)
                        filterTabsShowed = true
                    }
                }
                // Non-pro users are forced back to FILTER.ALL. This runs during adapter
                // construction, before onCreate builds the first controller, so that controller
                // already uses ALL.
                if (!SpacesApp.instance.user!!.isJournalPro) mFilter = FILTER.ALL
            }

            run {
                // sort tabs
                mSortTabs = ListLineView(SpacesApp.context(activity as Context))
                mSortTabLayout = SpacTabLayout(SpacesApp.context(activity as Context))
                // Built the same way as the filter tabs, but without scrollable mode and without
                // the pro check.
                for (i in sortTypes.indices) {
                    val tab = mSortTabLayout.tabs.newTab()
                        .setText(SpacesApp.s(sortTypesNames[i]))
                    val view = LayoutInflater.from(context).inflate(R.layout.tab_with_counter, null) as LinearLayout
                    (view.findViewById<View>(R.id.tabTitle) as TextView).text = SpacesApp.s(sortTypesNames[i])
                    val counter = view.findViewById<View>(R.id.counter) as RoundCountView
                    counter.radius = Toolkit.dpToPx(10)
                    counter.visibility = View.GONE
                    mSortCounters.add(WeakEqReference(counter))
                    tab.customView = view
                    mSortTabLayout.tabs.addTab(tab)
                    if (mSort != null && mSort == sortTypes[i]) tab.select()
                }
                mSortTabLayout.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        val selected = tab.position
                        mController?.destroy()
                        mSort = sortTypes[selected]
                        firstLoaded = true
                        mController = JournalController(
                            mAdapter!!,
                            JournalController.InitParam(mSort!!, mFilter!!, mMode!!)
                        )
                        mController!!.loadData()
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {}
                    override fun onTabReselected(tab: TabLayout.Tab) {}
                })
                mSortTabs.addView(mSortTabLayout)
                if (mMode == null || mMode != MODE.SHUTUP) {
                    // Also inserted at index 0, ahead of the filter tabs added earlier. The sort
                    // tabs end up first and the filter tabs second.
                    addHeader(mSortTabs, 0)
                    sortTabsShowed = true
                }
            }

            run {
                // clear journal button
                clearButton = ButtonView(
                    SpacesApp.context(activity as Context), R.drawable.ic_remove,
                    SpacesApp.s(R.string.journal_clear)
                )
                clearButton.setTextColor(R.color.red_to_black)
                mClearButtonLine = ListLineView(SpacesApp.context(activity as Context))
                mClearButtonLine.addView(clearButton)

                // The confirmation text is chosen once here, from the filter in effect at
                // construction time. The delete itself reads mFilter when it runs, so it always
                // uses the current filter.
                clearButton.setOnClickListenerWithChoice(SpacesApp.s(
                    if (mFilter == null || mFilter != FILTER.ALL) R.string.journal_clear_filter_sure
                    else R.string.journal_clear_sure), {
                    // Deletes the journal entries for the current filter through the controller's
                    // static call, then takes its own footer line off the list.
                    JournalController.deleteAll(mFilter!!)
                    removeFooter(mClearButtonLine)
                    clearShowed = false
                }) {
                    // This trailing block scrolls the list to its last item, where this footer
                    // line sits.
                    if (listView != null && listView!!.layoutManager != null) listView!!.layoutManager!!
                        .scrollToPosition(listLayoutManager!!.itemCount - 1)
                }
            }

            run {
                // clear new button
                clearNewButton = ButtonView(SpacesApp.context(activity as Context), R.drawable.ic_remove,
                    SpacesApp.s(R.string.journal_clear_new))
                clearNewButton.setTextColor(R.color.red_to_black)
                mClearNewButtonLine = ListLineView(SpacesApp.context(activity as Context))
                mClearNewButtonLine.addView(clearNewButton)
                clearNewButton.setOnClickListenerWithChoice(SpacesApp.s(
                    if (mFilter == null || mFilter != FILTER.ALL) R.string.journal_clear_new_filter_sure
                    else R.string.journal_clear_new_sure), {
                    // Same pattern as the clear button, but calls clearNew for the current filter
                    // instead of deleting entries.
                    JournalController.clearNew(mFilter!!)
                    removeFooter(mClearNewButtonLine)
                    clearNewShowed = false
                }) {
                    if (listView != null && listView!!.layoutManager != null) listView!!.layoutManager!!
                        .scrollToPosition(listLayoutManager!!.itemCount - 1)
                }
            }

            run {
                // shutup button
                mOffButton = ButtonView(SpacesApp.context(activity as Context), R.drawable.ic_speaker,
                    SpacesApp.s(R.string.journal_off_records))
                mOffButton.setTextColor(R.color.button_view_gray)
                mOffButtonLine = ListLineView(SpacesApp.context(activity as Context))
                mOffButtonLine.addView(mOffButton)
                mOffButton.setOnClickListener {
                    // Collects every loaded JournalModel whose mode differs from the current mode
                    // and removes each one through the controller. The activity then switches to
                    // SHUTUP mode with the same sort and filter.
                    val users = ArrayList<JournalModel>()
                    applyToItems { model: SortedModel ->
                        if (model is JournalModel && (mMode == null || model.mode != mMode)) {
                            users.add(model)
                        }
                    }
                    if (!users.isEmpty()) for (u in users) {
                        mController!!.removeItem(u)
                    }
                    (activity as JournalActivity?)?.loadFragmentWith(MODE.SHUTUP, mSort!!, mFilter!!)
                }
            }

            run {
                // settings button
                val button = ButtonView(SpacesApp.context(activity as Context), R.drawable.ic_settings,
                    SpacesApp.s(R.string.journal_settings))
                button.setTextColor(R.color.blue_to_black)
                mSettingsButtonLine = ListLineView(SpacesApp.context(activity as Context))
                mSettingsButtonLine.addView(button)
                // Opens the journal settings fragment. This line is only added as a footer outside
                // SHUTUP mode.
                button.setOnClickListener { JournalSettingsFragment.setupAndShow() }
            }

            run {
                // HEADER off records
                val view = HeaderView(SpacesApp.context(activity as Context),
                    null, SpacesApp.s(R.string.journal_off_records))
                mOffHeaderLine = ListLineView(SpacesApp.context(activity as Context))
                mOffHeaderLine.addView(view)
            }
        }

        /**
         * Shows or hides the footer with the "shutuped" count, outside SHUTUP mode only. When the
         * settings footer is present, the off footer is inserted at its index, so it lands just
         * above settings. Otherwise it is appended.
         */
        private fun showOffRecords() {
            if (mController!!.getCount("shutuped") > 0 && (mMode == null || mMode != MODE.SHUTUP)) {
                mOffButton.setCount(mController!!.getCount("shutuped"))
                if (!offShowed) {
                    val settingsIndex = getFooterIndex(mSettingsButtonLine)
                    if (settingsIndex >= 0) {
                        addFooter(mOffButtonLine, settingsIndex)
                    } else {
                        addFooter(mOffButtonLine)
                    }
                    offShowed = true
                }
            } else if (offShowed) {
                removeFooter(mOffButtonLine)
                offShowed = false
            }
        }

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = JournalView(SpacesApp.context(this@JournalFragment.context))
            view.setLayoutParams(FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            return ViewHolder(view)
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            // The holder keeps the bound model next to the view, and the view is handed the same
            // model to draw.
            val obj = get(position)
            holder.`object` = obj
            holder.view.setModel(obj)
        }

        override fun onItemRemove() {}
        override fun isFirstLoaded(): Boolean {
            return firstLoaded
        }

        fun setFirstLoaded(firstLoaded: Boolean) {
            this.firstLoaded = firstLoaded
        }

        override fun loadMoreClicked() {
            // The fragment's loadData asks the current controller for its next portion, so "load
            // more" always follows whichever controller is active.
            super.loadMoreClicked()
            this@JournalFragment.loadData()
        }

        override fun newDataLoaded(fromDB: Boolean, last: Boolean) {
            super.newDataLoaded(fromDB, last)
            // A finished load ends any pull-to-refresh spinner that is still showing.
            val refreshLayout = mSwipeRefreshLayout.get()
            if (refreshLayout != null && refreshLayout.isRefreshing) refreshLayout.isRefreshing = false
            // counters show
            for (i in mFilterCounters.indices) {
                val v = mFilterCounters[i].get()
                if (v != null) {
                    // Filter counts are looked up by "filter" plus the filter value. For example,
                    // the PICTURE tab at position 2 reads "filter1". A count of zero hides the
                    // badge, but the accessibility text still includes the number.
                    val count = mController!!.getCount("filter" + filterTypes[i])
                    if (count > 0) {
                        v.setCount(count)
                        v.visibility = View.VISIBLE
                    } else v.visibility = View.GONE
                    v.contentDescription = SpacesApp.s(filterTypesNames[i]) + " " + count
                }
            }
            for (i in mSortCounters.indices) {
                val v = mSortCounters[i].get()
                if (v != null) {
                    // Sort counts use the bare value as the key: "2" for NEW and "0" for ALL.
                    val count = mController!!.getCount(sortTypes[i].toString())
                    if (count > 0) {
                        v.setCount(count)
                        v.visibility = View.VISIBLE
                    } else v.visibility = View.GONE
                    v.contentDescription = SpacesApp.s(sortTypesNames[i]) + " " + count
                }
            }
            // for first load
            if (firstLoaded) {
                if (offShowed) {
                    removeFooter(mOffButtonLine)
                    offShowed = false
                }
                if (clearNewShowed) {
                    removeFooter(mClearNewButtonLine)
                    clearNewShowed = false
                    clearNewButton.closeQuestion()
                }
                if (clearShowed) {
                    removeFooter(mClearButtonLine)
                    clearShowed = false
                    clearButton.closeQuestion()
                }
                if (settingsShowed) {
                    removeFooter(mSettingsButtonLine)
                    settingsShowed = false
                }
                if (mMode != null && mMode == MODE.SHUTUP) {
                    if (!offHeaderShowed) {
                        addHeader(mOffHeaderLine)
                        offHeaderShowed = true
                    }
                } else {
                    if (offHeaderShowed) {
                        removeHeader(mOffHeaderLine)
                        offHeaderShowed = false
                    }
                }
            }
            // clear button show
            if (contentItemsCount > 0 && (mMode == null || mMode != MODE.SHUTUP)) {
                if (!clearShowed) {
                    addFooter(mClearButtonLine)
                    clearShowed = true
                }
            } else if (clearShowed) {
                removeFooter(mClearButtonLine)
                clearShowed = false
            }
            // clear new button show
            val count = mController!!.getCount(if (mFilter == null || mFilter != 0) "filter" + mFilter else "2")
            // The clear-new footer is offered only in the NEW sort, outside SHUTUP mode, and only
            // when that count is above zero.
            if (mSort != null && mSort == SORT.NEW && count > 0 && (mMode == null || mMode != MODE.SHUTUP)) {
                if (!clearNewShowed) {
                    addFooter(mClearNewButtonLine)
                    clearNewShowed = true
                }
            } else if (clearNewShowed) {
                removeFooter(mClearNewButtonLine)
                clearNewShowed = false
            }
            // off records show
            showOffRecords()
            // scroll to first position where its need
            if (firstLoaded) {
                // A load served from the database leaves firstLoaded set. The following network
                // load then repeats the footer reset and the scroll to the top.
                if (!fromDB) {
                    firstLoaded = false
                }
                if (listView != null && listView!!.layoutManager != null) listView!!.layoutManager!!.scrollToPosition(0)
            }
            // Settings is added last, after the other footers, so on a first load it ends up at
            // the bottom.
            if (mMode == null || mMode != MODE.SHUTUP) {
                if (!settingsShowed) {
                    addFooter(mSettingsButtonLine)
                    settingsShowed = true
                }
            } else if (settingsShowed) {
                removeFooter(mSettingsButtonLine)
                settingsShowed = false
            }
        }

        /**
         * Refreshes the badges without a data load. Unlike newDataLoaded, filter badges are shown
         * only while the sort is NEW, and only the NEW sort tab ever shows a badge.
         */
        fun updateCounters() {
            for (i in mFilterCounters.indices) {
                val view = mFilterCounters[i].get()
                if (view != null) {
                    val count = mController!!.getCount("filter" + filterTypes[i])
                    if (count > 0 && mSort != null && mSort == SORT.NEW) {
                        view.setCount(count)
                        view.visibility = View.VISIBLE
                    } else {
                        view.visibility = View.GONE
                    }
                    view.contentDescription = SpacesApp.s(filterTypesNames[i]) + " " + count
                }
            }
            for (i in mSortCounters.indices) {
                val view = mSortCounters[i].get()
                if (view != null) {
                    val count = mController!!.getCount(sortTypes[i].toString())
                    if (count > 0 && sortTypes[i] == SORT.NEW) {
                        view.setCount(count)
                        view.visibility = View.VISIBLE
                    } else {
                        view.visibility = View.GONE
                    }
                    view.contentDescription = SpacesApp.s(sortTypesNames[i]) + " " + count
                }
            }
            // Also re-evaluates the off-records footer, since its count comes from the same
            // controller.
            showOffRecords()
        }

        /**
         * Called from the fragment's reset() after the fields are restored. It re-adds headers
         * that are missing and selects the tabs matching mSort and mFilter. Selecting a tab that
         * differs from the current one goes through the attached tab listeners.
         */
        fun reset() {
            firstLoaded = true
            if (!sortTabsShowed) {
                addHeader(mSortTabs)
                sortTabsShowed = true
            }
            // Uses the tab index to look up sortTypes, which relies on the tabs having been added
            // in sortTypes order.
            for (i in 0 until mSortTabLayout.tabs.tabCount) {
                val tab = mSortTabLayout.tabs.getTabAt(i)
                if (mSort != null && mSort == sortTypes[i]) tab!!.select()
            }
            // Filter tabs are restored only for journal-pro users, matching the check made in
            // init.
            if (SpacesApp.instance.user!!.isJournalPro) {
                if (!filterTabsShowed) {
                    addHeader(mFilterTabs)
                    filterTabsShowed = true
                }
                for (i in filterTypes.indices) {
                    val tab = mFilterTabLayout.tabs.getTabAt(i)
                    if (mFilter != null && mFilter == filterTypes[i]) tab!!.select()
                }
            }
            // The mode is set to JOURNAL only after the tab selections above have run.
            mMode = MODE.JOURNAL
        }

        /**
         * Keeps the filter tabs in step with the user's pro status, running on the UI thread, and
         * does nothing in SHUTUP mode. When pro is lost, a non-ALL filter is replaced by a new ALL
         * controller before the tabs are removed. When pro is gained, ALL is selected and the tabs
         * are inserted at index 1, below the sort tabs, matching the order built in init.
         */
        fun updateFilterTabs() {
            if (mMode == null || mMode != MODE.SHUTUP) {
                SpacesApp.runUI {
                    if (filterTabsShowed && !SpacesApp.instance.user!!.isJournalPro) {
                        if (mFilter == null || mFilter != FILTER.ALL) {
                            mController?.destroy()
                            mFilter = FILTER.ALL
                            firstLoaded = true
                            mController = JournalController(
                                mAdapter!!,
                                JournalController.InitParam(mSort!!, mFilter!!, mMode!!)
                            )
                            mController!!.loadData()
                        }
                        removeHeader(mFilterTabs)
                        filterTabsShowed = false
                    } else if (!filterTabsShowed && SpacesApp.instance.user!!.isJournalPro) {
                        val tab = mFilterTabLayout.tabs.getTabAt(filterTypes.indexOf(FILTER.ALL))
                        tab!!.select()
                        addHeader(mFilterTabs, 1)
                        filterTabsShowed = true
                    }
                }
            }
        }
    }

    /**
     * Holds a JournalView and the model bound to it.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var view = itemView as JournalView
        var `object`: JournalModel? = null

        override fun onClick(v: View) {}

        init {
            // Focus is turned off, the list item background is set, and the holder registers
            // itself as the click listener. Its onClick body is empty, so a tap does nothing here.
            view.isFocusable = false
            view.isFocusableInTouchMode = false
            view.setBackgroundResource(R.drawable.list_item_bg)
            view.setOnClickListener(this)
        }
    }

    /**
     * These values are used as count keys in the form "filter" plus value, and are passed to
     * JournalController and deleteAll/clearNew.
     */
    object FILTER {
        const val ALL = 0
        const val PICTURE = 1
        const val NON_PICTURE_FILE = 2
        const val ANSWER = 3
        const val ANOTHER = 4
    }

    /**
     * The sort values are passed to the controller and also used, as strings, as count keys.
     */
    object SORT {
        const val NEW = 2
        const val ALL = 0
    }

    /**
     * SHUTUP hides the tabs, the clear, clear-new, off and settings footers, and shows the
     * off-records header instead.
     */
    object MODE {
        const val JOURNAL = 0
        const val SHUTUP = 1
    }
}
