/*
 * Models a synced contact whose friendship state is tracked as two status values: the current
 * user's (myStatus) and the other side's (friendStatus). It is filled from JSON fields or rebuilt
 * from a Room row by fromEntity, which sets the id, seen and priority columns and then unpacks the
 * binary blob. save goes through saveMany, getSyncEntity and pack before a single DAO insert, so
 * pack and unpack must keep the same field order. getItemActions turns the status pair into menu
 * actions. Their run blocks call requestFriendship or changeSyncStatus on api/friends and, only
 * after the server returns code 0, update myStatus, save and notify SyncContactsController.
 */
package com.mt.app.spaces.models.sync_contacts

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.Log
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.ByteBufferDesc
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.SyncContactsController
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.room.SyncContactEntity

import org.json.JSONObject

class SyncContactModel : ContactModel, SyncItem {
    /**
     * Action codes passed to ItemAction.setAct, so a handler can tell which menu entry
     * getItemActions built.
     */
    object ITEM {
        const val WRITE: Int = 0
        const val REQUEST_FRIENDSHIP: Int = 1
        const val CANCEL_REQUEST_FRIENDSHIP: Int = 2
        const val ALLOW_REQUEST_FRIENDSHIP: Int = 3
        const val DECLINE_REQUEST_FRIENDSHIP: Int = 4
        const val PROFILE: Int = 5
    }

    /**
     * Values held in myStatus and friendStatus. Null or any other number falls through to the wait
     * branches in getStatusInfo and getStatusColor.
     */
    object STATUS {
        const val WAIT: Int = 1
        const val ACCEPTED: Int = 2
        const val DECLINED: Int = 3
    }
    constructor(): super()

    /**
     * The JVM name on the getter keeps it from clashing with the explicit getFriendMessage
     * function below. myStatus and friendStatus use the same pattern.
     */
    @ModelField(json = "friend_message") var friendMessage: String? = null
        @JvmName("friendMessageOf") get
        private set
    @ModelField(json = "name") private var friendName: String? = null
    @ModelField(json = "friend_id") var friendId: Int = 0

    constructor(json: String?) : super(json)
    /**
     * A null JSONObject throws NullPointerException here through the !! operator.
     */
    constructor(jo: JSONObject?) : super(jo!!)

    @ModelField(json = "my_status") var myStatus: Int? = null
        @JvmName("myStatusOf") get
        private set
    @ModelField(json = "friend_status") var friendStatus: Int? = null
        @JvmName("friendStatusOf") get
        private set
    @ModelField(json = "seen") override var isSeen: Boolean = false
    @ModelField(json = "contact_id") var contactId: Int = 0
    /**
     * Has no JSON key. The value is stored as its own entity column rather than in the packed
     * blob, and compareTo uses it to order contacts with the same seen flag.
     */
    @ModelField var priority: Byte = 0
    @ModelField var innerAddress: String? = null

    /**
     * Gives innerAddress an empty string so the !! in getClearedInnerAddress does not throw on a
     * fresh model, unless a later load sets it to null.
     */
    override fun init() {
        super.init()
        isSync = true
        contactId = -1
        isSeen = false
        innerAddress = ""
    }

    /**
     * Each status, message and name field has three accessors. The set form returns this for
     * chaining, while the update form returns nothing and is what the action handlers call.
     */
    fun getMyStatus(): Int? { return myStatus }
    fun setMyStatus(status: Int?): SyncContactModel { myStatus = status; return this }
    fun updateMyStatus(status: Int?) { myStatus = status }

    fun getFriendStatus(): Int? { return friendStatus }
    fun setFriendStatus(status: Int?): SyncContactModel { friendStatus = status; return this }
    fun updateFriendStatus(status: Int?) { friendStatus = status }

    fun getFriendMessage(): String? { return friendMessage }
    fun setFriendMessage(message: String?): SyncContactModel { friendMessage = message; return this }
    fun updateFriendMessage(message: String?) { friendMessage = message }

