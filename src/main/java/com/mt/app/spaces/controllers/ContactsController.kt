package com.mt.app.spaces.controllers

import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.MailSettingsModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.models.mail.TalkInfoModel
import com.mt.app.spaces.room.ContactEntity
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The mail contact list of one section (list 0 main, 1 favourite, 2 spam, 3 archive, 4 garbage,
 * 6 new). Pages come from the contact tables first and then from the server; the static handlers
 * below apply contact changes to the tables and to every live list.
 */
class ContactsController(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>,
                         ip: InitParam) : RecyclerController<ContactsController.InitParam, ContactsController.LoadParam>(adapter) {
    private var mNetworkException: LoadException? = null
    /**
     * Number of contacts with new messages, shown on the "new" tab.
     */
    @Volatile private var mNewCnt = 0

    init {
        sInstances.add(WeakReference(this))
        init(ip)
    }

    fun getNewCnt(): Int = mNewCnt

    fun setNewCnt(cnt: Int) {
        mNewCnt = cnt
    }

    fun onRefresh() {
        setNoMoreData(false)
    }

    override fun prepareParams(loadParam: LoadParam) {
        if (!loadParam.prepared) {
            loadParam.offset = adapter.getContentItemsCount()
        }
    }

    public override fun createDefaultLoadParams(): LoadParam {
        return LoadParam(RecyclerController.LIMIT, 0)
    }

    /**
     * A search or the favourite and new lists are not cached, so they come from the server only.
     */
    override fun loadFromDB(loadParam: LoadParam): List<ContactModel> {
        val user = SpacesApp.getInstance().user
        if (!TextUtils.isEmpty(initParam!!.search) || !AppAccountManager.getInstance().isAuth || user == null) {
            return ArrayList()
        }
        val table = user.mailTableNumber
        val entities = when (initParam!!.list) {
            0, 2, 3 -> SpacesApp.base().contactDao().getContacts(table, initParam!!.list, loadParam.offset, loadParam.limit)
            4 -> SpacesApp.base().contactGarbageDao().getContacts(table, loadParam.offset, loadParam.limit)
            else -> return ArrayList()
        }
        return entities.map { fromEntity(it) }
    }

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<ContactModel> {
        val items = ControllerList<ContactModel>()
        mNetworkException = null
        val params = ApiParams()
        params.put("List", initParam!!.list)
        if (!TextUtils.isEmpty(initParam!!.search)) {
            params.put("sq", initParam!!.search!!)
        }
        params.put("L", loadParam.limit)
        params.put("O", loadParam.offset)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "getContacts", params).forceSync().onSuccess { _, response ->
            if (response.has("new_cnt")) {
                mNewCnt = response.getInt("new_cnt")
            }
            val contacts = response.getJSONArray("contacts")
            for (i in 0 until contacts.length()) {
                try {
                    items += parseJson(contacts.getJSONObject(i))
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }.onFailure { _, error ->
            if (error != null) {
                mNetworkException = LoadException(ApiQuery.getCodeString(error))
            }
        }.execute()
        mNetworkException?.let {
            throw it
        }
        if (items.size < loadParam.limit) {
            items.isFull = false
        }
        return items
    }

    override fun saveItemsToDB(db: Collection<SortedModel>) {
        ContactModel.saveMany(db.filterIsInstance<ContactModel>().filter { it.outerId > 0 })
    }

    /**
     * Asks the server again for the given contacts. Contacts it reports as gone leave the tables
     * and the list; the others replace the shown ones here, so nothing is returned for the caller
     * to add.
     */
    public override fun refreshItems(loadParam: LoadParam, items: Set<SortedModel>): List<SortedModel> {
        val result = ArrayList<ContactModel>()
        val remove = ArrayList<Int>()
        val ids = items.map { it.outerId }
        val params = ApiParams()
        params.put("List", initParam!!.list)
        params.put("CoNtacts", ids)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "getContactsByIds", params).forceSync()
                .onSuccess(ContactsResponseHandler(remove, this, result))
                .onFailure { _, _ -> }
                .execute()
        mRefreshed.addAll(ids)
        val user = SpacesApp.getInstance().user
        if (user != null) {
            mDbHandler.post {
                // Only the table of this list drops them: a contact gone from the new or favourite
                // list is still in the main one.
                if (remove.isNotEmpty()) {
                    when (initParam!!.list) {
                        0, 2, 3 -> SpacesApp.base().contactDao().deleteContactsByIds(user.mailTableNumber, remove)
                        4 -> SpacesApp.base().contactGarbageDao().deleteContactsByIds(user.mailTableNumber, remove)
                    }
                }
                saveItemsToDB(result)
            }
        }
        mUiHandler.post {
            if (remove.isNotEmpty()) {
                adapter.removeItems(RemovedContactFilter(remove))
            }
            showContacts(result)
        }
        return ArrayList()
    }

    /**
     * Refreshes every shown contact, a page at a time. The shown items are copied on the main
     * thread and the server is asked on the network thread.
     */
    fun refreshItems() {
        mUiHandler.post {
            val shown = ArrayList<SortedModel>()
            adapter.applyToItems { item: SortedModel -> shown.add(item) }
            mNetworkHandler.post {
                val refresh = mutableSetOf<SortedModel>()
                val applyCnt = Ref.IntRef()
                val offset = Ref.IntRef()
                shown.forEach(RefreshBatchCollector(refresh, applyCnt, RecyclerController.LIMIT, this, offset))
                if (refresh.isNotEmpty()) {
                    refreshItems(LoadParam(RecyclerController.LIMIT, offset.element), refresh)
                }
            }
        }
    }

    /**
     * Contacts already shown are taken out first, so one whose mtime changed moves instead of
     * appearing twice.
     */
    override fun addItemsToAdapter(items: Collection<SortedModel>) {
        if (items.isNotEmpty()) {
            val ids = items.map { it.outerId }.toSet()
            mUiHandler.post { dropShown(ids) }
        }
        super.addItemsToAdapter(items)
    }

    /**
     * The list a contact is stored in follows its "list" field. A contact without one takes the
     * list it was loaded for.
     */
    fun parseJson(json: JSONObject): ContactModel {
        val contact = ContactModel(json)
        if (!json.has(ContactModel.Contract.LIST)) {
            contact.list = initParam!!.list
        }
        contact.mContactType = contact.list
        return contact
    }

    fun destroyForReload() {
        destroy(true)
        unregister()
    }

    override fun destroy() {
        super.destroy()
        unregister()
    }

    private fun unregister() {
        val it = sInstances.iterator()
        while (it.hasNext()) {
            val l = it.next().get()
            if (l == null || l === this) {
                it.remove()
            }
        }
    }

    internal fun cleanGarbage() {
        if (initParam!!.list == 4) {
            mUiHandler.post { adapter.clear() }
        }
    }

    // The helpers below touch the adapter and must run on the main thread.

    /**
     * Removes by position: a contact whose mtime was changed in place can no longer be found by
     * the sorted list's search.
     */
    private fun dropShown(ids: Set<Int>) {
        val items = adapter.getMItems()
        for (i in items.size() - 1 downTo 0) {
            if (ids.contains(items.get(i).outerId)) {
                items.removeItemAt(i)
            }
        }
    }

    private fun showContacts(contacts: Collection<ContactModel>) {
        if (contacts.isEmpty() || !TextUtils.isEmpty(initParam!!.search)) return
        dropShown(contacts.map { it.outerId }.toSet())
        adapter.addAll(contacts)
    }

    /**
     * Shows the contact when it belongs to this list and takes it out otherwise. The favourite
     * list keeps and updates a contact it already shows.
     */
    private fun place(contact: ContactModel) {
        val list = initParam!!.list
        if (list == contact.list || list == 6 && contact.list == 0 && contact.newCnt > 0
                || list == 1 && adapter.hasId(contact.outerId)) {
            showContacts(listOf(contact))
        } else {
            remove(contact.outerId)
        }
    }

    private fun remove(id: Int) {
        adapter.removeItems { it.outerId == id }
    }

    private fun redraw(item: SortedModel) {
        val index = adapter.indexOf(item)
        if (index >= 0) {
            adapter.notifyItemChanged(adapter.getAdapterPosition(index))
        }
    }

    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset)

    class InitParam(val list: Int, val search: String?) : RecyclerController.InitParam() {
        override fun toString(): String {
            return "list=$list; q=$search;"
        }
    }

    companion object {
        /**
         * Every live controller, held weakly; the static handlers fan out over it.
         */
        internal val sInstances = ConcurrentLinkedQueue<WeakReference<ContactsController>>()

        private val sShowError: (Int, JSONObject?) -> Unit = { _, error ->
            if (error != null) {
                SpacesApp.getInstance().showToast(ApiQuery.getCodeString(error), Toast.LENGTH_SHORT)
            }
        }

        private fun forEachInstance(action: (ContactsController) -> Unit) {
            val it = sInstances.iterator()
            while (it.hasNext()) {
                val l = it.next().get()
                if (l != null) {
                    action(l)
                } else {
                    it.remove()
                }
            }
        }

        private fun placeEverywhere(contact: ContactModel) {
            forEachInstance { l -> l.mUiHandler.post { l.place(contact) } }
        }

        /**
         * Must run on the DB thread. Looks in the contact table, then in the garbage one.
         */
        private fun storedContact(id: Int): ContactModel? {
            val table = SpacesApp.getInstance().user?.mailTableNumber ?: return null
            val ids = listOf(id)
            val entity = SpacesApp.base().contactDao().getContactsByIds(table, ids).firstOrNull()
                    ?: SpacesApp.base().contactGarbageDao().getContactsByIds(table, ids).firstOrNull()
            return entity?.let { fromEntity(it) }
        }

        /**
         * The stored row keeps the list inside its data; the type follows it, as in parseJson.
         */
        private fun fromEntity(entity: ContactEntity): ContactModel {
            val contact = ContactModel.fromEntity(entity)
            contact.mContactType = contact.list
            return contact
        }

        /**
         * key is "Contact" for calls on one talk and "CoNtacts" for contact-list calls.
         */
        private fun mailParams(key: String, contact: ContactModel): ApiParams {
            val params = ApiParams()
            params.put("CK", SpacesApp.getInstance().ck)
            params.put(key, contact.outerId)
            return params
        }

        fun hideProgress(context: Context) {
            (context as? AppActivity)?.hideProgressDialog()
        }

        /**
         * Finds the dialog with a user by nick: the user first, then the contact with its id.
         */
        fun findContact(context: Context, name: String, isTalkChoose: Boolean, listener: (ContactModel) -> Unit) {
            (context as? AppActivity)?.showProgressDialog()
            val params = ApiParams()
            params.put("name", name)
            ApiQuery.post(ApiQuery.getAction("api/mysite"), "getUser", params)
                    .onSuccess(FindContactRequestCallback(context, isTalkChoose, listener))
                    .onFailure(FindContactErrorCallback(context))
                    .execute()
        }

        /**
         * A contact the server does not return leaves the listener uncalled.
         */
        fun findContact(context: Context, contactId: Int, text: String, list: Int, listener: (ContactModel) -> Unit) {
            (context as? AppActivity)?.showProgressDialog(text)
            val params = ApiParams()
            params.put("List", list)
            params.put("CoNtacts", contactId)
            val found = ContactByIdCallback(contactId, listener)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "getContactsByIds", params)
                    .onSuccess { code, response ->
                        hideProgress(context)
                        found(code, response)
                    }
                    .onFailure(FindContactErrorCallback(context))
                    .execute()
        }

        fun findContactInDB(id: Int, onFound: (ContactModel) -> Unit) {
            RecyclerController.sDbHandler!!.post {
                storedContact(id)?.let(onFound)
            }
        }

        @JvmStatic
        fun updateNewCnt(cnt: Int) {
            forEachInstance { it.mNewCnt = cnt }
        }

        /**
         * Spam (list 2) and archive (list 3) moves. messageId names the message a spam report
         * was made from.
         */
        @JvmStatic
        @JvmOverloads
        fun onContactTypeChange(contact: ContactModel?, to: Int, from: Int, fromUser: Boolean, messageId: Int = 0) {
            contact ?: return
            if (fromUser) {
                val params = mailParams("CoNtacts", contact)
                val method = if (to == 2 || from == 2) {
                    params.put("Spam", if (to == 2) 1 else 0)
                    "spamContacts"
                } else {
                    params.put("Archive", if (to == 3) 1 else 0)
                    "archiveContacts"
                }
                if (messageId > 0) {
                    params.put("MeSsages", messageId)
                }
                ApiQuery.post(ApiQuery.getAction("api/mail"), method, params)
                        .onSuccess(ContactTypeChangeCallback(contact.outerId, contact, to, from))
                        .onFailure(sShowError)
                        .execute()
            } else {
                moveContact(contact, to, Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE)
            }
        }

        fun onContactTypeChangeDone(cid: Int, newContact: ContactModel, to: Int, from: Int, newCnt: Int) {
            updateNewCnt(newCnt)
            moveContact(newContact, to, Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE)
        }

        /**
         * Moves the contact to garbage (delete) or back to the main list.
         */
        @JvmStatic
        fun onContactSwap(contact: ContactModel, delete: Boolean, fromUser: Boolean) {
            if (fromUser) {
                val params = mailParams("CoNtacts", contact)
                params.put("Garbage", if (delete) 1 else 0)
                ApiQuery.post(ApiQuery.getAction("api/mail"), "swapContacts", params)
                        .onSuccess(ContactSwapCallback(contact, delete))
                        .onFailure(sShowError)
                        .execute()
            } else {
                moveContact(contact, if (delete) 4 else 0, Observation.ACTION_MAIL_CONTACT_SWAP)
            }
        }

        fun onContactSwapDone(contact: ContactModel, delete: Boolean, newCnt: Int) {
            updateNewCnt(newCnt)
            moveContact(contact, if (delete) 4 else 0, Observation.ACTION_MAIL_CONTACT_SWAP)
        }

        /**
         * The stored copy is preferred, since an event carries only part of the contact. The row
         * moves between the contact and garbage tables by the list, and observers get event
         * 11 (type change) or 16 (swap) with the contact id.
         */
        private fun moveContact(contact: ContactModel, to: Int, event: Int) {
            RecyclerController.sDbHandler!!.post {
                val table = SpacesApp.getInstance().user?.mailTableNumber ?: return@post
                val ids = listOf(contact.outerId)
                val moved = storedContact(contact.outerId) ?: contact
                SpacesApp.base().contactDao().deleteContactsByIds(table, ids)
                SpacesApp.base().contactGarbageDao().deleteContactsByIds(table, ids)
                if (to == 4) {
                    SpacesApp.base().messageDao().swapContactMessagesToGarbage(contact.outerId.toLong(), table, 1)
                }
                moved.list = to
                moved.mContactType = to
                moved.save()
                placeEverywhere(moved)
                Observation.getInstance().post(event, contact.outerId)
            }
        }

        /**
         * Erases the contact and its messages for good.
         */
        @JvmStatic
        fun onContactFullDelete(contact: ContactModel, fromUser: Boolean) {
            if (fromUser) {
                val params = mailParams("CoNtacts", contact)
                ApiQuery.post(ApiQuery.getAction("api/mail"), "eraseContacts", params)
                        .onSuccess(FullDeleteCallback(contact))
                        .onFailure(sShowError)
                        .execute()
            } else {
                onContactFullDeleteDone(contact)
            }
        }

        fun onContactFullDeleteDone(contact: ContactModel) {
            RecyclerController.sDbHandler!!.post {
                val table = SpacesApp.getInstance().user?.mailTableNumber ?: return@post
                val ids = listOf(contact.outerId)
                SpacesApp.base().contactDao().deleteContactsByIds(table, ids)
                SpacesApp.base().contactGarbageDao().deleteContactsByIds(table, ids)
                SpacesApp.base().messageDao().fullDeleteContactMessages(contact.outerId.toLong(), table)
                forEachInstance { l -> l.mUiHandler.post { l.remove(contact.outerId) } }
                Observation.getInstance().post(Observation.ACTION_MAIL_CONTACT_SWAP, contact.outerId)
            }
        }

        @JvmStatic
        fun onContactLastMessageUpdate(contact: ContactModel) {
            forEachInstance { l ->
                l.mUiHandler.post {
                    val shown = Ref.BooleanRef()
                    l.adapter.applyToItems(LastMessageMatcher(contact, shown))
                    if (shown.element) {
                        l.showContacts(listOf(contact))
                    }
                }
            }
        }

        /**
         * Runs on the DB thread after MessagesController stored the message. A new message brings
         * an archived or deleted contact back to the list its type names (0 or 2).
         */
        @JvmStatic
        fun onNewMessage(message: MessageModel) {
            val contact = message.contact ?: return
            if ((contact.list == 3 || contact.list == 4) && contact.list != contact.mContactType && contact.outerId > 0) {
                val user = SpacesApp.getInstance().user
                if (contact.list == 4 && user != null) {
                    SpacesApp.base().contactGarbageDao().deleteContactsByIds(user.mailTableNumber, listOf(contact.outerId))
                }
                contact.list = contact.mContactType
                contact.save()
            }
            placeEverywhere(contact)
        }

        /**
         * Runs on the DB thread. readBy 0 (READ_BY_ME) clears the new count, which also takes the
         * contact off the new list; otherwise the peer has read the last sent message.
         */
        @JvmStatic
        fun onReadContact(readBy: Byte, id: Int) {
            val stored = storedContact(id)
            if (stored != null) {
                if (readBy == ContactModel.READ_BY_ME && stored.newCnt > 0) {
                    forEachInstance { it.mNewCnt = maxOf(it.mNewCnt - 1, 0) }
                }
                markRead(stored, readBy)
                stored.save()
            }
            forEachInstance { l ->
                l.mUiHandler.post {
                    val item = l.adapter.getItemById(id) as? ContactModel ?: return@post
                    if (readBy == ContactModel.READ_BY_ME && l.initParam!!.list == 6) {
                        l.remove(id)
                    } else {
                        markRead(item, readBy)
                        l.redraw(item)
                    }
                }
            }
        }

        private fun markRead(contact: ContactModel, readBy: Byte) {
            if (readBy == ContactModel.READ_BY_ME) {
                contact.read()
            } else {
                val last = contact.lastMessage
                if (last != null && !last.isReceived) {
                    last.isUnread = false
                }
            }
        }

        /**
         * Stores the reason why the contact cannot be written to, and shows it.
         */
        @JvmStatic
        fun onSetCwe(contactId: Int, message: String, code: Byte) {
            RecyclerController.sDbHandler!!.post {
                storedContact(contactId)?.let {
                    it.setCweMessage(message)
                    it.cweCode = code
                    it.save()
                }
            }
            forEachInstance { l ->
                l.mUiHandler.post {
                    val name = (l.adapter.getItemById(contactId) as? ContactModel)?.name ?: return@post
                    l.adapter.applyToItems(CweUpdater(name, l, message, code))
                }
            }
        }

        @JvmStatic
        fun onTalkChange(contactId: Int, name: String, avatar: String) {
            RecyclerController.sDbHandler!!.post {
                storedContact(contactId)?.let {
                    it.name = name
                    it.setAvatar(avatar)
                    it.save()
                }
            }
            forEachInstance { l ->
                l.mUiHandler.post {
                    val item = l.adapter.getItemById(contactId) as? ContactModel ?: return@post
                    item.name = name
                    item.setAvatar(avatar)
                    l.redraw(item)
                }
            }
        }

        /**
         * Empties the garbage on the server; the callback then clears the stored garbage.
         */
        fun clearGarbage() {
            val params = ApiParams()
            params.put("CK", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "clearGarbage", params)
                    .onSuccess(CleanGarbageCallback)
                    .onFailure(sShowError)
                    .execute()
        }

        /**
         * Runs on the DB thread once the garbage messages are gone.
         */
        @JvmStatic
        fun onCleanGarbage() {
            SpacesApp.base().contactGarbageDao().deleteAll()
            ClearGarbageCallback(0, null)
        }

        @JvmStatic
        fun onLogout() {
            RecyclerController.sDbHandler!!.post {
                SpacesApp.base().contactDao().deleteAll()
                SpacesApp.base().contactGarbageDao().deleteAll()
            }
            RecyclerController.sUiHandler!!.post {
                forEachInstance { it.destroy() }
                sInstances.clear()
            }
        }

        fun getSettings(onSuccess: (MailSettingsModel) -> Unit) {
            ApiQuery.post(ApiQuery.getAction("api/mail"), "getSettings", ApiParams())
                    .onSuccess(SettingsLoadedCallback(onSuccess))
                    .onFailure(sShowError)
                    .execute()
        }

        fun updateSettings(model: MailSettingsModel, onSuccess: () -> Unit) {
            val params = ApiParams()
            params.put("CK", SpacesApp.getInstance().ck)
            params.put("antispam", model.antispam)
            params.put("emailShield", model.emailShield)
            params.put("systemEmails", model.systemEmails)
            params.put("access", model.access)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "updateSettings", params)
                    .onSuccess(UpdateSettingsCallback(onSuccess))
                    .onFailure(sShowError)
                    .execute()
        }

        /**
         * Loads the talk-control info of a talk; the contact takes the talk's title.
         */
        fun getTalkControl(contact: ContactModel, onSuccess: (TalkInfoModel) -> Unit) {
            val params = ApiParams()
            params.put("Talk", contact.talkId)
            params.put("Contact", contact.outerId)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "getInfoByTalkId", params)
                    .onSuccess(TalkControlCallback(contact, onSuccess))
                    .onFailure(sShowError)
                    .execute()
        }

        fun talkNameEdit(contact: ContactModel, name: String, onSuccess: (String) -> Unit) {
            val params = mailParams("Contact", contact)
            params.put("name", name)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "talkNameEdit", params)
                    .onSuccess(TalkNameEditCallback { newName ->
                        contact.name = newName
                        onSuccess(newName)
                    })
                    .onFailure(sShowError)
                    .execute()
        }

        /**
         * avatarId is the id of an uploaded picture.
         */
        fun talkAvatarEdit(contact: ContactModel, avatarId: Int, onSuccess: (String) -> Unit) {
            val params = mailParams("Contact", contact)
            params.put("Avatar", avatarId)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "talkAvatarEdit", params)
                    .onSuccess(TalkAvatarEditCallback(onSuccess))
                    .onFailure(sShowError)
                    .execute()
        }

        fun talkAvatarDelete(contact: ContactModel, onSuccess: (String) -> Unit) {
            ApiQuery.post(ApiQuery.getAction("api/mail"), "talkAvatarDelete", mailParams("Contact", contact))
                    .onSuccess(TalkAvatarDeleteCallback(onSuccess))
                    .onFailure(sShowError)
                    .execute()
        }

        /**
         * With delete the talk also leaves the lists and the tables.
         */
        @JvmStatic
        fun leaveTalk(contact: ContactModel, delete: Boolean, onSuccess: Command?) {
            val params = mailParams("Contact", contact)
            if (delete) {
                params.put("Delete", 1)
            }
            val left = LeaveTalkCallback(contact, onSuccess)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "leaveTalk", params)
                    .onSuccess { code, response ->
                        left(code, response)
                        if (delete && response.optInt("left", 0) == 1) {
                            onContactFullDeleteDone(contact)
                        }
                    }
                    .onFailure(sShowError)
                    .execute()
        }
    }
}
