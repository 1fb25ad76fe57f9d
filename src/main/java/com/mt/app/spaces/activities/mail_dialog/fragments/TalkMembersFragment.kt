/*
 * Lists the members of a talk conversation in a recycler view. onCreate reads the "contact"
 * argument, builds the adapter and a TalkMembersController that fills it, and starts loading at
 * once. onDestroy shuts the controller down. Pull-to-refresh resets the adapter's first-load flag
 * and reloads with prepared default parameters. Member views report adds and deletes back to the
 * adapter, which applies them on the UI thread, and tapping a row follows the member's url.
 */
package com.mt.app.spaces.activities.mail_dialog.fragments

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.controllers.TalkMembersController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.TalkMemberModel
import com.mt.app.spaces.views.mail.TalkMemberView

class TalkMembersFragment : RecyclerFragment() {
    private lateinit var talkModel: ContactModel
    /**
     * Контроллер логики участников
     */
    private lateinit var mController: TalkMembersController
    private lateinit var mAdapter: MembersAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Retained, so the controller and the loaded list survive configuration changes instead of
        // being rebuilt.
        setRetainInstance(true)

        // Required argument; the !! throws when it is missing. Its outerId identifies the talk to
        // the controller and is stamped on every bound member.
        talkModel = requireArguments().getParcelable("contact")!!

        // With a null context, the view holders take their context from the parent view group.
        mAdapter = MembersAdapter(null)
        mController = TalkMembersController(
            mAdapter,
            TalkMembersController.InitParam(talkModel.outerId)
        ).also { controller -> controller.loadData() }
    }

    override fun onDestroy() {
        super.onDestroy()

        mController.destroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun loadData() = mController.loadData()

    /**
     * Order: reset the first-load flag, build default params marked prepared, let the controller
     * refresh, mark the adapter as loaded, then load with those params.
     */
    override fun refreshData() {
        mAdapter.resetFirstLoad()
        mController.createDefaultLoadParams().let { params ->
            params.prepared = true

            mController.onRefresh()

            mAdapter.setFirstLoaded(true)
            mController.loadData(params)
        }
    }

    override fun createAdapter(): MembersAdapter = mAdapter

    inner class MembersAdapter(private val mContext: Context?) :
        BaseRecyclerAdapter<ViewHolder, TalkMemberModel>(
            TalkMemberModel::class.java, false
        ), TalkMemberView.StateListener {
        private var firstLoaded: Boolean = false

        override fun onImpCreateViewHolder(paramViewGroup: ViewGroup, viewType: Int): ViewHolder {
            val view = TalkMemberView(mContext ?: paramViewGroup.context)
            view.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
            )
            view.setStateListener(this)

            return ViewHolder(view)
        }

        /**
         * Every row uses the same view type.
         */
        override fun getImplItemViewType(position: Int): Int = 10

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            // contactId is set to the talk's outerId on every bind, before the view receives the
            // model.
            holder.member = get(position)
            holder.member!!.contactId = talkModel.outerId

            holder.view.setModel(holder.member!!)
        }

        override fun onItemRemove() {}

        override fun isFirstLoaded(): Boolean = firstLoaded

        fun setFirstLoaded(firstLoaded: Boolean) {
            this.firstLoaded = firstLoaded
        }

        override fun noEmptyView(): Boolean = true

        /**
         * After any load, marks the adapter as loaded and stops the swipe-refresh spinner if it is
         * still showing and its weak reference still holds.
         */
        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)

            firstLoaded = true

            mSwipeRefreshLayout.get()?.let { listener ->
                if (listener.isRefreshing) listener.isRefreshing = false
            }
        }

        override fun loadMoreClicked() {
            super.loadMoreClicked()

            this@TalkMembersFragment.loadData()
        }

        /**
         * Both callbacks post the list change through SpacesApp.runUI so that the adapter is
         * modified on the UI thread.
         */
        override fun onMemberAdd(model: TalkMemberModel) {
            SpacesApp.runUI { add(model) }
        }

        override fun onMemberDelete(model: TalkMemberModel) {
            SpacesApp.runUI { remove(model) }
        }

        /**
         * Full deletion of a member leaves the list unchanged.
         */
        override fun onMemberFullDelete(model: TalkMemberModel) {}

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        var member: TalkMemberModel? = null
        var view: TalkMemberView = itemView as TalkMemberView

        init {
            view.isClickable = false
            view.isFocusable = false
            view.isFocusableInTouchMode = false

            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // Only members with a non-empty url navigate; member!! requires that the holder has
            // been bound.
            if (!TextUtils.isEmpty(member!!.url)) {
                MainActivity.redirectOnClick(v, member!!.url!!)
            }
        }

    }
}
