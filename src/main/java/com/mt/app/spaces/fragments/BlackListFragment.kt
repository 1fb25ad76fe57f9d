/*
 * Shows the user's black list in a recycler list and lets them remove entries from it. onCreate
 * builds the adapter first and passes it to a BlackListController, which loads pages into it.
 * createAdapter, loadData and refreshData unwrap both fields with !!, so they rely on onCreate
 * having run. Tapping a row opens a dialog with one delete action. That action calls
 * BlackListController.delete, then on the UI thread removes the row and posts ACTION_USER_UNBAN
 * through Observation. The companion start opens the fragment inside WrapActivity.
 */
package com.mt.app.spaces.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.journal.fragments.JournalFragment
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.BlackListController
import com.mt.app.spaces.interfaces.FragmentForWrap
import com.mt.app.spaces.models.BlackListUserModel
import com.mt.app.spaces.views.blacklist.BlackListView

class BlackListFragment : RecyclerFragment(), FragmentForWrap {

    private var mController: BlackListController? = null
    private var mAdapter: BlackListFragment.BlackListAdapter? = null

    override fun getEmptyText(): String =
        getString(R.string.empty_list)
    override fun getTitle(): CharSequence =
        SpacesApp.s(R.string.black_list)
    override fun getSubtitle(): CharSequence =
        ""
    override fun isTop(): Boolean =
        false
    override fun isNeedSideMenu(): Boolean =
        true

    /**
     * Returns the instance built in onCreate rather than a new one, so the list and the controller
     * share one adapter; it throws if called before onCreate.
     */
    override fun createAdapter(): BlackListFragment.BlackListAdapter {
        return mAdapter!!
    }

    override fun loadData() {
        mController!!.loadData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = BlackListAdapter()

        mController = BlackListController(
            mAdapter!! as BaseRecyclerAdapter<*, BlackListUserModel>,
            BlackListController.InitParam()
        )
        // The first page is requested at creation, before any view exists.
        mController!!.loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (mController != null) {
            mController!!.destroy()
        }
    }

    /**
     * Resets the adapter's first-load flag so the next load scrolls to the top. It builds default
     * params marked prepared and lets the controller reset through onRefresh before reloading with
     * those params.
     */
    override fun refreshData() {
        mAdapter!!.resetFirstLoad()

        val params = mController!!.createDefaultLoadParams()
        params.prepared = true

        mController!!.onRefresh()

        (mController!!.adapter as? JournalFragment.JournalAdapter)?.setFirstLoaded(true)
        mController!!.loadData(params)
    }

    inner class BlackListAdapter : BaseRecyclerAdapter<BlackListFragment.ViewHolder, BlackListUserModel>(BlackListUserModel::class.java, false) {

        /**
         * Starts true so loads scroll the list to the top until the first load that is not from
         * the database clears it.
         */
        private var firstLoaded = true

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): BlackListFragment.ViewHolder {
            val view = BlackListView(SpacesApp.context(this@BlackListFragment.context))
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            view.layoutParams = FrameLayout.LayoutParams(-1, -2)
            return ViewHolder(view)
        }

        override fun onImpBindViewHolder(holder: BlackListFragment.ViewHolder, position: Int) {
            holder.bind(get(position))
        }

        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)

            // Example: a database load (dbLoad true) and then a network load both scroll to
            // position 0, but only the network load clears the flag, so later pages keep the
            // scroll position.
            if (firstLoaded) {
                if (!dbLoad) {
                    firstLoaded = false
                }
                listView?.layoutManager?.scrollToPosition(0)
            }
        }

        /**
         * After the base handling, asks the controller for the next page through the fragment's
         * loadData.
         */
        override fun loadMoreClicked() {
            super.loadMoreClicked()
            this@BlackListFragment.loadData()
        }
    }

    inner class ViewHolder(private val view: BlackListView) : RecyclerView.ViewHolder(view), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * Set by bind; onClick unwraps it with !!, so a click needs a bound row.
         */
        private var item: BlackListUserModel? = null

        fun bind(item: BlackListUserModel) {
            this.item = item
            view.setModel(item)
        }

        override fun onClick(v: View) {
            // The single action, with act 1, shows a progress dialog and deletes the entry. When
            // the delete callback runs, it hides the dialog and then, on the UI thread, removes
            // the row and posts the unban with the user's name.
            val actions = ArrayList<ItemAction>()
            actions.add(
                ItemAction().setAct(1).setName(SpacesApp.s(R.string.delete_from_bl)).setIcon(R.drawable.ic_remove)
                    .setTextColor(R.color.grey_to_black).setRun {
                        Toolkit.showProgressDialog(R.string.loading, SpacesApp.context(this@BlackListFragment.context))
                        BlackListController.delete(item!!) {
                            Toolkit.hideProgressDialog()
                            SpacesApp.runUI {
                                mAdapter!!.remove(item!!)
                                Observation.getInstance().post(Observation.ACTION_USER_UNBAN, item!!.user!!.name)
                            }
                        }
                    })

            // The menu adapter is built from the same actions list, so the tapped index which
            // selects the matching action's run.
            val adapter = item!!.getMenuAdapter(SpacesApp.context(this@BlackListFragment.context), actions)
            AlertDialog.Builder(this@BlackListFragment.context!!, R.style.Theme_Spaces_Dialog)
                .setTitle(item!!.user!!.name)
                .setAdapter(adapter) { dialog, which ->
                    val runnable = actions[which].run
                    runnable?.run()
                }.show()
        }
    }

    companion object {

        @JvmStatic
        fun start(context: Context) {
            // Passes an empty Bundle, because the fragment reads no arguments.
            WrapActivity.start(context, Bundle(), BlackListFragment::class.java)
        }
    }

}
