/*
 * Shows the contact-sync screen as a recycler list with a begin row, info rows and contact rows,
 * filled by a SyncContactsController that loads into the inner SyncContactsAdapter. onCreate
 * builds the adapter before the controller and may request a contacts sync for the app account.
 * onResume opens the action dialog for a contact id passed in the arguments, and tapping a contact
 * row opens the same dialog. The adapter collects the ids of bound contacts and hands them to
 * SyncContactsController.updateSeen on destroy, and the shared active flag is set in onResume and
 * cleared in onPause.
 */
package com.mt.app.spaces.fragments

import android.app.Activity
import android.content.ContentResolver
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.controllers.SyncContactsController
import com.mt.app.spaces.interfaces.FragmentForWrap
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.sync_contacts.SyncContactModel
import com.mt.app.spaces.models.sync_contacts.SyncInfoModel
import com.mt.app.spaces.models.sync_contacts.SyncItem
import com.mt.app.spaces.notification.NotificationUtils
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.views.AvatarView

class SyncFragment : RecyclerFragment(), FragmentForWrap {
    private var mContactsController: SyncContactsController? = null
    private var mAdapter: SyncContactsAdapter? = null
    /**
     * Contact id taken from the "contact_id" argument, where 0 means none. onResume uses it once
     * and then resets it to 0, so returning to the screen does not reopen the dialog.
     */
    private var contactToShow = 0

    /**
     * Relies on onCreate having already set mAdapter; an earlier call would throw.
     */
    override fun createAdapter(): SyncContactsAdapter = mAdapter!!

    override fun getSubtitle(): CharSequence {
        return ""
    }

    override fun getTitle(): CharSequence {
        return SpacesApp.s(R.string.title_activity_sync)
    }

    override fun isNeedSideMenu(): Boolean {
        return true
    }