    fun getFriendName(): String? { return friendName }
    fun setFriendName(name: String?): SyncContactModel { friendName = name; return this }
    fun updateFriendName(name: String?) { friendName = name }

    /**
     * Reading throws if avatarForce is null, and writing delegates to setAvatar.
     */
    override var avatar: String
        get() = avatarForce!!
        set(url) {
            setAvatar(url)
        }

    /**
     * Posts syncOffer with CK, the message and the outer id. On success it copies name and
     * friend_id from the response when present and then passes the response code to the listener;
     * callers treat 0 as success. On failure the listener runs only if a response body exists, so
     * a failure with a null body produces no callback.
     */
    override fun requestFriendship(message: String, listener: (code: Int) -> Unit) {
        ApiParams().apply {
            put("CK", SpacesApp.instance.ck)
            put("message", message)
            put("Contact", this@SyncContactModel.getOuterId())
        }.let {
            ApiQuery.post(ApiQuery.getAction("api/friends"), "syncOffer", it)
                .onSuccess { _: Int, response: JSONObject ->
                    if (response.has("name")) {
                        this@SyncContactModel.setFriendName(response.getString("name"))
                    }
                    if (response.has("friend_id")) {
                        this@SyncContactModel.friendId = response.getInt("friend_id")
                    }

                    listener.let { lt -> lt(response.getInt("code")); return@onSuccess }
                }
                .onFailure { _: Int, response: JSONObject? ->
                    listener.let { lt -> if(response != null) lt(response.getInt("code")); return@onFailure }
                }
                .execute()
        }
    }

    /**
     * Posts changeSyncOfferStatus with the given status and reports the server code. Local fields
     * are not touched here, so each caller updates myStatus itself after a code of 0.
     */
    fun changeSyncStatus(status: Int, listener: (code: Int) -> Unit?) {
        ApiParams().apply {
            put("CK", SpacesApp.instance.ck)
            put("Contact", this@SyncContactModel.getOuterId())
            put("Status", status)
        }.let {
            ApiQuery.post(ApiQuery.getAction("api/friends"), "changeSyncOfferStatus", it)
                .onSuccess { _: Int, response: JSONObject -> listener(response.getInt("code")) }
                .onFailure { _: Int, response: JSONObject? ->
                    listener.let { lt -> if(response != null) lt(response.getInt("code")); return@onFailure }
                }
                .execute()
        }
    }

    /**
     * Reading always yields true whatever was assigned, although the setter still forwards the
     * value to the superclass.
     */
    override var isSync: Boolean
        get() = true
        set(bool) {
            super.isSync = bool
        }

    /**
     * Declines are checked first, and the user's own decline wins over the friend's. For example,
     * myStatus ACCEPTED with friendStatus WAIT gives sync_status_i_wait, and myStatus WAIT with
     * friendStatus ACCEPTED gives sync_status_friend_wait. Null statuses give sync_status_wait.
     */
    fun getStatusInfo(): String {
        return SpacesApp.s(
            if (myStatus == STATUS.DECLINED) {
                R.string.sync_status_i_decline
            } else if (friendStatus == STATUS.DECLINED) {
                R.string.sync_status_friend_decline
            } else if (myStatus == STATUS.WAIT) {
                if (friendStatus == STATUS.WAIT)
                    R.string.sync_status_wait
                else if (friendStatus == STATUS.ACCEPTED)
                    R.string.sync_status_friend_wait
                else
                    R.string.sync_status_wait
            } else if (myStatus == STATUS.ACCEPTED) {
                if (friendStatus == STATUS.WAIT)
                    R.string.sync_status_i_wait
                else if (friendStatus == STATUS.ACCEPTED)
                    R.string.sync_status_accepted
                else
                    R.string.sync_status_wait
            } else {
                R.string.sync_status_wait
            }
        )
    }

