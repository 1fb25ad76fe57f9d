/*
 * Shows lenta subscriptions in a recycler list, with a row of tabs above it that switches which
 * subscription list is loaded. onCreate builds the adapter first, then a LentaSubscribesController
 * bound to that adapter and the chosen list, and starts loading. Selecting a tab replaces the
 * controller. The adapter's firstLoaded flag is shared by refreshData, the tab listener and
 * newDataLoaded: setting it to true before a load makes the next result scroll to the top.
 * createAdapter only returns the lateinit field, so calling it before onCreate assigns it throws.
 */
package com.mt.app.spaces.activities.lenta_subscribes.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.controllers.LentaSubscribesController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.lenta.subscription.LentaSubscriptionModel
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.containers.SpacTabLayout
import com.mt.app.spaces.views.lenta.subscription.LentaSubscriptionView

class LentaSubscribesFragment : RecyclerFragment() {

    /**
     * Read once, for the first controller and for preselecting a tab; tab changes do not update
     * it, since the listener uses its own local list.
     */
    private var list: Int = 0

    /**
     * Names the two tab keys that have constants; the other keys in the tab items are plain
     * numbers.
     */
    private object LIST {
        const val ALL: Int = 0
        const val COLLECTION: Int = 1
    }

    lateinit var mAdapter: LentaSubscribesAdapter
    lateinit var mLentaController: LentaSubscribesController

    override fun createAdapter(): LentaSubscribesAdapter {
        return mAdapter
    }

    override fun getEmptyText(): String? {
        return getString(R.string.empty_list)
    }

    override fun loadData() {
        mLentaController.loadData()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "list" argument picks the starting list, falling back to ALL when there are no
        // arguments or no such key. It should match an entry in the tab items for a tab to be
        // preselected.
        list = if (arguments != null) requireArguments().getInt("list", LIST.ALL) else LIST.ALL
        mAdapter = LentaSubscribesAdapter(requireActivity())
        // The cast only retypes the inner adapter to its generic base, so the controller gets the
        // same adapter instance that the fragment shows.
        mLentaController = LentaSubscribesController(
            mAdapter as BaseRecyclerAdapter<ViewHolder, LentaSubscriptionModel>,
                LentaSubscribesController.InitParam(list)
        )
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        mLentaController.destroy()
    }

    /**
     * Resets the adapter's first-load state and builds default params marked prepared. It runs the
     * controller's refresh step, then sets firstLoaded again so the refreshed result scrolls to
     * the top, and only then loads with those params.
     */
    override fun refreshData() {
        mAdapter.resetFirstLoad()
        val defaultLoadParams: LentaSubscribesController.LoadParam = mLentaController.createDefaultLoadParams()
        defaultLoadParams.prepared = true
        mLentaController.onRefresh()
        (mLentaController.adapter as LentaSubscribesAdapter).firstLoaded = true
        mLentaController.loadData(defaultLoadParams)
    }

    inner class LentaSubscribesAdapter(context: Context) : BaseRecyclerAdapter<ViewHolder, LentaSubscriptionModel>(LentaSubscriptionModel::class.java, false) {
        var firstLoaded = true
        /**
         * Wraps the tab layout and becomes header 0, so the tabs sit above every subscription row.
         */
        var mTabs: ListLineView = ListLineView(SpacesApp.context(activity))

        init {
            val tabLayout = SpacTabLayout(SpacesApp.context(activity))
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)
            // Subscription types shown as tabs, in tab order
            val items = listOf(
                    LIST.ALL,
                    11,
                    10,
                    81,
                    LIST.COLLECTION,
                    39
            )
            val typesNames = listOf(
                    R.string.all,
                    R.string.people,
                    R.string.comms,
                    R.string.channels,
                    R.string.collections,
                    R.string.SZ
            )
            // items and typesNames are paired by index, so they must keep the same length and
            // order; for example, the tab at position 4 gets the collections label and
            // LIST.COLLECTION. The listener is attached after this loop, so preselecting a tab
            // here does not trigger a reload.
            for (i in items.indices) {
                val tab = tabLayout.tabs.newTab().setText(SpacesApp.s(typesNames[i]))
                tabLayout.tabs.addTab(tab)
                if (list == items[i])
                    tab.select()
            }
            tabLayout.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Maps the tab position back to its list key through the same items list.
                    val list: Int = items[tab.position]
                    if (mLentaController != null)
                        // Destroys the old controller before a new one is bound to the same
                        // adapter.
                        mLentaController.destroy()
                    // Makes the first result of the newly chosen list scroll back to the top.
                    firstLoaded = true
                    mLentaController = LentaSubscribesController(mAdapter as BaseRecyclerAdapter<ViewHolder, LentaSubscriptionModel>, LentaSubscribesController.InitParam(list))
                    mLentaController.loadData()
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
            mTabs.addView(tabLayout)
            addHeader(mTabs, 0)
        }

        override fun isFirstLoaded(): Boolean {
            return firstLoaded
        }

        /**
         * Passes through the fragment's loadData, so it always uses the current controller.
         */
        override fun loadMoreClicked() {
            super.loadMoreClicked()
            loadData()
        }

        /**
         * Stops a running swipe-refresh spinner. While firstLoaded is set, each result scrolls to
         * position 0, and only a result with dbLoad false clears the flag. For example, a database
         * load followed by another load scrolls twice and then clears the flag.
         */
        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            if (mSwipeRefreshLayout.get() != null && mSwipeRefreshLayout.get()!!.isRefreshing) mSwipeRefreshLayout.get()!!.isRefreshing = false
            if (firstLoaded) {
                if (!dbLoad) firstLoaded = false
                if (listView != null && listView!!.layoutManager != null) listView!!.layoutManager!!.scrollToPosition(0)
            }
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            val model = get(position)
            holder.`object` = model
            holder.view.setModel(model)
        }

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Every row is a LentaSubscriptionView that fills the parent's width.
            val view = LentaSubscriptionView(SpacesApp.context(this@LentaSubscribesFragment.context))
            view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return ViewHolder(view)
        }

        override fun onItemRemove() {

        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var `object`: LentaSubscriptionModel? = null
        var view: LentaSubscriptionView

        override fun onClick(v: View) {

        }

        init {
            // The cast needs the view made in onImpCreateViewHolder; any other view type throws
            // here.
            view = itemView as LentaSubscriptionView
            view.isFocusable = false
            view.isFocusableInTouchMode = false
            view.setBackgroundResource(R.drawable.list_item_bg)
            view.setOnClickListener(this)
        }
    }
}
