/*
 * Lists the authors the user has blocked, using different row views for community and user
 * subscriptions. onCreate creates the adapter and a BlockedAuthorsController, starts the first
 * load, then stores the controller. The adapter maps CommLentaSubscriptionModel to view type 10
 * and UserLentaSubscriptionModel to 11. onImpCreateViewHolder and getImplItemViewType both throw
 * IOException for any other type. Clearing the adapter tells every LentaController that no authors
 * are blocked and makes each LentaAdapter update its blocked state. Rows are clickable, but the
 * click handler does nothing.
 */
package com.mt.app.spaces.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.lenta.fragments.LentaFragment
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.controllers.BlockedAuthorsController
import com.mt.app.spaces.controllers.LentaController
import com.mt.app.spaces.models.lenta.subscription.CommLentaSubscriptionModel
import com.mt.app.spaces.models.lenta.subscription.LentaSubscriptionModel
import com.mt.app.spaces.models.lenta.subscription.UserLentaSubscriptionModel
import com.mt.app.spaces.views.lenta.subscription.CommLentaSubscriptionView
import com.mt.app.spaces.views.lenta.subscription.UserLentaSubscriptionView
import java.io.IOException

class BlockedAuthorsFragment : RecyclerFragment() {

    private var mAdapter: BlockedAuthorsAdapter? = null
    private var mController: BlockedAuthorsController? = null

    override fun getEmptyText(): String =
        getString(R.string.empty_list)

    /**
     * Returns the adapter made in onCreate, so it throws if called earlier.
     */
    override fun createAdapter(): BlockedAuthorsAdapter {
        return mAdapter!!
    }

    /**
     * The null check makes this a no-op until onCreate has stored the controller.
     */
    override fun loadData() {
        if (mController != null) {
            mController!!.loadData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = BlockedAuthorsAdapter()
        // The controller fills this adapter, and the first page is requested immediately.
        val controller = BlockedAuthorsController(mAdapter!! as BaseRecyclerAdapter<*, LentaSubscriptionModel>, BlockedAuthorsController.InitParam())
        controller.loadData()
        mController = controller
    }

    inner class BlockedAuthorsAdapter : BaseRecyclerAdapter<BlockedAuthorsFragment.ViewHolder, LentaSubscriptionModel>(LentaSubscriptionModel::class.java, false) {

        /**
         * Starts false and becomes true after the first newDataLoaded of any kind; isFirstLoaded
         * reports it to the base adapter.
         */
        private var firstLoaded = false

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): BlockedAuthorsFragment.ViewHolder {
            val view: View
            // These type numbers must match those returned by getImplItemViewType.
            when (viewType) {
                10 -> view = CommLentaSubscriptionView(parent.context)
                11 -> view = UserLentaSubscriptionView(parent.context)
                else -> throw IOException("Bad blocked author view type")
            }
            return BlockedAuthorsFragment.ViewHolder(view)
        }

        override fun onImpBindViewHolder(holder: BlockedAuthorsFragment.ViewHolder, position: Int) {
            // The holder keeps the model. The casts below are consistent because the view type was
            // chosen from the same model class.
            holder.author = get(position)
            if (holder.author is CommLentaSubscriptionModel) {
                (holder.view as CommLentaSubscriptionView).setModel(holder.author as CommLentaSubscriptionModel)
            } else if (holder.author is UserLentaSubscriptionModel) {
                (holder.view as UserLentaSubscriptionView).setModel(holder.author as UserLentaSubscriptionModel)
            }
        }

        override fun getImplItemViewType(position: Int): Int {
            val item = get(position)
            if (item is CommLentaSubscriptionModel) {
                return 10
            } else if (item is UserLentaSubscriptionModel) {
                return 11
            } else {
                throw IOException("Bad blocked author view type")
            }
        }

        override fun loadMoreClicked() {
            super.loadMoreClicked()
            this@BlockedAuthorsFragment.loadData()
        }

        override fun isFirstLoaded(): Boolean {
            return firstLoaded
        }

        /**
         * An emptied list means no authors remain blocked. Every LentaController's
         * haveBlockedAuthors flag is therefore reset, and each LentaAdapter updates its rows.
         */
        override fun onClear() {
            LentaController.applyToAllControllers { controller ->
                controller.haveBlockedAuthors = false
                val adapter = controller.adapter
                if (adapter is LentaFragment.LentaAdapter) {
                    adapter.updateAuthorsBlocked()
                }
            }
        }

        /**
         * Removing an item triggers nothing extra here.
         */
        override fun onItemRemove() {

        }

        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            firstLoaded = true

            // Stops the swipe-refresh spinner after each load; the reference can yield null, which
            // the safe call skips.
            val layout = mSwipeRefreshLayout.get()
            layout?.isRefreshing = false
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Always the same object as itemView, assigned in init.
         */
        var view: View
        var author: LentaSubscriptionModel? = null

        override fun onClick(v: View) {
        }

        init {
            // With focus disabled, the first tap goes straight to the click listener instead of
            // focusing the row.
            itemView.isClickable = true
            itemView.isFocusable = false
            itemView.isFocusableInTouchMode = false
            itemView.setOnClickListener(this)
            view = itemView
        }
    }

}