    /**
     * A decline on either side gives the decline colour; otherwise an accept on either side gives
     * the accept colour. For example, my WAIT with friend ACCEPTED is coloured as accepted.
     */
    fun getStatusColor(): Int {
        return SpacesApp.c(
            if (myStatus == STATUS.DECLINED || friendStatus == STATUS.DECLINED)
                R.color.sync_status_color_decline
            else if (myStatus == STATUS.ACCEPTED || friendStatus == STATUS.ACCEPTED)
                R.color.sync_status_color_accept
            else
                R.color.sync_status_color_wait
        )
    }

    /**
     * Unseen contacts sort before seen ones. Among contacts with the same seen flag, higher
     * priority comes first: priorities 3 versus 5 give 1, so 3 sorts after 5. Ties fall to the
     * larger outer id first. Against a SyncInfoModel this returns -1 only when this contact is
     * unseen and the other is seen. Null, equal or other types return 0.
     */
    override fun compareTo(another: SortedModel?): Int {
        if (another != null && !this.equals(another)) {
            when (another) {
                is SyncContactModel -> return if (isSeen != another.isSeen) {
                    if (isSeen) 1 else -1
                } else if (priority != another.priority) {
                    if (priority <= another.priority) 1 else -1
                } else {
                    if (getOuterId() <= another.getOuterId()) 1 else -1
                }
                is SyncInfoModel -> return if (isSeen == another.isSeen) 1 else if (isSeen) 1 else -1
            }
        }
        return 0
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Prints the name followed by 1 or 0 for the seen flag.
     */
    override fun toString(): String {
        return "$name ${if(isSeen) 1 else 0}"
    }

    /**
     * When both sides have accepted, only WRITE and PROFILE are returned, early. Otherwise REQUEST
     * is added if the user has not accepted and the friend has not declined, then CANCEL if the
     * user accepted and the friend has not, then DECLINE unless the user declined, else ALLOW.
     * Examples: WAIT/WAIT gives request and decline; ACCEPTED/WAIT gives cancel and decline;
     * DECLINED/WAIT gives request and allow.
     */
    fun getItemActions(ctx: Context): List<ItemAction> {
        val actions: MutableList<ItemAction> = mutableListOf()

        if (myStatus == STATUS.ACCEPTED && friendStatus == STATUS.ACCEPTED) {
            val self = this

            actions.add(
                ItemAction()
                    .setAct(ITEM.WRITE)
                    .setName(SpacesApp.s(R.string.sync_reply))
                    .setRun {
                        // Looks up an existing mail contact by friendId while a progress dialog is
                        // shown, then opens MailDialogActivity with a contact under the "data"
                        // extra.
                        Toolkit.showProgressDialog(R.string.searching_contact, ctx);
                        ApiParams()
                            .apply { put("User_id", self.friendId) }
                            .let { pm ->
                                ApiQuery.post(ApiQuery.getAction("api/mail"), "findContact", pm)
                                    .onSuccess { _: Int, response: JSONObject ->
                                        Toolkit.hideProgressDialog();
                                        Intent(ctx, MailDialogActivity::class.java).apply {
                                                try {
                                                    // Throws when the response has no contact object,
                                                    // which falls into the catch and builds a new
                                                    // contact from this model instead.
                                                    val contact = ContactModel(response.getJSONObject("contact"));
                                                    contact.setNew(false);
                                                    putExtra("data", contact as Parcelable);
                                                } catch (e: Exception) {
                                                    // The fallback contact is marked new and carries the
                                                    // friend's name and user id, so the mail dialog can
                                                    // address the friend directly.
                                                    val contact = self.toContact();
                                                    contact.setNew(true);
                                                    contact.setName(self.getFriendName())
                                                    contact.setUserId(self.friendId);
                                                    putExtra("data", contact as Parcelable);
                                                }
                                            }
                                            .let { ctx.startActivity(it) }
                                    }.onFailure { _: Int, response: JSONObject? ->
                                        Toolkit.hideProgressDialog();
                                        // A failed lookup opens the same dialog with a new contact
                                        // built exactly like the catch branch above.
                                        Intent(ctx, MailDialogActivity::class.java).apply {
                                                val contact = self.toContact();
                                                contact.setNew(true);
                                                contact.setName(self.getFriendName())
                                                contact.setUserId(self.friendId);
                                                putExtra("data", contact as Parcelable);
                                            }
                                            .let { ctx.startActivity(it) }
                                    }
                                    .execute()
                            }
                    }
            )

            actions.add(
                ItemAction()
                    .setAct(ITEM.PROFILE)
                    .setName(SpacesApp.s(R.string.sync_profile))
                    .setRun {
                        // Opens the friend's site page, whose URL is built from the friend name.
                        MainActivity.redirectOnClick(
                            null,
                            InfoModel.getInstance().getMySiteUrl(self.getFriendName())
                        )
                    }
            )

            return actions
        }

        else {
            if (myStatus != STATUS.ACCEPTED && friendStatus != STATUS.DECLINED) {
                val self = this
                actions.add(
                    ItemAction()
                        .setAct(ITEM.REQUEST_FRIENDSHIP)
                        .setName(SpacesApp.s(R.string.sync_add_to_friends))
                        .setRun {
                            // the friend has already accepted, so request without asking for a message
                            if (self.friendStatus == STATUS.ACCEPTED) {
                                // Sends the request with an empty message. On code 0 it marks the
                                // user's side ACCEPTED, persists the change and refreshes the
                                // list; any other code is shown as its error text.
                                self.requestFriendship("") {
                                    if (it == 0) {
                                        SpacesApp.instance.showToast(
                                            R.string.friendship_send_accepted,
                                            0
                                        )
                                        self.updateMyStatus(STATUS.ACCEPTED)
                                        self.save()
                                        SyncContactsController.notifyDataSetChanged()
                                    } else {
                                        SpacesApp.instance.showToast(
                                            ApiQuery.getCodeString(it),
                                            0
                                        )
                                    }
                                }
                                return@setRun
                            }

                            // Prompts for an optional message to the friend before the request is
                            // sent.
                            val builder = AlertDialog.Builder(ctx, R.style.Theme_Spaces_Dialog)
                            builder.setTitle(R.string.sync_add_to_friends)
                            val input = EditText(ctx)
                            input.layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT
                            )
                            input.setHint(R.string.message_to_friend_hint)
                            builder.setView(input)

                            // Sends whatever text was typed, possibly empty, and applies the same
                            // code-0 handling as the branch without a message.
                            builder.setPositiveButton(
                                R.string.add
                            ) { _, _ ->
                                self.requestFriendship(input.text.toString()) {
                                    if (it != 0) {
                                        SpacesApp.instance.showToast(ApiQuery.getCodeString(it), 0)
                                    } else {
                                        SpacesApp.instance.showToast(R.string.friendship_send, 0)
                                        self.updateMyStatus(STATUS.ACCEPTED)
                                        self.save()
                                        SyncContactsController.notifyDataSetChanged()
                                    }
                                }
                            }
                            builder.setNegativeButton(
                                R.string.cancel
                            ) { dialog, _ -> dialog.cancel() }

                            builder.show()
                        }
                )
            }
        }

        // Withdraws the user's acceptance while the friend has not yet accepted.
        if (myStatus == STATUS.ACCEPTED && friendStatus != STATUS.ACCEPTED) {
            val self = this
            actions.add(
                ItemAction()
                    .setAct(ITEM.CANCEL_REQUEST_FRIENDSHIP)
                    .setName(SpacesApp.s(R.string.sync_cancel_add_to_friends))
                    .setRun {
                        // Setting WAIT on the server withdraws the offer. The local status changes
                        // only after code 0.
                        self.changeSyncStatus(STATUS.WAIT) {
                            if (it != 0) {
                                SpacesApp.instance.showToast(ApiQuery.getCodeString(it), 0)
                            } else {
                                SpacesApp.instance.showToast(R.string.friendship_send_cancel, 0)
                                self.updateMyStatus(STATUS.WAIT)
                                self.save()
                                SyncContactsController.notifyDataSetChanged()
                            }
                        }
                    }
            )
        }


        // Exactly one of decline or allow is offered, depending on whether the user has already
        // declined.
        if (myStatus != STATUS.DECLINED) {
            val self = this
            actions.add(
                ItemAction()
                    .setAct(ITEM.DECLINE_REQUEST_FRIENDSHIP)
                    .setName(SpacesApp.s(R.string.sync_decline_add_to_friends))
                    .setRun {
                        self.changeSyncStatus(STATUS.DECLINED) {
                            if (it != 0) {
                                SpacesApp.instance.showToast(ApiQuery.getCodeString(it), 0)
                            } else {
                                SpacesApp.instance.showToast(R.string.friendship_declined, 0)
                                self.updateMyStatus(STATUS.DECLINED)
                                self.save()

                                SyncContactsController.notifyDataSetChanged()
                            }
                        }
                    }
            )
        } else {
            val self = this
            actions.add(
                ItemAction()
                    .setAct(ITEM.ALLOW_REQUEST_FRIENDSHIP)
                    .setName(SpacesApp.s(R.string.sync_allow_add_to_friends))
                    .setRun {
                        // Allowing resets the user's status to WAIT rather than ACCEPTED, so the
                        // next menu offers the request action again.
                        self.changeSyncStatus(STATUS.WAIT) {
                            if (it != 0) {
                                SpacesApp.instance.showToast(ApiQuery.getCodeString(it), 0)
                            } else {
                                SpacesApp.instance.showToast(R.string.friendship_allowed, 0)
                                self.updateMyStatus(STATUS.WAIT)
                                self.save()

                                SyncContactsController.notifyDataSetChanged()
                            }
                        }
                    }
            )
        }

        return actions
    }

