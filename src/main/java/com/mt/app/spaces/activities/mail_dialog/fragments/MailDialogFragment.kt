/*
 * Shows one mail conversation as a list of messages anchored to the bottom. onCreate reads the
 * contact, list and scp from the arguments or the saved bundle. It builds a MessagesAdapter with a
 * page limit of 30 and hands it to a MessagesController, which fills it with messages and reports
 * contact changes back. Observation events for new messages, bans, typing and music playback
 * arrive through onAction and update the toolbar, the contact or the audio player. The inner
 * adapter handles first-show scrolling and loading older pages, and each ViewHolder sends taps to
 * onListItemClick, which runs a message action against the API.
 */
package com.mt.app.spaces.activities.mail_dialog.fragments

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.OnlineStatusDetector
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.controllers.MessagesController
import com.mt.app.spaces.controllers.RecyclerController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.notification.NotificationUtils
import com.mt.app.spaces.views.decorators.SpacesItemDecoration
import com.mt.app.spaces.views.mail.MessageView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

class MailDialogFragment : RecyclerFragment(), Observation.OnActionListener, RecyclerController.Observer,
    MessagesController.OnContactUpdatedListener {
    /**
     * Read from the arguments and copied into the first LoadParam in onCreate; nothing else reads
     * it.
     */
    private var scp = 0
    var list = 0

    /**
     * Dereferenced with !! throughout, so the arguments must carry a "data" ContactModel before
     * onCreate continues past them.
     */
    @Volatile
    var data: ContactModel? = null
    private var mMessagesController: MessagesController? = null
    internal var mAdapter: MessagesAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFromBottom(true)
        Observation.instance.addListener(this, Observation.ACTION_NEW_MESSAGE)
        Observation.instance.addListener(this, Observation.ACTION_NEW_SELF_MESSAGE)
        Observation.instance.addListener(this, Observation.ACTION_USER_BAN)
        Observation.instance.addListener(this, Observation.ACTION_USER_UNBAN)
        Observation.instance.addListener(this, Observation.ACTION_TYPING)
        Observation.instance.addListener(this, Observation.ACTION_PLAY_MUSIC)
        var args = arguments
        // onSaveInstanceState stores the original arguments under "extra_bundle", so a restore
        // reads the same "data", "list" and "scp" keys.
        if (savedInstanceState != null) args = savedInstanceState.getBundle("extra_bundle")
        if (args != null) {
            data = args.getParcelable<ContactModel>("data")
            list = args.getInt("list", 0)
            scp = args.getInt("scp", 0)
        }
        mAdapter = MessagesAdapter(30)
        mAdapter!!.setNewCnt(data!!.newCnt)
        // The first load takes at least 30 messages but widens to cover every unread one: newCnt
        // 45 gives limit 45 at offset 0, newCnt 0 gives 30.
        val param = MessagesController.LoadParam(max(30, data!!.newCnt), 0)
        param.commonLimit = 30
        // prepared is set only when unread messages exist; refreshData sets it unconditionally.
        if (data!!.newCnt > 0) {
            param.prepared = true
        }
        param.scp = scp
        // The controller writes loaded messages into mAdapter, which createAdapter later returns
        // to the base fragment, so both share one adapter instance.
        mMessagesController = MessagesController(mAdapter!!, MessagesController.InitParam(data!!, list))
        mMessagesController!!.loadData(param)
        mMessagesController!!.addObserver(this)
        mMessagesController!!.setOnContactUpdatedListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters this fragment from all six Observation actions added in onCreate; after that
        // the controller's views are torn down before the controller itself.
        Observation.instance.removeListener(this)
        if (mMessagesController != null) {
            mMessagesController!!.destroyViews()
            mMessagesController!!.destroy()
        }
    }

    /**
     * Ignores the status array it receives and redraws the subtitle from data. A typing indicator
     * takes priority over online and last-seen info, and talks never get an online subtitle.
     */
    private val mOnlineListener: (SparseArray<OnlineStatusDetector.OnlineLT>) -> Unit = {
        val root = activity as MailDialogActivity?
        if (root != null && !data!!.isTalk()) {
            if (root.getToolbarUpdater()!!.isTyping) root.getToolbarUpdater()!!
                .updateSubtitleWriting(root.getToolbarUpdater()!!.typingName) else root.getToolbarUpdater()!!
                .updateSubtitle(data!!.isOnline, data!!.getLastTime(), data!!.gender)
        }
    }

    fun onSentMessage(newMessage: MessageModel) {
        mMessagesController!!.sendMessage(newMessage)
    }

    override fun onResume() {
        super.onResume()
        // The companion flag is true only between onResume and onPause of any instance.
        active = true
        if (!data!!.isExternal) {
            OnlineStatusDetector.addListener(mOnlineListener)
            setOnlineIds()
        }
        // Clears the notification with id 1 and no tag, then marks this contact as read.
        NotificationUtils.cancel(null, 1)
        MessagesController.onReadContact(0.toByte(), data!!.getOuterId(), true)
    }

    override fun onPause() {
        super.onPause()
        active = false
        // Mirrors onResume: the online listener is registered and removed only for non-external
        // contacts.
        if (!data!!.isExternal) OnlineStatusDetector.removeListener(mOnlineListener)
    }

    private fun setOnlineIds() {
        OnlineStatusDetector.addContact(data!!)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the arguments as they were given, so changes made to data since creation, such as
        // the ban state, are not part of the saved state.
        outState.putBundle("extra_bundle", arguments)
    }

    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            Observation.ACTION_NEW_MESSAGE -> {
                val newMessage = args[0] as MessageModel
                // Reacts only to messages for this contact that the adapter does not already hold,
                // so duplicate events are dropped.
                if (newMessage.contact!!.outerId == data!!.outerId && !mAdapter!!.hasId(newMessage.outerId)) {
                    // While the contact's inCnt is 0, the first incoming message reveals the
                    // attach button; the view change is posted to the UI thread.
                    if (data!!.inCnt == 0) run {
                        SpacesApp.runUI {
                            (activity as MailDialogActivity?)?.textarea
                                ?.attachButton?.setVisibility(View.VISIBLE)
                        }
                    }
                    // The sound and the read mark happen only while the fragment is resumed; a
                    // paused dialog just forwards message 1 to the toolbar handler below.
                    if (isResumed) {
                        val root = activity as MailDialogActivity?
                        if (root != null && root.getToolbarUpdater() != null && root.getToolbarUpdater()!!
                                .getHandler() != null
                        ) root.getToolbarUpdater()!!.getHandler()!!
                            .post(Runnable { NotificationUtils.playNotification() })
                        MessagesController.onReadContact(0.toByte(), data!!.getOuterId(), true)
                    }
                    // Every accepted message sends message 1 to the toolbar updater's handler,
                    // whether or not the fragment is resumed.
                    val root = activity as MailDialogActivity?
                    if (root != null && root.getToolbarUpdater() != null && root.getToolbarUpdater()!!
                            .getHandler() != null
                    ) root.getToolbarUpdater()!!.getHandler()!!
                        .sendEmptyMessage(1)
                }
            }

            Observation.ACTION_NEW_SELF_MESSAGE -> {
                val newMessage = args[0] as MessageModel
                if (newMessage.contact!!.outerId == data!!.outerId && !mAdapter!!.hasId(newMessage.outerId)) {
                    val root = activity as MailDialogActivity?
                    if (root != null && root.getToolbarUpdater() != null && root.getToolbarUpdater()!!
                            .getHandler() != null
                    ) root.getToolbarUpdater()!!.getHandler()!!
                        .sendEmptyMessage(1)
                }
            }

            Observation.ACTION_USER_BAN -> {
                // The ban text differs for talks and direct dialogs; cweCode 1 marks the contact
                // as restricted before the activity redraws it.
                if (data!!.isTalk()) data!!.setCweMessage(SpacesApp.s(R.string.this_user_was_banned_in_talk)) else data!!.setCweMessage(SpacesApp.s(R.string.this_user_was_banned))
                data!!.cweCode = 1.toByte()
                val r = activity as MailDialogActivity?
                if (r != null) r.updateContact(data)
            }

            Observation.ACTION_USER_UNBAN -> {
                // The contact's ban fields are cleared for every unban event, but the activity is
                // refreshed only when args[0] equals this contact's name.
                data!!.setCweMessage(null)
                data!!.cweCode = (-1).toByte()
                if (data!!.getName() == args[0]) {
                    val root = activity as MailDialogActivity?
                    if (root != null) root.updateContact(data)
                }
            }

            // Typing is reported only while resumed and for a contact with a real outer id (not
            // -1); failures are swallowed.
            Observation.ACTION_TYPING -> if (isResumed && data!!.outerId != -1) {
                val params = ApiParams()
                params.put("CK", SpacesApp.instance.ck)
                params.put("Contact", data!!.getOuterId())
                ApiQuery.post(ApiQuery.getAction("api/mail"), "typing", params)
                    .onFailure { _: Int, _: JSONObject? -> }
                    .execute()
            }

            Observation.ACTION_PLAY_MUSIC -> {
                val track = args[0] as MusicTrackModel
                // The player playlist is rebuilt from the messages currently loaded before the
                // tapped track is toggled.
                AudioCenter.instance.setPlayerPlaylist(mMessagesController!!.playlistFromMessageList)
                AudioCenter.instance.toggle(track)
            }
        }
    }

    override fun onContactUpdated(contact: ContactModel) {
        // Refreshes the activity from the fragment's own data rather than from the contact
        // argument.
        var r = activity as MailDialogActivity?
        if (r != null) r.updateContact(data)
    }

    override fun createAdapter(): MessagesAdapter {
        return mAdapter!!
    }

    override fun loadData() {
        mMessagesController!!.loadData()
    }

    override fun refreshData() {
        // Resets the adapter's first-load state before reloading, so the refreshed result is
        // treated like a fresh first page.
        mAdapter!!.resetFirstLoad()
        val loadParam = mMessagesController!!.createDefaultLoadParams()
        loadParam.prepared = true
        // onRefresh runs before loadData so the controller can prepare for the refresh before the
        // new request starts.
        mMessagesController!!.onRefresh()
        mMessagesController!!.loadData(loadParam)
    }

    override fun onClear() {
        mMessagesController!!.reload()
    }

    fun onListItemClick(item: MessageModel?) {
        // The item must be non-null; its available actions depend on the list value this dialog
        // was opened with.
        val actions = item!!.getItemActions(list, requireContext())
        val adapter = item.getMenuAdapter(requireView().context, actions)
        val builder = AlertDialog.Builder(requireView().context, R.style.Theme_Spaces_Dialog)
            .setTitle(R.string.message)
            .setAdapter(adapter) { dialog: DialogInterface?, which: Int ->
                val action = actions[which]
                // A local run callback fires first; the network part follows only when the action
                // has a non-empty get address.
                if (action!!.run != null) action.run!!.run()
                if (action.get != null && action.get!!.length > 0) {
                    val params = action.post
                    // The message id is added under the name from getNameForMultiCheck, and the
                    // row is redrawn as sending while the request is in flight.
                    params.put(item.getNameForMultiCheck(), item.outerId)
                    item.isSending = true
                    mAdapter!!.updateItemAt(mAdapter!!.indexOf(item as SortedModel), item as SortedModel)
                    val ms = params.get("method")
                    val m = ms?.value
                    // The API method name comes from the "method" entry of the action's own post
                    // parameters.
                    if (m != null) ApiQuery.post(action.get!!, m, params)
                        .onSuccess { _: Int, _: JSONObject? ->
                            action.onSuccess()
                            val v = listView
                            // Removal after success is posted to the list view so the adapter
                            // changes on the UI thread.
                            v?.post {
                                if (action.isRemove) mAdapter!!.remove(item as SortedModel)
                            }
                        }
                        .onFailure { _: Int, jsonObject: JSONObject? ->
                            if (jsonObject != null) {
                                // Error code 2007 removes the message just like a successful
                                // delete; any other error shows a toast and clears the sending
                                // state.
                                if (jsonObject.getInt("code") == 2007) mAdapter!!.remove(item as SortedModel) else {
                                    SpacesApp.instance.showToast(
                                        ApiQuery.getCodeString(jsonObject),
                                        0
                                    )
                                    item.isSending = false
                                    mAdapter!!.updateItemAt(mAdapter!!.indexOf(item as SortedModel), item as SortedModel)
                                }
                            }
                        }
                        .execute()
                }
            }
        builder.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val v = recyclerListView
        // A decoration is added only when none exists, so a recreated view does not stack extra 5
        // dp spacing.
        if (v != null && v.getItemDecorationCount() == 0) {
            val recyclerListView = recyclerListView
            recyclerListView?.addItemDecoration(SpacesItemDecoration(Toolkit.dpToPx(5), 1))
        }
    }

    override fun onDataChanged(countChange: Boolean, noMoreData: Boolean) {}
    /**
     * mLimit is the page size: a list smaller than it after an insert means there is nothing more
     * to load.
     */
    inner class MessagesAdapter(private var mLimit: Int) :
        BaseRecyclerAdapter<ViewHolder, MessageModel>(
            MessageModel::class.java, true
        ) {
        private var mNewCnt = 0
        private var firstShow = true
        override fun loadMoreClicked() {
            super.loadMoreClicked()
            loadData()
        }

        /**
         * Loads the page before the earliest loaded message by moving reverseOffset back. With a
         * default limit of 30, reverseOffset 70 gives offset 40 and limit 30. reverseOffset 10
         * gives offset 0 and limit 10, then reverseOffset becomes 0.
         */
        override fun loadMoreToBeginClicked() {
            super.loadMoreToBeginClicked()
            if (mMessagesController != null) {
                val loadParam = mMessagesController!!.createDefaultLoadParams()
                loadParam.reverse = true
                loadParam.offset = max(mMessagesController!!.reverseOffset - loadParam.limit, 0)
                loadParam.limit = min(loadParam.limit, mMessagesController!!.reverseOffset)
                mMessagesController!!.reverseOffset = loadParam.offset
                mMessagesController!!.loadData(loadParam)
            }
        }

        /**
         * Each row starts as a horizontal LinearLayout holding only a MessageView; binding may
         * insert an avatar and a triangle in front of it.
         */
        public override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LinearLayout(context)
            view.orientation = LinearLayout.HORIZONTAL
            val messageView =
                MessageView(requireContext())
            view.addView(messageView)
            return ViewHolder(view)
        }

        public override fun onItemAdd() {
            super.onItemAdd()
            // Fewer than mLimit items (30 here) means the first page was short, so loading more is
            // switched off.
            if (size() < mLimit) {
                setNoMoreData(true)
            }
            // Only when the user is already at the last element does a new message scroll the list
            // to the bottom.
            if (onLastElement(listView)) {
                if (listLayoutManager != null) listLayoutManager!!.scrollToPosition(listLayoutManager!!.itemCount - 1)
            }
        }

        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            val srl =
                mSwipeRefreshLayout
                    .get() as SwipyRefreshLayout?
            if (srl != null && srl.isRefreshing) srl.isRefreshing = false
            // The first-show scroll is applied in order of precedence. A positive scpPosition
            // jumps to that message. With no unread messages the list goes to the bottom, and when
            // every item is unread it also goes to the bottom. Otherwise, with itemCount 50 and
            // newCnt 5, position 44 sits at the top, followed by the five new messages.
            if (firstShow && listLayoutManager != null) {
                if ((if (mMessagesController != null) mMessagesController!!.scpPosition else 0) > 0) listLayoutManager!!.scrollToPosition(
                    getAdapterPosition(mMessagesController!!.scpPosition)
                ) else if (mNewCnt == 0) listLayoutManager!!.scrollToPosition(listLayoutManager!!.itemCount - 1) else if (listLayoutManager!!.itemCount <= mNewCnt) listLayoutManager!!.scrollToPosition(
                    listLayoutManager!!.itemCount - 1
                ) else listLayoutManager!!.scrollToPositionWithOffset(
                    listLayoutManager!!.itemCount - mNewCnt - 1,
                    0
                )
                changePositionProcessing(listView)
                // Loads from the database keep firstShow true, so the next network load repeats
                // the positioning.
                if (!dbLoad) firstShow = false
            }
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            val item = get(position)
            val c = context ?: return
            holder.message = item
            // A row with more than one child still holds the avatar and triangle at indexes 0 and
            // 1 from an earlier bind; removing index 0 twice leaves the MessageView at index 0.
            if (holder.view!!.childCount > 1) {
                holder.view!!.removeViewAt(0)
                holder.view!!.removeViewAt(0)
            }
            val messageView = holder.view!!.getChildAt(0) as MessageView
            messageView.setModel(item)
            messageView.setRootMargin(20)
            messageView.setClickable(item.isSystem)
            if (c is MailDialogActivity) messageView.setTalkerClickListener(c.textarea)

            val model = item.avatarModel
            // The avatar and speech triangle are added only for received messages that have an
            // avatar model.
            if (model != null && item.isReceived) {
                val paramsA = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                paramsA.topMargin = Toolkit.dpToPx(2)
                val v = model.display(requireContext())
                // Tapping the avatar opens the talker's site page only when the message has a
                // talker with a non-empty name.
                v.setOnClickListener { v1: View ->
                    if (item.mTalker != null && !TextUtils.isEmpty(
                            item.mTalker!!.name
                        )
                    ) MainActivity.redirectOnClick(
                        v1, item.mTalker!!.siteUrl!!
                    )
                }
                v.contentDescription = SpacesApp.s(R.string.avatar_of, item.author!!.name!!)
                holder.view!!.addView(v, 0, paramsA)
                val img = AppCompatImageView(requireContext())
                // The triangle drawable is flipped 180 degrees and tinted with the message
                // background color.
                img.rotation = 180f
                img.setImageDrawable(SpacesApp.d(R.drawable.message_triangle))
                img.setColorFilter(SpacesApp.c(R.color.message_background), PorterDuff.Mode.SRC_ATOP)
                val paramsI = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                paramsI.topMargin = Toolkit.dpToPx(8)
                paramsI.leftMargin = Toolkit.dpToPx(2)
                img.layoutParams = paramsI
                holder.view!!.addView(img, 1)
            }

            // Picture and video attachments get the controller's shared list compilers; the
            // branches go by getType() values 7 and 25, which the code casts to those two models.
            for (a in item.attachments!!) {
                if (a.getType() == 7) {
                    val pa =
                        a as AttachModel.PictureAttachModel
                    pa.setListCompiler(mMessagesController!!.pictureListCompiler)
                }
                if (a.getType() == 25) {
                    val va = a as AttachModel.VideoAttachModel
                    va.setListCompiler(mMessagesController!!.videoListCompiler)
                }
            }
        }

        /**
         * Set once from the contact's newCnt in onCreate; it drives the first-show scroll offset.
         */
        fun setNewCnt(newCnt: Int) {
            mNewCnt = newCnt
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var message: MessageModel? = null
        var view: LinearLayout? = null

        init {
            // view stays null unless the row is a LinearLayout, which onImpCreateViewHolder always
            // creates.
            if (itemView is LinearLayout) {
                itemView.setFocusable(false)
                itemView.setFocusableInTouchMode(false)
                itemView.setBackgroundResource(R.drawable.list_item_bg)
                itemView.setOnClickListener(this)
                view = itemView
            }
        }

        override fun onClick(v: View) {
            // Opens the action menu for whatever message was last bound to this row.
            onListItemClick(message)
        }
    }

    companion object {
        var active: Boolean = false
    }
}