    override fun isTop(): Boolean {
        return true
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = SyncContactsAdapter()
        // The controller receives the adapter and starts loading at once, so the adapter has to
        // exist first.
        mContactsController = SyncContactsController(mAdapter!!).also { it.loadData() }
        // The sync request and the contact id are only read when a user exists, is synchronized
        // and has a confirmed phone; otherwise contactToShow stays 0.
        if (SpacesApp.instance.user != null && SpacesApp.instance.user!!.isSynchronized && SpacesApp.instance.user!!.isConfirmPhone) {
            // A sync is requested unless "no_sync" is true, so missing arguments count as wanting
            // a sync. This request carries a "notify" extra, unlike the one from the begin row's
            // button.
            if (arguments == null || !(requireArguments().getBoolean("no_sync", false))) {
                ContentResolver.requestSync(
                    AppAccountManager.getInstance().account,
                    ContactsContract.AUTHORITY,
                    Bundle().apply {
                        putBoolean("notify", true)
                    }
                )
            }
            if (arguments != null) {
                contactToShow = requireArguments().getInt("contact_id", 0)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Flushes the outerIds of every contact row bound while the screen lived.
        SyncContactsController.updateSeen(mAdapter!!.getSeenIds())
        val controller = mContactsController
        controller?.destroy()
    }

    override fun onPause() {
        super.onPause()
        active = false
    }

    private fun showDialogForContact(item: SyncContactModel) {
        val actions: List<ItemAction> = item.getItemActions(SpacesApp.context(activity))
        if (!actions.isEmpty()) {
            val msg: String? = item.friendMessage
            // The two-button dialog is used only when the friend message is non-empty, there are
            // exactly two actions, myStatus is 1 and friendStatus is 2. The first action becomes
            // the positive button and the second the negative one; every other case falls through
            // to a list of all actions.
            if (msg != null && "" != msg && actions.size == 2 && item.myStatus != null && item.myStatus!! == 1 && item.friendStatus != null && item.friendStatus!! == 2) {
                val positive: ItemAction = actions[0]
                val negative: ItemAction = actions[1]
                AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
                    .setMessage(msg)
                    .setPositiveButton(positive.name) { _, _ ->
                        positive.run!!.run()
                    }
                    .setNegativeButton(negative.name) { _, _ ->
                        negative.run!!.run()
                    }
                    .setTitle(SpacesApp.s(R.string.sync_title, item.name))
                    .show()
            } else {
                val adapter: ListAdapter? = item.getMenuAdapter(SpacesApp.context(activity), actions)
                AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
                    .setAdapter(adapter) { _, i ->
                        if (i >= 0 && i < actions.size) {
                            val action: ItemAction = actions[i]
                            val run: Runnable? = action.run
                            run?.run()
                        }
                    }
                    .setTitle(item.name)
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val mAct: Activity? = activity
        if (mAct is WrapActivity) {
            mAct.onFragmentResume(this)
        }
        // Clears notification 0 under the "sync" key whenever the screen is shown.
        NotificationUtils.cancel("sync", 0)
        active = true
        // For example, a contact_id of 42 looks up contact 42 and opens its dialog. The id is
        // reset to 0 even when the lookup returns null.
        if (contactToShow > 0) {
            val item: SyncContactModel? = SyncContactsController.getById(contactToShow)
            if (item != null) {
                showDialogForContact(item)
            }
            contactToShow = 0
        }
    }

    inner class SyncContactsAdapter : BaseRecyclerAdapter<ViewHolder, SyncItem>(SyncItem::class.java, false) {
        /**
         * Holds the outerIds of bound contacts; a set keeps a contact that is re-bound while
         * scrolling from being counted twice.
         */
        private val mSeenIds: HashSet<Int> = HashSet()
        /**
         * A SyncContactModel gets the contact type, a SyncInfoModel with isBeginInfo gets the
         * begin type, and any other item falls back to the info type.
         */
        override fun getImplItemViewType(position: Int): Int {
            val item = get(position)
            return when {
                item is SyncContactModel -> TYPE_CONTACT
                item is SyncInfoModel && item.isBeginInfo -> TYPE_BEGIN
                else -> TYPE_INFO
            }
        }

        fun getSeenIds(): Set<Int> {
            return mSeenIds
        }

        public override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            when (holder.type) {
                TYPE_CONTACT -> {
                    val item = get(position) as SyncContactModel
                    holder.contact = item
                    holder.name!!.setText(item.name)
                    holder.addr!!.text = item.innerAddress
                    holder.status!!.text = item.getStatusInfo()
                    holder.status!!.setTextColor(item.getStatusColor())
                    displayImage(item.avatar, holder.avatar!!)
                    mSeenIds.add(item.outerId)
                }
                TYPE_INFO -> {
                    val infoModel = get(position) as SyncInfoModel?
                    holder.text!!.text = infoModel!!.text
                }
                TYPE_BEGIN -> {
                    // A logged-in user without a confirmed phone gets a button leading to the
                    // phone-confirmation URL. With no user or a confirmed phone, the row offers
                    // synchronizing instead.
                    if (SpacesApp.instance.user != null && !SpacesApp.instance.user!!.isConfirmPhone) {
                        holder.text?.setText(R.string.need_phone_message)
                        holder.syncButton?.setText(R.string.confirm_phone)
                        holder.syncButton?.setOnClickListener { v -> MainActivity.redirectOnClick(v, InfoModel.getInstance().phoneUrl!!) }
                    } else {
                        holder.text?.setText(R.string.sync_begin_message)
                        holder.syncButton?.setText(R.string.synchronize)
                        // On click, the user is marked synchronized, the list is cleared and
                        // reloaded, and a sync is requested with empty extras.
                        holder.syncButton?.setOnClickListener {
                            if (SpacesApp.instance.user != null) {
                                SpacesApp.instance.user!!.isSynchronized = true
                            }
                            mContactsController?.adapter?.clear()
                            mContactsController?.loadData()
                            ContentResolver.requestSync(
                                AppAccountManager.getInstance().account,
                                ContactsContract.AUTHORITY,
                                Bundle()
                            )
                        }
                    }
                }
            }
        }

        public override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            var view: View? = null
            when (viewType) {
                // Any view type other than info or contact inflates the begin layout.
                TYPE_INFO -> view = LayoutInflater.from(activity).inflate(R.layout.sync_row_info, parent, false)
                TYPE_CONTACT -> view = LayoutInflater.from(activity).inflate(R.layout.sync_contact_row, parent, false)
                else -> view = LayoutInflater.from(activity).inflate(R.layout.sync_row_begin, parent, false)
            }
            return ViewHolder(view!!, viewType)
        }
    }

    companion object {
        private const val TYPE_CONTACT = 0
        private const val TYPE_INFO = 1
        private const val TYPE_BEGIN = 2
        var active = false
    }

    /**
     * Only the views belonging to its type are looked up and the rest stay null, so binding must
     * choose fields by the same type.
     */
    inner class ViewHolder(view: View, val type: Int) : RecyclerView.ViewHolder(view), View.OnClickListener {
        var contact: SyncContactModel? = null
        var syncButton: Button? = null
        var text: TextView? = null
        var avatar: AvatarView? = null
        var name: TextView? = null
        var addr: TextView? = null
        var status: TextView? = null

        init {
            when (type) {
                TYPE_CONTACT -> {
                    avatar = view.findViewById(R.id.avatar)
                    name = view.findViewById(R.id.name)
                    addr = view.findViewById(R.id.addr)
                    status = view.findViewById(R.id.status_info)
                    // Only contact rows are made clickable, with the holder itself as the
                    // listener.
                    view.isClickable = true
                    view.isFocusable = false
                    view.isFocusableInTouchMode = false
                    view.setOnClickListener(this)
                }
                TYPE_INFO -> text = view.findViewById(R.id.text)
                TYPE_BEGIN -> {
                    syncButton = view.findViewById(R.id.btnSync)
                    text = view.findViewById(R.id.text)
                }
            }
        }

        override fun onClick(v: View) {
            // contact is set during binding, so a click before the first bind does nothing.
            if (contact != null) {
                val item = contact
                // The dialog is opened through SpacesApp.runUI for the contact bound at the time
                // of the click.
                SpacesApp.runUI { showDialogForContact(item!!) }
            }
        }
    }
}