    /**
     * Reads the fields after the superclass data in the fixed order contactId, innerAddress,
     * myStatus, friendStatus, friendMessage, friendName, friendId. This order must mirror pack, or
     * every later field is misread.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): SyncContactModel {
        super.unpack(stream, readConstructor, exception)

        contactId = stream.readInt32(exception)
        innerAddress = stream.readString(exception)

        myStatus = stream.readInt32(exception)
        friendStatus = stream.readInt32(exception)
        friendMessage = stream.readString(exception)
        friendName = stream.readString(exception)
        friendId = stream.readInt32(exception)

        return this
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): SyncContactModel {
        super.pack(stream, constructor)

        stream.writeInt32(contactId)
        stream.writeString(innerAddress)

        // Both statuses must be non-null or pack throws. In getSyncEntity that exception is caught
        // and logged, and entity.data is then not assigned.
        stream.writeInt32(myStatus!!)
        stream.writeInt32(friendStatus!!)
        stream.writeString(friendMessage)
        stream.writeString(friendName)
        stream.writeInt32(friendId)

        return this
    }

    /**
     * Persists this single contact through the array overload of saveMany.
     */
    override fun save(): Boolean {
        return saveMany(arrayOf(this))
    }

    /**
     * Stores id, seen and priority as separate columns and packs the rest into a pooled buffer
     * sized by getObjectSize. The buffer goes back to the pool in finally, even when packing
     * fails.
     */
    fun getSyncEntity(): SyncContactEntity {
        val entity = SyncContactEntity()

        entity.id = getOuterId().toLong()
        entity.seen = isSeen
        entity.priority = priority.toInt()

        val abd = BaseModel.buffersStorage.getFreeBuffer(getObjectSize())
        try {
            pack(abd!!)
            entity.data = abd.array()
        } catch (e: Exception) {
            Log.e("ERROR", "ERROR, WHILE MAKE SYNC CONTACT ENTITY $e")
        } finally {
            BaseModel.buffersStorage.reuseFreeBuffer(abd)
        }

        return entity
    }

