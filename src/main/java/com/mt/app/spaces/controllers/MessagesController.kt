/*
 * Loads and keeps in step the message list of one contact conversation, shown through a recycler
 * adapter, reading pages from the Room message table and from the mail API. Each instance adds a
 * weak reference to itself to a shared registry when built and removes it in destroy. The static
 * functions send an API request, change the database on the shared DB handler, then walk that
 * registry and push the change to every live controller whose contact or list matches, posting
 * adapter edits to the UI handler. Instance loads go either to loadFromDB for cached pages or to
 * loadFromNetwork, which also refreshes the contact; refreshItems re-fetches known ids and drops
 * the ones the server no longer returns. Each registry walk also prunes references whose
 * controller has been collected.
 */
package com.mt.app.spaces.controllers

import android.content.Intent
import android.os.Parcelable
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.IconCountManager
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.interfaces.ListCompiler
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.ShareModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.notification.NotificationUtils
import com.mt.app.spaces.room.ContactEntity
import com.mt.app.spaces.room.MessageEntity
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * InitParam fixes the contact and list number for the controller's whole life. Kotlin runs the
 * init block before the two compiler properties below are assigned, so anything reached from
 * init(ip) must not use them.
 */
class MessagesController(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>,
                         ip: MessagesController.InitParam) : RecyclerController<MessagesController.InitParam, MessagesController.LoadParam>(adapter) {
    /**
     * Held weakly so the controller does not keep the listener alive; loadFromNetwork dereferences
     * it with !!, so it must be set before a network load succeeds.
     */
    var mOnContactUpdatedListener: WeakReference<OnContactUpdatedListener>? = null
    /**
     * Filled by the onFailure callback so that loadFromNetwork can throw it after execute returns;
     * cleared at the start of every network load.
     */
    private var mNetworkException: LoadException? = null
    /**
     * Set from the server's "offset" when a load carries scp > 0, and added to the adapter size
     * for forward paging. Example: 30 items shown and reverseOffset 40 give the next page offset
     * 70.
     */
    var reverseOffset: Int = 0
    /**
     * Index, within the last fetched page, of the message whose outerId equals the load's scp
     * value.
     */
    var scpPosition: Int = 0

    init {
        // Registration must come first so static broadcasts reach this controller from the start.
        sInstances.add(WeakReference(this))
        init(ip)
    }

    val pictureListCompiler = PictureListCompiler()
    val videoListCompiler = VideoListCompiler()

    override fun prepareParams(loadParam: LoadParam) {
        // Prepared loads and reverse loads keep the offset they were given; only plain forward
        // loads get it recomputed from what is already shown.
        if (!loadParam.prepared && !loadParam.reverse) {
            loadParam.offset = adapter.size() + reverseOffset
        }
    }

    private fun cleanGarbage() {
        // Callers run on the DB handler, so the adapter clear is moved to the UI handler.
        mUiHandler.post { adapter.clear() }
    }

    private fun cleanTalk() {
        mUiHandler.post { adapter.clear() }
    }

    /**
     * Asks the server for the current state of the given models by id and returns the rebuilt
     * messages; ids the server leaves out are deleted from the cache and from the adapter.
     */
    override fun refreshItems(loadParam: LoadParam, models: Set<SortedModel>): List<MessageModel> {
        val items: MutableList<MessageModel> = ArrayList()
        val params = ApiParams()
        params.put("List", initParam!!.list)
        params.put("Contact", initParam!!.contact.outerId)

        val ids: MutableList<Int> = ArrayList()
        for (model in models) {
            ids.add(model.outerId)
        }
        params.put("MeSsages", ids)

        val remove = LinkedList<Int>()

        // The query is forced synchronous because items and remove are read right after execute
        // returns and must already hold the callback's results.
        ApiQuery.post(ApiQuery.getAction("api/mail"), "getMessagesByIds", params).forceSync()
                .onSuccess { _, response ->
                    val messages = response.getJSONArray("messages")
                    val count = messages.length()
                    for (i in 0 until count) {
                        // Each message is parsed in its own try, so one bad JSON entry is logged
                        // and skipped without dropping the rest of the page.
                        try {
                            val message = MessageModel(messages.getJSONObject(i))
                            message.contact = initParam!!.contact
                            // Received messages are authored by the conversation contact, all
                            // others by the signed-in user.
                            message.author = if (message.isReceived) initParam!!.contact else SpacesApp.instance.user!!.contact
                            // The returned text is discarded; the call is made for its effect on
                            // the model before the model reaches the adapter.
                            message.getPreparedText(null)
                            // List 1 marks each fetched message as favorite and list 4 marks it as
                            // garbage; other lists leave both flags alone.
                            when (initParam!!.list) {
                                1 -> message.isFavorite = true
                                4 -> message.isInGarbage = true
                            }

                            if (initParam!!.contact.lastReceivedMessageId == message.outerId) {
                                initParam!!.contact.lastReceivedMessage = message
                            }

                            items += message
                            // Removes by value, not by index, so after the loop ids holds only
                            // what the server did not return. Example: asking for [5, 7, 9] and
                            // getting back 5 and 9 leaves [7].
                            ids.remove((message).outerId)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                    // On failure this never runs, so remove stays empty and nothing is deleted.
                    remove.addAll(ids)
                }.execute()


        if (!remove.isEmpty()) {
            // Deletion touches the database, so it is queued on the DB handler rather than done on
            // the calling thread.
            mDbHandler.post { removeItemsFromCache(remove) }
        }
        return items
    }

    private fun addNewMessage(message: MessageModel) {
        // The message is added to the adapter first; merging the contact's attributes is queued
        // separately on the UI handler.
        SpacesApp.runUI { addItem(message) }
        mUiHandler.post {
            message.contact?.let {
                initParam!!.contact.mergeAttributesFrom(it)
            }
        }
    }

    /**
     * Only MessageModel entries are saved; other SortedModel types in the collection are skipped.
     */
    override fun saveItemsToDB(items: Collection<SortedModel>) {
        val messages: MutableList<MessageModel> = ArrayList()
        for (model in items) {
            if (model is MessageModel) {
                messages.add(model)
            }
        }
        MessageModel.saveMany(messages)
    }

    override fun loadFromDB(loadParam: LoadParam): List<MessageModel> {
        val models: MutableList<MessageModel> = ArrayList()
        // Cache is skipped for loads with scp > 0 and when no account is signed in; both cases
        // return an empty list.
        if (loadParam.scp <= 0 && AppAccountManager.instance.isAuth) {
            val messageDao = SpacesApp.base().messageDao()
            // Only lists 0, 1 and 4 have a DAO query; any other list number yields null and so an
            // empty result.
            val entities: List<MessageEntity>? = when (initParam!!.list) {
                0 -> messageDao.getMessages(initParam!!.contact.outerId.toLong(),
                        SpacesApp.instance.user!!.mailTableNumber, loadParam.offset, loadParam.limit)
                1 -> messageDao.getFavouriteMessages(initParam!!.contact.outerId.toLong(),
                        SpacesApp.instance.user!!.mailTableNumber, loadParam.offset, loadParam.limit)
                4 -> messageDao.getGarbageMessages(initParam!!.contact.outerId.toLong(),
                        SpacesApp.instance.user!!.mailTableNumber, loadParam.offset, loadParam.limit)
                else -> null
            }
            if (entities != null) {
                for (entity in entities) {
                    models.add(MessageModel.fromEntity(entity))
                }
                for (model in models) {
                    model.contact = initParam!!.contact
                    model.author = if (model.isReceived) initParam!!.contact else SpacesApp.instance.user!!.contact
                    model.getPreparedText(null)
                }
                // A new contact has nothing more on the server, so paging is stopped once the
                // cached rows are shown.
                if (initParam!!.contact.isNew()) {
                    postSetNoMoreData(true)
                }
            }
        }
        return models
    }

    /**
     * Throws LoadException with the API error code string when the request fails; otherwise
     * returns the parsed page, marked not full when it is short.
     */
    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<MessageModel> {
        val items = ControllerList<MessageModel>()
        mNetworkException = null
        val params = ApiParams()
        params.put("method", "getMessages")
        params.put("Contact", initParam!!.contact.outerId)
        params.put("List", initParam!!.list)
        params.put("L", loadParam.limit)
        params.put("O", loadParam.offset)
        params.put("Inv", 1)
        params.put("Scp", loadParam.scp)
        // The clamp runs after "L" is already in params, so it changes the fullness check below
        // and not the request. Example: limit 30 and commonLimit 20 send L=30, and a page of 25
        // then counts as full.
        if (loadParam.commonLimit > 0 && loadParam.limit > loadParam.commonLimit) {
            loadParam.limit = loadParam.commonLimit
        }
        ApiQuery.post(ApiQuery.getAction("api/mail"), "getMessages", params).forceSync().onSuccess { _, response ->
            synchronized(initParam!!.contact) {
                initParam!!.contact.setAttributes(response.getJSONObject("contact_info"))
                initParam!!.contact.save()
            }
            val listener = mOnContactUpdatedListener!!.get()
            if (listener != null) {
                // The listener is called on the UI handler, with the contact already updated and
                // saved.
                mUiHandler.post { listener.onContactUpdated(initParam!!.contact) }
            }

            val result = response.getJSONArray("messages")
            val count = result.length()
            for (i in 0 until count) {
                try {
                    val message = MessageModel(result.getJSONObject(i))
                    message.contact = initParam!!.contact
                    message.author = if (message.isReceived) initParam!!.contact else SpacesApp.instance.user!!.contact
                    message.getPreparedText(null)
                    when (initParam!!.list) {
                        1 -> message.isFavorite = true
                        4 -> message.isInGarbage = true
                    }
                    if (initParam!!.contact.lastReceivedMessageId == message.outerId) {
                        initParam!!.contact.lastReceivedMessage = message
                    }
                    if (loadParam.scp > 0 && message.outerId == loadParam.scp) {
                        // Taken before the append, so it is the zero-based index this message gets
                        // in items.
                        scpPosition = items.size
                    }
                    items += message
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            if (loadParam.scp > 0) {
                // A positive server offset means older messages exist before the loaded window, so
                // the adapter is told it needs data at its start.
                reverseOffset = response.getInt("offset")
                if (reverseOffset > 0) {
                    adapter.needDataToBegin = true
                }
            }
        }.onFailure { _, error ->
            if (error != null) {
                mNetworkException = LoadException(ApiQuery.getCodeString(error))
            }
        }.execute()
        // The failure was only recorded inside the callback; it is rethrown here so callers see it
        // as a load error.
        mNetworkException?.let {
            throw it
        }
        if (items.size < loadParam.limit) {
            // A page shorter than the limit tells the paging logic that no further data follows.
            items.isFull = false
        }
        return items
    }

    fun onRefresh() {
        // Lets paging resume after an earlier load had marked the end of data.
        setNoMoreData(false)
    }

    override fun createDefaultLoadParams(): LoadParam {
        // Default page of 30 messages starting at offset 0.
        return LoadParam(30, 0)
    }

    override fun destroy() {
        super.destroy()
        val it = sInstances.iterator()
        while (it.hasNext()) {
            val l = it.next().get()
            // Entries for other live controllers are kept; this controller's entry and any cleared
            // references are removed.
            if (l != null && l !== this) {
                continue
            }
            it.remove()
        }
    }

    /**
     * Collects tracks from every message in adapter order into one playlist.
     */
    val playlistFromMessageList: PlaylistModel
        get() {
            val playlist = PlaylistModel.empty
            adapter.applyToItems { item ->
                (item as? MessageModel)?.addTracksToPlaylist(playlist)
            }
            return playlist
        }

    override fun removeItemFromCache(item: SortedModel?) {
        mDbHandler.post {
            if (item != null) {
                // Only messages that carry a stored entity cause a delete; the delete runs on the
                // DB handler.
                val entity: MessageEntity? = (item as MessageModel).entity
                if (entity != null) {
                    SpacesApp.base().messageDao().delete(entity)
                }
            }
        }
    }

    /**
     * Prepares and shows the outgoing message on the DB handler, then sends it on the network
     * handler and flips its sending and error flags from the result.
     */
    fun sendMessage(message: MessageModel) {
        mDbHandler.post {
            if (message.isHasAttachments()) {
                message.removeBadAttaches()
            }
            val contact = message.contact!!
            // Sending is set and error cleared before the item is shown, so the adapter first
            // draws it as pending.
            message.isSending = true
            message.isError = false
            message.registerUserHashCode()
            if (contact.isExternal || contact.isSync) {
                // External and sync contacts never leave the sent message marked unread.
                message.isUnread = false
            }
            val textAddr = contact.getTextAddr()?.trim()
            // With no trimmed text address and no receivers there is nowhere to send, so the
            // message is not even added to the list.
            if (TextUtils.isEmpty(textAddr) && contact.getReceivers() == null) {
                return@post
            }
            addItem(message)
            mNetworkHandler.post {
                val attachments = message.attachments
                // Each attachment becomes an "id_type" token, for example id 12 of type 3 gives
                // "12_3"; the linked set keeps attachment order and drops duplicates.
                val aT: MutableSet<String> = LinkedHashSet()
                if (attachments != null) {
                    for (attach in attachments) {
                        aT.add(attach.outerId.toString() + "_" + attach.type)
                    }
                }
                val params = ApiParams()
                // Destination is chosen in order: sync contact by Sync_id, internal contact with a
                // positive id by Contact, uncreated talk by one reCeivers entry per receiver plus
                // subject, otherwise user with the text address.
                if (contact.isSync) {
                    params.put("Sync_id", textAddr!!)
                } else if (!contact.isExternal && contact.outerId > 0) {
                    params.put("Contact", Math.abs(contact.outerId))
                } else if (contact.isUncreatedTalk()) {
                    for (receiver in contact.getReceivers()!!) {
                        params.put("reCeivers", receiver)
                    }
                    if (contact.name != null) {
                        params.put("subject", contact.name!!)
                    }
                } else {
                    params.put("user", textAddr!!)
                }
                params.put("texttT", message.text)
                // The message's own hashCode travels with the request.
                params.put("hash", message.hashCode())
                params.put("atT", aT)
                params.put("android_app", 1)
                params.put("Con", 1)
                params.put("CK", SpacesApp.instance.ck)
                if (message.getReply() != null) {
                    params.put("Reply", message.getReply()!!.outerId)
                }
                // The reply's share model is read before sending and copied onto the message only
                // when the send succeeds.
                val shareModel: ShareModel? = if (message.getReply() != null) message.getReply()!!.shareModel else null
                ApiQuery.post(ApiQuery.getAction("api/mail"), "sendMessage", params)
                        .onSuccess { _, _ ->
                            message.isSending = false
                            message.isError = false
                            if (shareModel != null) {
                                message.shareModel = shareModel
                            }
                            mUiHandler.post {
                                val index = adapter.indexOf(message)
                                // The message may have left the adapter while the request ran, so
                                // it is updated only if still found.
                                if (index != -1) {
                                    adapter.updateItemAt(index, message)
                                }
                            }
                        }
                        .onFailure { code, response ->
                            // A refusal shows the server's reason, or bars writing to the contact
                            SendMessageErrorHandler(message, this@MessagesController, contact)(code, response)
                            message.isSending = false
                            message.isError = true
                            // Lets the contacts list refresh the contact's last message after the
                            // failure.
                            ContactsController.onContactLastMessageUpdate(contact)
                            mUiHandler.post {
                                val index = adapter.indexOf(message)
                                if (index != -1) {
                                    adapter.updateItemAt(index, message)
                                }
                            }
                        }.execute()
            }
        }
    }

    /**
     * Gathers the videos of all messages in adapter order for a viewer; viewerReturn threads one
     * Counter through every message in that same order with the viewer's position.
     */
    inner class VideoListCompiler : ListCompiler<VideoModel> {

        override fun compile(): ArrayList<VideoModel> {
            val items = ArrayList<VideoModel>()
            adapter.applyToItems { item ->
                (item as? MessageModel)?.addVideoIfAvailable(items)
            }
            return items
        }

        override fun viewerReturn(activity: AppCompatActivity, position: Int) {
            val counter = Toolkit.Counter()
            adapter.applyToItems { item ->
                (item as? MessageModel)?.videoViewerReturn(counter, position, activity)
            }
        }
    }

    /**
     * Does for pictures what VideoListCompiler does for videos, using the same order and a fresh
     * Counter on each return.
     */
    inner class PictureListCompiler : ListCompiler<PictureModel> {

        override fun compile(): ArrayList<PictureModel> {
            val items = ArrayList<PictureModel>()
            adapter.applyToItems { item ->
                (item as? MessageModel)?.addPictureIfAvailable(items)
            }
            return items
        }

        override fun viewerReturn(activity: AppCompatActivity, position: Int) {
            val counter = Toolkit.Counter()
            adapter.applyToItems { item ->
                (item as? MessageModel)?.pictureViewerReturn(counter, position, activity)
            }
        }
    }

    /**
     * Releases attachment views held by every message in the adapter.
     */
    fun destroyViews() {
        adapter.applyToItems { item ->
            (item as? MessageModel)?.destroyAttachmentsView()
        }
    }

    /**
     * readBy 0 sets isReaded on received messages not yet read; any other value clears isUnread on
     * received messages. Only changed items are redrawn, and every adapter item is cast to
     * MessageModel.
     */
    private fun readMessages(readBy: Byte) {
        mUiHandler.post {
            adapter.applyToItems { model ->
                if (readBy.toInt() == 0) {
                    if ((model as MessageModel).isReceived && !model.isReaded) {
                        model.isReaded = true
                        adapter.updateItem(model)
                    }
                } else if ((model as MessageModel).isReceived && model.isUnread) {
                    model.isUnread = false
                    adapter.updateItem(model)
                }
            }
        }
    }

    private fun removeItemsFromCache(remove: List<Int>) {
        // Rows are deleted on the caller's thread, which here is the DB handler; only the adapter
        // removal is moved to the UI handler.
        SpacesApp.base().messageDao().deleteByIds(remove, SpacesApp.instance.user!!.mailTableNumber)
        mUiHandler.post { adapter.removeItems { model: SortedModel -> remove.contains((model as MessageModel).outerId) } }
    }

    /**
     * Marks the matching message as sending again and clears its error, redrawing only that item;
     * it does not send anything itself.
     */
    private fun resend(message: MessageModel) {
        adapter.applyToItems { item ->
            if (item is MessageModel && item == message) {
                item.isSending = true
                item.isError = false
                adapter.updateItem(item)
            }
        }
    }

    /**
     * The adapter is looked up by id, so a controller that does not show the message skips the UI
     * step, but the entity update runs for every controller that calls this.
     */
    private fun favorite(id: Int, message: MessageModel, fav: Boolean) {
        mUiHandler.post {
            val model = adapter.getItemById(id)
            if (model != null) {
                val index = adapter.indexOf(model)
                (model as MessageModel).isFavorite = fav
                adapter.updateItemAt(index, model)
            }
        }
        val entity = message.entity
        if (entity != null) {
            SpacesApp.base().messageDao().update(entity)
        }
    }

    /**
     * scp and commonLimit default to 0, and each is acted on only when above zero.
     */
    class LoadParam(limit: Int,
                    offset: Int) : RecyclerController.LoadParam(limit, offset) {
        var scp = 0
        var commonLimit = 0
    }

    /**
     * list decides which DAO query loads the cache, which flags fetched messages get, and which
     * controllers receive broadcast changes.
     */
    class InitParam(
            val contact: ContactModel,
            val list: Int) : RecyclerController.InitParam() {

        /**
         * Only the contact is printed; the list number is left out.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("contact=").append(contact).append(";")
            return sb.toString()
        }
    }

    fun setOnContactUpdatedListener(onContactUpdatedListener: OnContactUpdatedListener) {
        mOnContactUpdatedListener = WeakReference(onContactUpdatedListener)
    }

    /**
     * Declared as a fun interface so callers can pass a lambda.
     */
    fun interface OnContactUpdatedListener {
        fun onContactUpdated(contact: ContactModel)
    }

    companion object {
        const val TAG = "MessagesController"
        /**
         * Messages already handed to onNewMessage, kept weakly so collected models drop out;
         * cleared references are pruned during each scan.
         */
        private val sSentMessages = ConcurrentLinkedQueue<WeakReference<MessageModel>>()
        /**
         * Every live controller, walked by the static functions to fan changes out.
         */
        private val sInstances = ConcurrentLinkedQueue<WeakReference<MessagesController>>()

        /**
         * With notifyServer the request runs on the network handler and, on success only, calls
         * itself without it to apply the change locally; a failure leaves local state unchanged.
         */
        @JvmStatic
        fun onReadContact(readBy: Byte, id: Int, notifyServer: Boolean = false) {
            if (notifyServer) {
                RecyclerController.sNetworkHandler!!.post {
                    val params = ApiParams()
                    params.put("CK", SpacesApp.instance.ck)
                    params.put("CoNtacts", id)
                    ApiQuery.post(ApiQuery.getAction("api/mail"), "markContactsAsRead", params)
                            .onSuccess { _, _ -> MessagesController.onReadContact(readBy, id) }
                            .onFailure { _, _ -> }.execute()
                }
            } else {
                onReadContactDB(readBy, id)
            }
        }

        @JvmOverloads
        fun onNewMessage(message: MessageModel, messagesController: MessagesController? = null) {
            val sent = sSentMessages.iterator()
            while (sent.hasNext()) {
                val model = sent.next().get()
                if (model != null) {
                    if (model == message) {
                        return
                    }
                } else {
                    sent.remove()
                }
            }
            sSentMessages.add(WeakReference(message))

            val cc = message.contact!!
            // Contact type 3 is captured here because the DB task below resets it to 0; the
            // broadcast decision uses the old value.
            val force = cc.mContactType == 3
            RecyclerController.sDbHandler!!.post {
                val contact = message.contact
                if (contact != null) {
                    message.contact = contact
                    if (contact.mContactType == 3) {
                        contact.mContactType = 0
                    }
                    contact.mtime = Toolkit.getServerTime()
                    contact.lastMessage = message
                    // The contact is saved only when it has a positive server id; the message is
                    // saved either way.
                    if (contact.outerId > 0) {
                        contact.save()
                    }
                    message.save()
                }
                ContactsController.onNewMessage(message)

                val it = sInstances.iterator()
                while (it.hasNext()) {
                    val l = it.next().get()
                    if (l != null) {
                        if (contact != null) {
                            // A controller gets the message when its contact id matches or it is
                            // the controller passed in, and in both cases its list must equal the
                            // message contact's list.
                            if (l.initParam!!.contact.outerId == contact.outerId || l === messagesController) {
                                if (l.initParam!!.list == message.contact!!.list) {
                                    l.addNewMessage(message)
                                }
                            }
                        }
                    } else {
                        it.remove()
                    }
                }
            }

            RecyclerController.sUiHandler!!.post {
                // For a contact that had type 3, a broadcast restricted by the given permission is
                // sent through the current activity, if there is one.
                if (force && SpacesApp.instance.currentActivity != null) {
                    val intent = Intent()
                    intent.putExtra("contact", message.contact as Parcelable?)
                    intent.action = SpacesApp.instance.packageName + ".REMOVE_CONTACT"
                    SpacesApp.instance.currentActivity!!.sendBroadcast(intent, "com.mt.spcs.permission.ACCESS_DATA")
                }
            }
        }

        /**
         * onSuccess runs only after the server confirms; on failure nothing is cleared and the
         * command never runs.
         */
        fun clearTalk(talkContactId: Int, onSuccess: Command) {
            val params = ApiParams()
            params.put("CK", SpacesApp.instance.ck)
            params.put("Contact", talkContactId)

            ApiQuery.post(ApiQuery.getAction("api/mail"), "clearTalk", params)
                    .onSuccess { _, _ -> MessagesController.onClearTalk(talkContactId, onSuccess) }.execute()
        }

        @JvmStatic
        fun deleteErrorMessage(message: MessageModel) {
            // Removes the message from every matching controller's adapter only; the database is
            // not touched.
            val contact = message.contact ?: return
            val it = sInstances.iterator()
            while (it.hasNext()) {
                val l = it.next().get()
                if (l != null) {
                    if (l.initParam!!.contact.outerId == contact.outerId) {
                        l.mUiHandler.post { l.removeItem(message) }
                    }
                } else {
                    it.remove()
                }
            }
        }

        @JvmStatic
        fun erase(message: MessageModel, forAll: Boolean) {
            val contact = message.contact ?: return
            val params = ApiParams()
            params.put("CK", SpacesApp.instance.ck)
            params.put("MeSsages", message.outerId)
            params.put("Contact", contact.outerId)
            if (forAll) {
                params.put("For_all", 1)
            }
            ApiQuery.post(ApiQuery.getAction("api/mail"), "eraseMessages", params)
                    .onSuccess { _, _ -> MessagesController.onErase(message, false) }.execute()
        }

        @JvmStatic
        fun onFavorite(id: Int, message: MessageModel, fav: Boolean, fromUser: Boolean) {
            if (fromUser) {
                val contact = message.contact ?: return
                val params = ApiParams()
                params.put("CK", SpacesApp.instance.ck)
                params.put("Fav", if (fav) 1 else 0)
                params.put("MeSsages", id)
                params.put("Contact", contact.outerId)
                ApiQuery.post(ApiQuery.getAction("api/mail"), "favMessages", params)
                        .onSuccess { _, _ -> MessagesController.onFavoriteDone(id, message, fav) }
                        .onFailure { _, _ -> }
                        .execute()
            } else {
                onFavoriteDone(id, message, fav)
            }
        }

        fun onFavoriteDone(id: Int, message: MessageModel, fav: Boolean) {
            // Every live controller is told, not only those for the message's contact.
            RecyclerController.sDbHandler!!.post {
                val it = sInstances.iterator()
                while (it.hasNext()) {
                    val l = it.next().get()
                    if (l != null) {
                        l.favorite(id, message, fav)
                    } else {
                        it.remove()
                    }
                }
            }
        }

        @JvmStatic
        fun onErase(message: MessageModel, contactDeleted: Boolean) {
            val contact = message.contact ?: return
            RecyclerController.sDbHandler!!.post {
                val entity = message.entity
                if (entity != null) {
                    SpacesApp.base().messageDao().delete(entity)
                }

                var contactEntity: ContactEntity? = null
                if (SpacesApp.instance.user != null) {
                    // Without a signed-in user the contact is not reloaded and the last-message
                    // step is skipped.
                    contactEntity = SpacesApp.base().contactDao().getContact(contact.outerId.toLong(), SpacesApp.instance.user!!.mailTableNumber)
                }
                if (contactEntity != null) {
                    val cuc = ContactModel.fromEntity(contactEntity)
                    message.contact = cuc
                    val lastMessage = cuc.lastMessage
                    if (lastMessage != null && lastMessage.outerId == message.outerId) {
                        SpacesApp.base().contactDao().delete(cuc.entity)
                        cuc.updateLastMessage(true, false, true)
                        ContactsController.onContactLastMessageUpdate(cuc)
                    }
                }
                val it = sInstances.iterator()
                while (it.hasNext()) {
                    val l = it.next().get()
                    if (l != null) {
                        if (l.initParam!!.contact.outerId == contact.outerId) {
                            l.mUiHandler.post { l.removeItem(message) }
                        }
                    } else {
                        it.remove()
                    }
                }

                if (contactDeleted) {
                    ContactsController.onContactFullDelete(contact, false)
                }
            }
        }

        @JvmStatic
        fun onCleanGarbage(fromUser: Boolean) {
            if (fromUser) {
                RecyclerController.sNetworkHandler!!.post {
                    val params = ApiParams()
                    params.put("CK", SpacesApp.instance.ck)

                    ApiQuery.post(ApiQuery.getAction("api/mail"), "clearGarbage", params)
                            .onSuccess { _, _ -> MessagesController.performCleanGarbage() }.execute()
                }
            } else {
                performCleanGarbage()
            }
        }

        @JvmStatic
        fun onSwap(id: Int, message: MessageModel, swap: Boolean, fromUser: Boolean) {
            if (fromUser) {
                val contact = message.contact ?: return
                val params = ApiParams()
                params.put("CK", SpacesApp.instance.ck)
                params.put("Garbage", if (swap) 1 else 0)
                params.put("MeSsages", id)
                params.put("Contact", contact.outerId)
                ApiQuery.post(ApiQuery.getAction("api/mail"), "swapMessages", params)
                        .onSuccess { _, _ -> MessagesController.onSwapDone(id, message, swap, false) }
                        .onFailure { _, _ -> }.execute()
            } else {
                onSwapDone(id, message, swap, false)
            }
        }

        /**
         * The garbage flag is updated in the database first; if the message was the contact's
         * last, the message and contact rows are deleted before controllers are updated.
         */
        fun onSwapDone(id: Int, message: MessageModel, swap: Boolean, contactDeleted: Boolean) {
            RecyclerController.sDbHandler!!.post {
                SpacesApp.base().messageDao().swapMessageToGarbage(id.toLong(), SpacesApp.instance.user!!.mailTableNumber, if (swap) 1 else 0)

                val it = sInstances.iterator()
                val contact = message.contact
                contact ?: return@post
                val lastMessage = contact.lastMessage
                if (lastMessage != null && lastMessage.areContentsTheSame(message)) {
                    val entity = message.entity
                    if (entity != null) {
                        SpacesApp.base().messageDao().delete(entity)
                    }
                    SpacesApp.base().contactDao().delete(contact.entity)

                }
                while (it.hasNext()) {
                    val l = it.next().get()
                    if (l != null) {
                        if (l.initParam!!.contact.outerId == contact.outerId) {
                            // Moved to garbage leaves the main and talk lists, restored leaves the garbage list
                            val remove = (l.initParam!!.list == 0 || l.initParam!!.list == 3) && swap
                                    || l.initParam!!.list == 4 && !swap
                            if (remove) {
                                l.mUiHandler.post { l.removeItem(message) }
                            } else {
                                // Example: with swap false, a controller on list 4 removes the
                                // message and one on list 1 adds it.
                                l.mUiHandler.post { l.addItem(message) }
                            }
                        }
                    } else {
                        it.remove()
                    }
                }

                if (contactDeleted) {
                    ContactsController.onContactFullDelete(contact, false)
                }
            }
        }

        @JvmStatic
        fun onResend(message: MessageModel) {
            val it = sInstances.iterator()
            while (it.hasNext()) {
                val l = it.next().get()
                if (l != null) {
                    l.resend(message)
                } else {
                    it.remove()
                }
            }
        }

        @JvmStatic
        fun onReadContactDB(readBy: Byte, id: Int) {
            RecyclerController.sDbHandler!!.post {
                ContactsController.onReadContact(readBy, id)
                val it = sInstances.iterator()
                while (it.hasNext()) {
                    val l = it.next().get()
                    if (l != null) {
                        if (l.initParam!!.contact.outerId == id) {
                            l.readMessages(readBy)
                        }
                    } else {
                        it.remove()
                    }
                }
            }

            Observation.instance.post(Observation.MAIL_CONTACT_READ, id)

            RecyclerController.sUiHandler!!.post {
                // Only readBy 0 clears this contact's badge count; a SecurityException from the
                // badge library is logged, not raised.
                if (readBy.toInt() == 0) {
                    try {
                        IconCountManager.instance.clearCnt("NEW_MESSAGE_$id")
                        ShortcutBadger.applyCount(SpacesApp.instance, IconCountManager.instance.count)
                    } catch (e: SecurityException) {
                        e.printStackTrace()
                    }
                }
                // The notification tagged with the contact id and id 1 is cancelled for every
                // readBy value.
                NotificationUtils.cancel(id.toString(), 1)
            }
        }

        @JvmStatic
        fun prepareNewMessageFromLp(message: MessageModel, self: Boolean) {
            RecyclerController.sDbHandler!!.post {
                val contact = message.contact!!
                contact.lastMessage = message
                if (self) {
                    message.author = SpacesApp.instance.user!!.contact
                } else {
                    message.author = contact
                }
                message.contact = contact
                message.isReceived = !self
                message.isUnread = true
                if (contact.list == 2) {
                    contact.mContactType = 2
                } else {
                    contact.mContactType = 0
                }
                if (self) {
                    Observation.instance.post(Observation.ACTION_NEW_SELF_MESSAGE, message)
                } else {
                    Observation.instance.post(Observation.ACTION_NEW_MESSAGE, message)
                }
                // onNewMessage posts its own task to the DB handler, so storing happens in a later
                // task than this one.
                onNewMessage(message)
            }
        }

        @JvmStatic
        fun shareMessage(username: String, text: String, attachments: List<AttachModel>? = null,
                         shareType: Int, shareId: Int, onSuccess: (MessageModel) -> Unit) {
            val params = ApiParams()
            params.put("user", username)
            params.put("texttT", text)
            params.put("share", "$shareType:$shareId")
            params.put("CK", SpacesApp.instance.ck)

            if (attachments != null) {
                val aT = LinkedHashSet<String>()
                for (attach in attachments) {
                    aT.add(attach.outerId.toString() + "_" + attach.type)
                }
                params.put("atT", aT)
            }

            ApiQuery.post(ApiQuery.getAction("api/mail"), "sendMessage", params)
                    .onSuccess { _, response ->
                        val result = response.getJSONObject("result")
                        val message = MessageModel(result)
                        val contact = ContactModel(response.getJSONObject("contact_info"))
                        message.contact = contact
                        message.isSending = false
                        onSuccess(message)
                    }.execute()
        }

        fun performCleanGarbage() {
            // A safe call, so when the DB handler is null nothing is deleted and no controller is
            // told.
            RecyclerController.sDbHandler?.post {
                SpacesApp.base().messageDao().deleteGarbage(SpacesApp.instance.user!!.mailTableNumber)
                val it = sInstances.iterator()
                while (it.hasNext()) {
                    val l = it.next().get()
                    if (l != null) {
                        // Only controllers on list 4 are cleared.
                        if (l.initParam!!.list == 4) {
                            l.cleanGarbage()
                        }
                    } else {
                        it.remove()
                    }
                }

                ContactsController.onCleanGarbage()
            }
        }

        @JvmStatic
        fun onClearTalk(talkContactId: Int, onSuccess: Command) {
            RecyclerController.sDbHandler!!.post {
                SpacesApp.base().messageDao().clearContact(talkContactId.toLong(), SpacesApp.instance.user!!.mailTableNumber)
                val it = sInstances.iterator()
                while (it.hasNext()) {
                    val l = it.next().get()
                    if (l != null) {
                        if (l.initParam!!.contact.outerId == talkContactId) {
                            l.cleanTalk()
                        }
                    } else {
                        it.remove()
                    }
                }
                // The command runs on the DB handler thread, after the rows are cleared and each
                // matching controller has queued its clear.
                onSuccess.execute()
            }
        }
    }
}