    /**
     * Keeps an address that contains @ as it is; otherwise strips every non-digit. For example,
     * "+1 (555) 01-23" becomes "15550123". Throws if innerAddress is null.
     */
    private fun getClearedInnerAddress(): String? {
        val addrToShow = innerAddress!!
        return if (addrToShow.contains("@")) {
            innerAddress
        } else {
            innerAddress!!.replace(Regex("\\D+"), "")
        }
    }

    /**
     * Appends the cleaned address in parentheses when it differs from the name. For example, name
     * "Ann" with address "+1 555" becomes "Ann (1555)".
     */
    override fun toContact(): ContactModel {
        val ctc = super.toContact()!!

        ctc.isSync = true
        if (this.name != this.getClearedInnerAddress()) {
            ctc.setName(this.name + " (" + this.getClearedInnerAddress() + ")")
        }

        return ctc
    }

    /**
     * Compares only seen, priority, both statuses and avatar. A change to only the name or friend
     * message therefore does not count as different content.
     */
    override fun areContentsTheSame(o: Any): Boolean {
        if (o !is SyncContactModel)
            return false

        return isSeen == o.isSeen
                && priority == o.priority
                && myStatus == o.myStatus
                && friendStatus == o.friendStatus
                && avatar == o.avatar
    }

    /**
     * Storage keys for this model. FRIEND_NAME maps to "name", matching the JSON key of
     * friendName.
     */
    object Contract : ContactModel.Contract() {
        const val INNER_ID = "inner_id"
        const val CONTACT_ID = "contact_id"
        const val SEEN = "seen"
        const val PRIORITY = "priority"
        const val INNER_ADDRESS = "inner_address"
        const val MY_STATUS = "my_status"
        const val FRIEND_STATUS = "friend_status"
        const val FRIEND_MESSAGE = "friend_message"
        const val FRIEND_NAME = "name"
        const val FRIEND_ID = "friend_id"
    }

    companion object {
        /**
         * Converts the collection to an array and hands it to ContactModel.saveMany, not to the
         * sync-entity overload below.
         */
        fun saveMany(contacts: Collection<ContactModel>): Boolean {
            return ContactModel.saveMany(contacts.toTypedArray())
        }

        /**
         * Builds one entity per contact and inserts them all in a single DAO call. Any exception
         * is logged and turned into false; an empty array inserts an empty list.
         */
        fun saveMany(contacts: Array<SyncContactModel>): Boolean {
            val entities: MutableList<SyncContactEntity> = mutableListOf()

            for (contact in contacts) {
                entities.add(contact.getSyncEntity())
            }

            return try {
                SpacesApp.base().syncContactDao().insert(entities)
                true
            } catch (e: Exception) {
                Log.e("ERROR", "CONTACT SAVE MANY ERROR $e");
                false
            }
        }

        /**
         * The seen count is always reported as 0.
         */
        val seen: Int get() = 0
        /**
         * Returns the cached count at once and refreshes it in the background. When the stored
         * count differs, ACTION_SYNC_SEEN_CHANGED is posted so observers can read the new value.
         * The first read returns 0.
         */
        val unseen: Int get() {
            SpacesApp.runBackground({
                val current = sUnseen
                sUnseen = SpacesApp.base().syncContactDao().newCount()
                if (current != sUnseen) {
                    Observation.getInstance().post(Observation.ACTION_SYNC_SEEN_CHANGED)
                }
            })

            return sUnseen
        }

        private var sUnseen: Int = 0

        /**
         * Parcelable creator that Android requires, built by the shared PJModel helper.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()

        /**
         * Sets the columns kept outside the blob before unpacking the packed data into the new
         * model.
         */
        fun fromEntity(entity: SyncContactEntity): SyncContactModel {
            val item = SyncContactModel()
            item.setOuterId(entity.id.toInt())
            item.isSeen = entity.seen
            item.priority = entity.priority.toByte()
            item.unpack(ByteBufferDesc(entity.data))
            return item
        }
    }
}
