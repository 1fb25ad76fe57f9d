/*
 * Models one mail dialog, which is either a single contact or a group talk, filled from server
 * JSON through ModelField-annotated properties and setAttributes, and stored through a binary
 * pack/unpack pair whose field order must stay in step. For storage, the model is packed into a
 * pooled buffer and wrapped in a Room entity: list value 4 goes to the garbage table and any other
 * list goes to the contact table, while fromEntity unpacks it back. Identity (userHash, equals)
 * combines outerId with whether the contact sits in list 4. getItemActions builds the context menu
 * from the source list, the talk state and the write-error message, and online-status changes are
 * pushed to weakly held listeners.
 */
package com.mt.app.spaces.models.mail

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.TalkMembersActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.mail_dialog.fragments.TalkControlFragment
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.ByteBufferDesc
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.ContactsController
import com.mt.app.spaces.fragments.BanFragment
import com.mt.app.spaces.fragments.MailAttachesFragment
import com.mt.app.spaces.interfaces.IOnlineDetectorModel
import com.mt.app.spaces.models.author.AuthorModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.user.OnlineStatusModel
import com.mt.app.spaces.room.ContactEntity
import com.mt.app.spaces.room.GarbageContactEntity
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * The IOnlineDetectorModel side is served by the userId override and setOnline, which reports a
 * change only when the online flag actually flips.
 */
open class ContactModel : BaseModel, IOnlineDetectorModel {
    @BaseModel.HTML
    @ModelField(json = Contract.NAME)
    var name: String? = null
    /**
     * The setter stores into the backing field, but every read goes through getHtml keyed by the
     * property name. Callers therefore see the processed HTML text, not the raw stored string.
     */
    @BaseModel.HTML
    @ModelField(json = Contract.TALK_NAME)
    var talkName: String? = null
        get() = getHtml("talkName").toString()

    /**
     * init sets this to -1. A negative id on a non-external contact makes isTalk true, and talkId
     * only exposes mTalkId while this stays negative.
     */
    @ModelField(json = Contract.USER_ID)
    private var mUserId: Int = 0
    /**
     * Set only from JSON or from the optional avatar block in unpack. areContentsTheSame compares
     * it, so an avatar change triggers a list rebind.
     */
    @ModelField(json = Contract.AVATAR)
    var avatarModel: PreviewPictureModel? = null
        private set
    /**
     * setAttributes derives this from avatar.previewURL with the query string removed. A sync
     * contact ignores it in both avatar and avatarBitmap.
     */
    @ModelField(json = Contract.AUTHOR_AVATAR)
    var avatarForce: String? = null
    /**
     * Filled only by loadSubtitle. pack does not write it, so it is empty again after a
     * pack/unpack round trip.
     */
    var talkSubtitle: String? = null
        private set
    @ModelField(json = Contract.FAV_CNT)
    var favCnt: Int = 0
    @ModelField(json = Contract.IN_CNT)
    var inCnt: Int = 0
    @ModelField(json = Contract.OUT_CNT)
    var outCnt: Int = 0
    /**
     * Unread counter. read() zeroes it, and updateLastMessage decrements it when an unread last
     * message is deleted.
     */
    @ModelField(json = Contract.NEW_CNT)
    var newCnt: Int = 0

    @ModelField(json = Contract.GENDER)
    var gender: Byte = 0
    @ModelField(json = Contract.UPDATED)
    var updated: Long = 0
    @ModelField(json = Contract.BLOCKED)
    private var mBlocked: Boolean = false
    val isBlocked: Boolean
        get() = mBlocked
    @ModelField(json = Contract.EXTERNAL)
    var isExternal: Boolean = false
    @ModelField(json = Contract.SYSTEM)
    var isSystem: Boolean = false
    @ModelField(json = Contract.FROZEN)
    private var mFrozen: Boolean = false
    val isFrozen: Boolean
        get() = mFrozen
    @ModelField(json = Contract.OUTSIDE)
    var isOutside: Boolean = false
    @ModelField(json = Contract.NEW)
    private var mNew: Boolean = false
    /**
     * An empty string means the user may write. getItemActions hides the talk actions, leave and
     * block whenever it holds text.
     */
    @Volatile
    @ModelField
    private var mCweMessage: String? = null
    /**
     * Holds CWE_NONE when the server sends no can_write_error. It falls back to CWE_TALK when the
     * error object carries no code.
     */
    @ModelField
    var cweCode: Byte = 0
    @ModelField(json = Contract.SYNC)
    open var isSync: Boolean = false
    /**
     * getTextAddr falls back to name when this is empty.
     */
    @ModelField(json = Contract.TEXT_ADDR)
    private var mTextAddr: String? = null
    @ModelField(json = Contract.LAST_TIME)
    private var mLastTime: Int = 0
    /**
     * The value 4 selects the garbage table in save, saveMany and searchList. getItemActions
     * compares its listFrom argument against 0, 2, 3, 4 and 6.
     */
    @ModelField(json = Contract.LIST)
    var list: Int = 0
    /**
     * Copied into the contactType column of both entity kinds. setContactType writes list, not
     * this field.
     */
    @ModelField
    var mContactType: Int = 0
    /**
     * Not annotated and not packed, so it lives only in memory. The block action is offered only
     * while it is non-null.
     */
    var lastReceivedMessage: MessageModel? = null
    @ModelField(json = Contract.LAST_RECEIVED_MESSAGE_ID)
    var lastReceivedMessageId: Int = 0
    /**
     * setOnline mutates this object in place. When it is null, online changes are ignored and
     * isOnline is false.
     */
    @ModelField(json = Contract.ONLINE_STATUS)
    var onlineStatus: OnlineStatusModel? = null
        private set

    /*
        Список получателей для создаваемого диалога
     */
    @ModelField
    private var mReceivers: List<String>? = null

    /**
     * Read through talkId, which returns 0 instead of this value for external contacts and for
     * contacts with a non-negative user id.
     */
    @ModelField(json = Contract.TALK_ID)
    private var mTalkId: Int = 0

    /**
     * Sort key for compareTo. updateLastMessage overwrites it with the stored last message's date,
     * or with 0 when there is none.
     */
    @ModelField(json = Contract.MTIME)
    var mtime: Int = 0

    @ModelField(json = Contract.LAST_MESSAGE)
    var lastMessage: MessageModel? = null
        set(value) {
            field = value
        }

    @ModelField(json = Contract.AUTHOR)
    var author: AuthorModel? = null

    /**
     * Builds params carrying only the CK token of the running app instance.
     */
    private fun getDefaultRequestParams(): ApiParams {
        val params = ApiParams()
        params.put("CK", SpacesApp.getInstance().ck)
        return params
    }

    /**
     * Callback fired by setOnline when a contact's online flag changes.
     */
    interface OnContactStateChangedListener {
        fun onContactStateChanged(contact: ContactModel)
    }

    /**
     * Held weakly so a registered screen can be collected without unregistering. Cleared
     * references are pruned during every walk of the list.
     */
    private val mOnContactStateChangedListeners = ArrayList<WeakReference<OnContactStateChangedListener>>()

    /**
     * Reads exactly the sequence pack writes: a fixed run of scalars, then four optional blocks
     * (last message, avatar, online status, author), each preceded by a boolean presence flag. If
     * the scalar part fails, the error is logged and rethrown.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ContactModel {
        super.unpack(stream, readConstructor, exception)
        try {
            this.name = stream.readString((exception))
            this.mUserId = stream.readInt32(exception)
            this.avatarForce = stream.readString((exception))
            this.favCnt = stream.readInt32(exception)
            this.inCnt = stream.readInt32(exception)
            this.outCnt = stream.readInt32(exception)
            this.newCnt = stream.readInt32(exception)
            this.gender = stream.readByte(exception)
            this.isExternal = stream.readBool(exception)
            this.isSystem = stream.readBool(exception)
            this.mBlocked = stream.readBool(exception)
            this.mFrozen = stream.readBool(exception)
            this.updated = stream.readInt64(exception)
            this.mCweMessage = stream.readString((exception))
            // The code travels as a 32-bit int and is narrowed back to a byte, which matches pack
            // widening it with toInt.
            this.cweCode = stream.readInt32(exception).toByte()
            this.isSync = stream.readBool(exception)
            this.mTextAddr = stream.readString((exception))
            this.mLastTime = stream.readInt32(exception)
            this.list = stream.readInt32(exception)
            this.lastReceivedMessageId = stream.readInt32(exception)
            // talkName is the last scalar. Adding a field here requires the same position in pack,
            // or every stored contact will misread.
            this.talkName = stream.readString((exception))
        } catch (e: Exception) {
            Log.e("ERROR", "bad unpack $e")
            throw e
        }
        // When the last message carries a sender name, an author is synthesised from it. A packed
        // author block read further down replaces that author.
        if (stream.readBool(exception)) {
            val msg = MessageModel().unpack(stream, true, exception)
            msg.contact = this
            lastMessage = msg
            if (!TextUtils.isEmpty(msg.mFromName)) {
                // The contact read here is this model, assigned to msg.contact just above.
                val contact = lastMessage?.contact
                if (contact != null) {
                    val author = AuthorUserModel()
                    author.mOnlineStatus = lastMessage?.mFromOnlineStatus
                    author.setName(lastMessage?.mFromName)
                    contact.author = author
                }
            }
        }

        // Presence flag for the avatar block.
        if (stream.readBool(exception)) {
            avatarModel = PreviewPictureModel().unpack(stream, true, exception)
        }

        // Presence flag for the online-status block.
        if (stream.readBool(exception)) {
            onlineStatus = OnlineStatusModel().unpack(stream, true, exception)
        }

        // Presence flag for the author block. When present, it overrides the author built from the
        // last message.
        if (stream.readBool(exception)) {
            author = AuthorUserModel().unpack(stream, true, exception)
        }

        return this
    }

    /**
     * Writes in the same order unpack reads. Unlike unpack, any exception is only logged, so the
     * stream may end partway through the record.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): ContactModel {
        super.pack(stream, constructor)
        try {
            stream.writeString(this.name)
            stream.writeInt32(this.mUserId)
            stream.writeString(this.avatarForce)
            stream.writeInt32(this.favCnt)
            stream.writeInt32(this.inCnt)
            stream.writeInt32(this.outCnt)
            stream.writeInt32(this.newCnt)
            stream.writeByte(this.gender)
            stream.writeBool(this.isExternal)
            stream.writeBool(this.isSystem)
            stream.writeBool(this.mBlocked)
            stream.writeBool(this.mFrozen)
            stream.writeInt64(this.updated)
            stream.writeString(this.mCweMessage)
            stream.writeInt32(this.cweCode.toInt())
            stream.writeBool(this.isSync)
            stream.writeString(this.mTextAddr)
            stream.writeInt32(this.mLastTime)
            stream.writeInt32(this.list)
            stream.writeInt32(this.lastReceivedMessageId)
            stream.writeString(this.talkName)
            // For each nullable sub-object, a false flag is written when it is absent; otherwise
            // true is written followed by its own packed bytes. The last message is packed with
            // constructor value 1.
            if (lastMessage == null) {
                stream.writeBool(false)
            } else {
                stream.writeBool(true)
                lastMessage!!.pack(stream, 1)
            }
            if (avatarModel == null) {
                stream.writeBool(false)
            } else {
                stream.writeBool(true)
                avatarModel!!.pack(stream)
            }
            if (onlineStatus == null) {
                stream.writeBool(false)
            } else {
                stream.writeBool(true)
                onlineStatus!!.pack(stream)
            }
            if (author == null) {
                stream.writeBool(false)
            } else {
                stream.writeBool(true)
                author!!.pack(stream)
            }
        } catch (e: Exception) {
            Log.e("ERROR", e.toString())
        }

        return this
    }

    /**
     * After the base class reads the stream, userHash is derived from outerId and list unless the
     * base already set it.
     */
    constructor(stream: AbstractSerializedData?, exception: Boolean) : super(stream!!, exception) {
        if (userHash == 0) {
            userHash = contactHashCode()
        }
    }

    /**
     * Same userHash derivation as the stream constructor, applied after parcel restoration.
     */
    constructor(parcel: Parcel) : super(parcel) {
        if (userHash == 0) {
            userHash = contactHashCode()
        }
    }

    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)
    }

    /**
     * Resets to a blank dialog. The -1 ids mark unknown user and talk, and an empty receiver list
     * keeps isUncreatedTalk false until setReceivers fills it.
     */
    override fun init() {
        super.init()
        this.mUserId = -1
        this.name = ""
        this.avatarForce = ""
        this.favCnt = 0
        this.inCnt = 0
        this.outCnt = 0
        this.newCnt = 0
        this.lastMessage = null
        this.mNew = false
        this.isOutside = false
        this.isExternal = false
        this.updated = 0
        this.mCweMessage = ""
        this.cweCode = CWE_NONE
        this.isSync = false
        this.mTextAddr = ""
        this.mContactType = 0
        this.mReceivers = ArrayList()
        this.mTalkId = -1
        this.avatarModel = null
        this.talkSubtitle = ""
        this.onlineStatus = null
        this.author = null
        this.talkName = ""
    }

    override fun inlineToString(): String {
        return name ?: ""
    }

    override fun getNameForMultiCheck(): String {
        return "contacts"
    }

    /**
     * Writes list, which also decides the garbage table and the identity computed by
     * contactHashCode.
     */
    fun setContactType(contactType: Int) {
        list = contactType
    }

    fun generateLayout() {
    }

    /**
     * Picks the table by list: 4 stores garbageEntity, anything else stores entity. Any exception
     * from packing or insertion is logged and reported as false.
     */
    override fun save(): Boolean {
        return try {
            if (list == 4) {
                SpacesApp.base().contactGarbageDao().insert(garbageEntity)
            } else {
                SpacesApp.base().contactDao().insert(entity)
            }
            true
        } catch (throwable: Exception) {
            Log.e("ERROR", "CONTACT SAVE ERROR $throwable")
            false
        }
    }

    /**
     * Receivers are cleared first, so a JSON-built contact is never an uncreated talk. The avatar
     * URL is cut at its first question mark, so "a.jpg?s=80" becomes "a.jpg". It is written back
     * into the JSON as author_avatar before super maps fields, so the annotated avatarForce picks
     * it up. A missing avatar or previewURL leaves avatarForce unchanged.
     */
    override fun setAttributes(json: JSONObject) = apply {
        mReceivers = null
        try {
            val url = json.getJSONObject("avatar").getString("previewURL")
            this.avatarForce = Regex("\\?.*$").replaceFirst(url, "")
            json.put("author_avatar", this.avatarForce)
        } catch (throwable: JSONException) {
            // no op
        }
        super.setAttributes(json)
        // Runs after the base mapping so the write-error fields reflect this JSON.
        setCwe(json)

        // When online_status is present, this replaces any JSON author with one built from the
        // fields just mapped: id, status, name, blocked and frozen.
        try {
            if (json.has(Contract.ONLINE_STATUS)) {
                val tmp = AuthorUserModel()
                tmp.mId = mUserId
                tmp.mOnlineStatus = onlineStatus
                tmp.setName(name)
                tmp.setBlocked(isBlocked)
                tmp.setFrozen(isFrozen)
                author = tmp
            }
        } catch (e: JSONException) {
            //no op
        }
    }

    /*
        Contacts in the garbage list are told apart from the same contact in other lists
     */
    private val searchList: Int
        get() = if (list != 4) 0 else 4

    /**
     * Assigns only on change.
     */
    override fun setLastTime(lastTime: Int) {
        if (mLastTime != lastTime) mLastTime = lastTime
    }

    fun getLastTime(): Int {
        return mLastTime
    }

    /**
     * Reuses an existing userHash. Otherwise, with a known outerId, it adds the list marker:
     * outerId 10 gives 10*27+0+27 = 297 outside the garbage list and 301 inside it. Without an
     * outerId it falls back to the base hashCode.
     */
    private fun contactHashCode(): Int {
        return if (userHash != 0) userHash
        else if (outerId != -1) (outerId * 27 + searchList + 27)
        else super.hashCode()
    }

    constructor() : super()

    /**
     * mReceivers is nulled before and again inside setAttributes. userHash is taken after
     * attributes are applied, so it sees the real outerId and list.
     */
    constructor(attributes: JSONObject) : this() {
        this.mReceivers = null
        setAttributes(attributes)
        if (userHash == 0) {
            userHash = contactHashCode()
        }
    }

    /**
     * Restores from a saved state string through the base class, then derives userHash as the
     * other constructors do.
     */
    constructor(state: String?) : super(state) {
        if (userHash == 0) {
            userHash = contactHashCode()
        }
    }

    override val userId: Int
        get() = mUserId

    fun setUserId(id: Int): ContactModel {
        this.mUserId = id
        return this
    }

    /**
     * Plain decrement with no lower bound. It is only called from updateLastMessage when an unread
     * last message is removed.
     */
    private fun decNew(): ContactModel {
        newCnt--
        return this
    }

    private fun setNewCnt(value: Int): ContactModel {
        newCnt = value
        return this
    }

    fun incOut(): ContactModel {
        outCnt++
        return this
    }

    /**
     * Marks the dialog read locally: zero unread count and, if present, the last message flagged
     * as read.
     */
    fun read(): ContactModel {
        setNewCnt(0)
        if (lastMessage != null) lastMessage!!.isUnread = false
        return this
    }

    fun setAvatar(value: String?): ContactModel {
        this.avatarForce = value
        return this
    }

    /**
     * Renamed on the JVM so it does not clash with the accessor generated for the name property.
     */
    @JvmName("nameOf")
    fun getName() = name

    /**
     * Renamed on the JVM for the same clash with the generated setter.
     */
    @JvmName("putName")
    fun setName(value: String?) {
        name = value
    }

    fun setExternal(mExternal: Boolean): ContactModel {
        this.isExternal = mExternal
        return this
    }

    fun setNew(mNew: Boolean): ContactModel {
        this.mNew = mNew
        return this
    }

    /**
     * Sync contacts send outerId as Contact with method syncOffer; others send the name with
     * offer, and name!! throws if it is null. The listener gets the server code on success, and on
     * failure only when a response body exists.
     */
    open fun requestFriendship(message: String, listener: (code: Int) -> Unit) {
        val params = ApiParams()
        params.put("CK", SpacesApp.getInstance().ck)
        params.put("message", message)
        if (isSync) {
            params.put("Contact", outerId)
        } else {
            params.put("user", name!!)
        }
        val method = if (isSync) "syncOffer" else "offer"
        ApiQuery.post(ApiQuery.getAction("api/friends"), method, params)
                .onSuccess { i, response ->
                    listener.invoke(response.getInt("code"))
                }
                .onFailure { i, response ->
                    if (response != null) {
                        listener.invoke(response.getInt("code"))
                    }
                }
                .execute()
    }

    /**
     * A sync contact always yields a fixed drawable URI. Otherwise avatarForce is returned, and !!
     * throws if it is null.
     */
    open var avatar: String
        get() {
            return if (isSync) {
                "drawable://2131231119"
            } else {
                avatarForce!!
            }
        }
        set(value) {
            this.avatarForce = value
        }

    /**
     * A sync contact decodes ic_empava at native size (inScaled off), ignoring any URL. An empty
     * URL also yields ic_empava, scaled normally. Otherwise the bitmap comes from
     * SpacesApp.getPictureByUrl, with ic_empava used when that returns null.
     */
    val avatarBitmap: Bitmap
        get() {
            return if (isSync) {
                val options = BitmapFactory.Options()
                options.inScaled = false
                options.inDensity = 1
                BitmapFactory.decodeResource(SpacesApp.getInstance().resources, R.drawable.ic_empava, options)
            } else if (TextUtils.isEmpty(avatarForce)) {
                BitmapFactory.decodeResource(SpacesApp.getInstance().resources, R.drawable.ic_empava)
            } else {
                SpacesApp.getPictureByUrl(avatarForce) ?: BitmapFactory.decodeResource(SpacesApp.getInstance().resources, R.drawable.ic_empava)
            }
        }

    /**
     * Base equality plus agreement on garbage versus non-garbage, so the same dialog in list 4 and
     * in list 0 compare unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ContactModel) return false
        return super.equals(other) && searchList == other.searchList
    }

    /**
     * Content check for list diffing: mtime, the last message's id and unread flag, the avatar
     * model, newCnt and list. When both avatars are null the avatar check passes; when only one is
     * null it fails.
     */
    override fun areContentsTheSame(o: Any): Boolean {
        if (o !is ContactModel) return false
        if (mtime != o.mtime) return false
        if ((lastMessage == null) != (o.lastMessage == null)) return false
        if (lastMessage != null) {
            if (lastMessage!!.outerId != o.lastMessage!!.outerId) return false
            if (lastMessage!!.isUnread != o.lastMessage!!.isUnread) return false
        }
        if (avatarModel != null || o.avatarModel != null) {
            if (avatarModel == null) return false
            if (avatarModel != o.avatarModel) return false
        }
        return newCnt == o.newCnt && list == o.list
    }

    /**
     * Sorts newest first: mtime 200 against 100 gives 100.compareTo(200) = -1, so this contact
     * comes first. Any non-contact is treated as sorting after this one.
     */
    override fun compareTo(other: SortedModel?): Int {
        return if (other is ContactModel) other.mtime.compareTo(mtime)
        else -1
    }

    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Ignored when no status model exists. Listeners run only when the flag really changes, on the
     * caller's thread.
     */
    override fun setOnline(online: Boolean) {
        if (onlineStatus != null) {
            if (online != onlineStatus!!.isOnline) {
                onlineStatus?.isOnline = online
                notifyOnContactStateChangedListeners()
            }
        }
    }

    val isOnline: Boolean
        get() = onlineStatus != null && onlineStatus!!.isOnline

    fun setLastMessage(lastMessage: MessageModel?): ContactModel {
        this.lastMessage = lastMessage
        return this
    }

    /**
     * Stored as a copied list; a non-empty set makes isUncreatedTalk and isTalk true.
     */
    fun setReceivers(newReceivers: Set<String>) {
        mReceivers = ArrayList<String>(newReceivers)
    }

    fun getReceivers(): Set<String> {
        return HashSet(mReceivers)
    }

    /**
     * True only when mReceivers is non-null and non-empty. A null list yields false through the
     * elvis default.
     */
    fun isUncreatedTalk(): Boolean {
        return !(mReceivers?.isNullOrEmpty() ?: true)
    }

    /**
     * With the init defaults (userId -1, not external), a blank model counts as a talk. A contact
     * built from JSON with a positive user_id does not, unless receivers are set.
     */
    fun isTalk(): Boolean {
        return (!isExternal && userId < 0) || isUncreatedTalk()
    }

    /**
     * Property form of isTalk(), renamed on the JVM to avoid clashing with the function.
     */
    val isTalk: Boolean
        @JvmName("isTalkValue") get() = isTalk()

    /**
     * Empty or null text_addr falls back to the contact name.
     */
    @JvmName("getTextAddr")
    fun getTextAddr(): String? {
        return if (TextUtils.isEmpty(mTextAddr)) name else mTextAddr
    }

    fun setTextAddr(textAddr: String?) {
        mTextAddr = textAddr
    }

    /**
     * Any outerId of 0 or below counts as new, and getItemActions then returns an empty list.
     */
    fun isNew(): Boolean {
        return outerId <= 0
    }

    /**
     * Dead weak references are removed while notifying, so the list shrinks as listeners are
     * collected.
     */
    private fun notifyOnContactStateChangedListeners() {
        val it = mOnContactStateChangedListeners.iterator()
        while (it.hasNext()) {
            val listener = it.next().get()
            if (listener == null) {
                it.remove()
                continue
            }
            listener.onContactStateChanged(this)
        }
    }

    /**
     * Skips the add if the same instance, compared by identity, is already registered. Cleared
     * entries are pruned along the way.
     */
    fun addOnContactStateChangedListener(l: OnContactStateChangedListener) {
        val it = mOnContactStateChangedListeners.iterator()
        while (it.hasNext()) {
            val listener = it.next().get()
            if (listener == null) {
                it.remove()
                continue
            }
            if (listener === l) return
        }
        mOnContactStateChangedListeners.add(WeakReference(l))
    }

    /**
     * Removes the first entry holding this exact instance and stops. Cleared entries met before it
     * are pruned.
     */
    fun removeOnContactStateChangedListener(l: OnContactStateChangedListener) {
        val it = mOnContactStateChangedListeners.iterator()
        while (it.hasNext()) {
            val listener = it.next().get()
            if (listener == null) {
                it.remove()
                continue
            }
            if (listener === l) {
                it.remove()
                return
            }
        }
    }

    /**
     * Does nothing for non-talks. On failure the callback never runs, so callers must not wait on
     * it.
     */
    fun loadSubtitle(onSuccess: Runnable) {
        if (!isTalk()) return
        val params = ApiParams()
        params.put("Contact", outerId)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "getTalkSubtitle", params)
                .onSuccess { i, response ->
                    talkSubtitle = response.getString("subtitle")
                    onSuccess.run()
                }
                .onFailure { i, response -> }
                .execute()
    }

    /**
     * An absent or JSON-null can_write_error resets to an empty message and CWE_NONE. If the error
     * object lacks message, the JSONException is swallowed and both fields keep their previous
     * values.
     */
    private fun setCwe(attributes: JSONObject) = apply {
        try {
            if (!attributes.has("can_write_error") || attributes.isNull("can_write_error")) {
                mCweMessage = ""
                cweCode = CWE_NONE
            } else {
                val cwe = attributes.getJSONObject("can_write_error")
                mCweMessage = cwe.getString("message")
                cweCode = cwe.optInt("code", CWE_TALK.toInt()).toByte()
            }
        } catch (e: JSONException) {
        }

    }

    fun getCweMessage(): CharSequence? {
        return mCweMessage
    }

    fun setCweMessage(cweMessage: String?) {
        mCweMessage = cweMessage
    }

    /**
     * Compares by name, not id, and throws if no user is logged in.
     */
    val isMe: Boolean get() {
        return SpacesApp.getInstance().user!!.name == name
    }

    /**
     * Returns mTalkId only for non-external dialogs with a negative user id, else 0. Uncreated
     * talks with a positive user id therefore report 0.
     */
    val talkId: Int
        get() {
            return if (isExternal || userId >= 0) 0 else mTalkId
        }

    /**
     * Menu order follows the order of the adds. A talk in list 0 with no write error gets talk
     * control, members (plus add talker inside MailDialogActivity), attaches, leave, to archive
     * and delete.
     */
    fun getItemActions(listFrom: Int, context: Context): List<ItemAction> {
        val actions = ArrayList<ItemAction>()

        val contact = this

        /**
         * Если новый диалог - списка действий нет
         */
        if (isNew()) {
            // A new dialog gets no menu at all.
            return actions
        }

        /**
         * Members, talk control, add talker. Showed if dialog is talk
         */
        if (isTalk() && TextUtils.isEmpty(getCweMessage()) && listFrom != 4) {
            // Opens talk management in its normal mode; the add-talker entry below reuses it with
            // true.
            actions.add(ItemAction()
                    .setAct(10)
                    .setName(SpacesApp.s(R.string.talk_control))
                    .setIcon(R.drawable.ic_settings)
                    .setTextColor(R.color.grey_to_black)
                    .setRun {
                        TalkControlFragment.setupAndShow(contact, false)
                    })

            if (context is MailDialogActivity) {
                actions.add(ItemAction()
                        .setAct(12)
                        .setName(SpacesApp.s(R.string.add_talker))
                        .setIcon(R.drawable.ic_plus)
                        .setTextColor(R.color.grey_to_black)
                        .setRun {
                            TalkControlFragment.setupAndShow(contact, true)
                        })
            }

            actions.add(ItemAction()
                    .setAct(11)
                    .setName(SpacesApp.s(R.string.members))
                    .setIcon(R.drawable.ic_users)
                    .setTextColor(R.color.grey_to_black)
                    .setRun {
                        // CLEAR_TOP reuses an existing members screen on the back stack instead of
                        // stacking another.
                        val intent = Intent(context, TalkMembersActivity::class.java)
                        intent.putExtra("contact", contact as Parcelable)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        context.startActivity(intent)
                    })
        }

        /**
         * Add talkers to dialog. Showed, if dialog is not talk
         */
        if (!isTalk()) {
            // Only lists 0 and 6 offer turning a one-to-one dialog into a talk, requiring at least
            // two chosen members.
            if (listFrom == 0 || listFrom == 6) {
                actions.add(ItemAction()
                        .setAct(13)
                        .setName(SpacesApp.s(R.string.add_talkers_to_non_talk))
                        .setIcon(R.drawable.ic_plus)
                        .setTextColor(R.color.grey_to_black)
                        .setRun {
                            // Inside the contact list, the chooser opens in place; from the dialog
                            // screen, a new ContactsActivity starts. Any other context does
                            // nothing.
                            if (context is ContactsActivity) {
                                context.openContactList(Bundle().apply {
                                    putBoolean("talk_choose", true)
                                    putBoolean("select", true)
                                    putString("name", contact.name)
                                    putInt("min_size", 2)
                                })
                            } else if (context is MailDialogActivity) {
                                val openContactsIntent = Intent(context, ContactsActivity::class.java)
                                openContactsIntent.putExtra("list", contact.list)
                                openContactsIntent.putExtra("user", contact.name)
                                openContactsIntent.putExtra("min_size", 2)
                                context.startActivity(openContactsIntent)
                            }
                        })
            }
        }

        /**
         * Show Attaches
         */
        if (!isTalk() || TextUtils.isEmpty(getCweMessage())) {
            // Shown for every non-talk, and for a talk only while it has no write error.
            actions.add(ItemAction()
                    .setAct(0)
                    .setName(SpacesApp.s(R.string.attaches))
                    .setIcon(R.drawable.ic_action_content_new_attachment_dark)
                    .setTextColor(R.color.grey_to_black)
                    .setRun {
                        // Built on the application context, but started from the passed context.
                        val i = Intent(SpacesApp.getInstance(), WrapActivity::class.java)
                        i.putExtra("fragment", MailAttachesFragment::class.java.name)
                        val args = Bundle()
                        args.putInt("type", 7)
                        args.putInt("contact_id", contact.outerId)
                        args.putInt("style", R.style.Theme_Spaces)
                        i.putExtra("extra_bundle", args)
                        context.startActivity(i)
                    })
        }

        /**
         * Leave from talk
         */
        if (isTalk() && TextUtils.isEmpty(getCweMessage())) {
            // Leaving is offered only from lists 0 and 6, and only while writing is allowed.
            if (listFrom == 0 || listFrom == 6) {
                actions.add(ItemAction()
                        .setAct(9)
                        .setName(SpacesApp.s(R.string.leave))
                        .setIcon(R.drawable.ic_exit)
                        .setTextColor(R.color.grey_to_black)
                        .setRun {
                            ContactsController.leaveTalk(contact, false, null)
                        })
            }
        }
        /**
         * Spam or from spam dialog
         */
        if ((listFrom == 0 || listFrom == 6) && isExternal && !isSync) {
            actions.add(ItemAction()
                    .setAct(1)
                    .setName(SpacesApp.s(R.string.to_spam))
                    .setIcon(R.drawable.ic_spam_blue)
                    .setTextColor(R.color.grey_to_black)
                    .setRemove(true)
                    .setRun {
                        ContactsController.onContactTypeChange(contact, 2, 0, true, 0)
                    })
        } else if (listFrom == 2) {
            actions.add(ItemAction()
                    .setAct(2)
                    .setName(SpacesApp.s(R.string.from_spam))
                    .setTextColor(R.color.grey_to_black)
                    .setIcon(R.drawable.ic_history)
                    .setRemove(true)
                    .setRun {
                        ContactsController.onContactTypeChange(contact, 0, 2, true, 0)
                    })
        }

        // Lists 0, 6 and 2 get "to archive" (move to 3); list 3 gets "from archive"; any other
        // list gets neither.
        if (listFrom != 0 && listFrom != 6 && listFrom != 2) {
            if (listFrom == 3) {
                actions.add(ItemAction()
                        .setAct(4)
                        .setName(SpacesApp.s(R.string.from_archive))
                        .setTextColor(R.color.grey_to_black)
                        .setIcon(R.drawable.ic_history)
                        .setRemove(true)
                        .setRun {
                            ContactsController.onContactTypeChange(contact, 0, 3, true, 0)
                        })
            }
        } else {
            actions.add(ItemAction()
                    .setAct(3)
                    .setName(SpacesApp.s(R.string.to_archive))
                    .setIcon(R.drawable.ic_archive_blue)
                    .setTextColor(R.color.grey_to_black)
                    .setRemove(true)
                    .setRun {
                        ContactsController.onContactTypeChange(contact, 3, 0, true, 0)
                    })
        }

        // Blocking needs a received message to ban from and applies only to plain non-talk,
        // non-external, non-system dialogs outside the garbage list.
        if (lastReceivedMessage != null && !isTalk() && !isExternal && !isSystem && TextUtils.isEmpty(getCweMessage()) && listFrom != 4) {
            actions.add(ItemAction()
                    .setAct(8)
                    .setIcon(R.drawable.ic_spam_blue)
                    .setTextColor(R.color.grey_to_black)
                    .setName(SpacesApp.s(R.string.to_block))
                    .setRemove(true)
                    .setRun {
                        BanFragment.setupAndShow(contact.lastReceivedMessage!!, AuthorUserModel(contact))
                    })
        }

        /**
         * Move contact to garbage
         */
        if (listFrom == 0 || listFrom == 6 || listFrom == 2 || listFrom == 3) {
            // Lists 0, 6, 2 and 3 offer a move to garbage; list 4 instead offers restore and full
            // erase.
            actions.add(ItemAction()
                    .setAct(5)
                    .setName(SpacesApp.s(R.string.delete))
                    .setIcon(R.drawable.ic_garbage_blue)
                    .setTextColor(R.color.red_to_black)
                    .setRemove(true)
                    .setRun {
                        ContactsController.onContactSwap(contact, true, true)
                    })
        } else if (listFrom == 4) {
            /**
             * Restore contact from garbage
             */
            actions.add(ItemAction()
                    .setAct(6)
                    .setName(SpacesApp.s(R.string.restore))
                    .setIcon(R.drawable.ic_history)
                    .setTextColor(R.color.grey_to_black)
                    .setRemove(true)
                    .setRun {
                        ContactsController.onContactSwap(contact, false, true)
                    })
            /**
             * Remove contact COMPLETELY
             */
            getDefaultRequestParams().put("method", "eraseContacts")
            // Full erase is shown only for garbage-list dialogs, under the same delete label as
            // the move to garbage.
            actions.add(ItemAction()
                    .setAct(7)
                    .setName(SpacesApp.s(R.string.delete))
                    .setTextColor(R.color.red_to_black)
                    .setIcon(R.drawable.ic_remove)
                    .setRemove(true)
                    .setRun {
                        ContactsController.onContactFullDelete(contact, true)
                    })
        }
        return actions
    }

    /**
     * Copies this into a plain ContactModel with outerId and userId carried over explicitly, so a
     * subclass instance can be turned into the base type.
     */
    open fun toContact(): ContactModel {
        val model = ContactModel()
        model.mergeAttributesFrom(this)
        model.setOuterId(outerId)
        model.setUserId(userId)
        return model
    }

    /**
     * Reloads the newest stored message for this dialog and recomputes mtime from it. With save
     * set, a write happens only on a real change. If both old and new messages are null, or both
     * exist and areContentsTheSame holds, nothing is saved. When exactly one is null, the model is
     * saved.
     */
    fun updateLastMessage(save: Boolean, setRead: Boolean, delete: Boolean) {
        val mEntity = SpacesApp.base().messageDao().getLastMessage(outerId.toLong())
        val tmp = if(mEntity != null) {
            val model = MessageModel.fromEntity(mEntity)
            model.contact = this
            if(setRead) model.isUnread = false
            model
        } else null

        val prev = lastMessage
        // Checked against the previous message before it is replaced, so deleting an unread last
        // message lowers the counter once.
        if (delete && prev != null && prev.isUnread) decNew()

        mtime = tmp?.date ?: 0
        setLastMessage(tmp)
        if (save) {
            if ((prev != null || tmp == null) && (prev == null || tmp != null)) {
                if (prev == null) return
                if (prev.areContentsTheSame(tmp!!)) return
            }
            save()
        }
    }

    /**
     * Packs into a pooled buffer of objectSize and returns it to the pool in finally. On a pack
     * error the entity is returned without data. Unlike entity, this throws when no user is logged
     * in.
     */
    val garbageEntity: GarbageContactEntity get() {
        val entity = GarbageContactEntity()
        entity.id = this.outerId.toLong()
        entity.tableNumber = SpacesApp.getInstance().user!!.mailTableNumber
        entity.contactType = mContactType
        entity.mTime = this.mtime

        val data = BaseModel.buffersStorage.getFreeBuffer(this.objectSize)
        try {
            pack(data!!)
            entity.data = data.array()
        } catch (e: Exception) {
            Log.e("ERROR", "ERROR, WHILE MAKE CONTACT ENTITY $e")
        } finally {
            BaseModel.buffersStorage.reuseFreeBuffer(data)
        }
        return entity
    }

    /**
     * Same packing as garbageEntity, but the table number falls back to 0 when no user is logged
     * in.
     */
    val entity: ContactEntity get() {
        val entity = ContactEntity()
        entity.id = this.outerId.toLong()
        val my = SpacesApp.getInstance().user
        entity.tableNumber = if (my != null) my.mailTableNumber else 0
        entity.contactType = mContactType
        entity.mTime = this.mtime
        val data = BaseModel.buffersStorage.getFreeBuffer(this.objectSize)
        try {
            this.pack(data!!)
            entity.data = data.array()
        } catch (throwable: Exception) {
            Log.e("ERROR", "ERROR, WHILE MAKE CONTACT ENTITY $throwable")
        } finally {
            BaseModel.buffersStorage.reuseFreeBuffer(data)
        }
        return entity
    }

    /**
     * JSON keys the ModelField annotations and setAttributes read.
     */
    open class Contract : BaseModel.Contract() {
        companion object {
            const val ID = "nid"
            const val USER_ID = "user_id"
            const val NAME = "name"
            const val AVATAR = "avatar"
            const val AUTHOR_AVATAR = "author_avatar"
            const val FAV_CNT = "fav_cnt"
            const val IN_CNT = "in_cnt"
            const val OUT_CNT = "out_cnt"
            const val NEW_CNT = "new_cnt"
            const val UPDATED = "updated"
            const val BLOCKED = "blocked"
            const val TEXT_ADDR = "text_addr"
            const val GENDER = "gender"
            const val EXTERNAL = "external"
            const val SYSTEM = "system"
            const val FROZEN = "frozen"
            const val SYNC = "sync"
            const val TALK_ID = "talk_id"
            const val TALK_NAME = "talk_name"
            const val OUTSIDE = "_outside"
            const val CAN_WRITE_ERROR = "can_write_error"
            const val CODE = "code"
            const val MESSAGE = "message"
            const val NEW = "_new"
            const val LAST_MESSAGE = "last_message_widget"
            const val LAST_TIME = "last_time"
            const val MTIME = "mtime"
            const val LIST = "list"
            const val LAST_RECEIVED_MESSAGE_ID = "last_received_msg_id"
            const val AUTHOR = "author"
            const val ONLINE_STATUS = "online_status"
        }
    }

    /**
     * CREATOR lets ContactModel travel in Intents, as in the members action above.
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ContactModel>()

        const val MALE: Byte = 0
        const val FEMALE: Byte = 1

        const val READ_BY_ME: Byte = 0
        const val READ_BY_PEER: Byte = 1
        const val READ_BY_UNKNOWN: Byte = 2

        /**
         * CWE_NONE means no write restriction. CWE_TALK is the code assumed when the server's
         * error object has no code.
         */
        const val CWE_NONE: Byte = -1
        const val CWE_BL_MY: Byte = 1
        const val CWE_TALK: Byte = 6

        /**
         * The id and mtime come from the entity columns. The list set here is overwritten by the
         * packed list during unpack, and userHash is recomputed afterwards because it depends on
         * both outerId and list.
         */
        fun fromEntity(entity: ContactEntity): ContactModel {
            val model = ContactModel()
            model.setOuterId(entity.id.toInt())
            model.setContactType(entity.contactType)
            model.mtime = entity.mTime
            val data = ByteBufferDesc(entity.data)
            model.unpack(data)
            model.userHash = model.contactHashCode()
            return model
        }

        fun saveMany(contacts: Collection<ContactModel>): Boolean {
            return saveMany(contacts.toTypedArray())
        }

        /**
         * Splits by list, with 4 going to the garbage table, and inserts each group in one batch.
         * Empty groups are skipped, and any exception returns false after logging.
         */
        fun saveMany(contacts: Array<ContactModel>): Boolean {
            val contactEntities = ArrayList<ContactEntity>()
            val garbageEntities = ArrayList<GarbageContactEntity>()
            for (contact in contacts) {
                if (contact.list == 4) garbageEntities.add(contact.garbageEntity)
                else contactEntities.add(contact.entity)
            }

            return try {
                if (!garbageEntities.isEmpty()) SpacesApp.base().contactGarbageDao().insert(garbageEntities)
                if (!contactEntities.isEmpty()) SpacesApp.base().contactDao().insert(contactEntities)
                true
            } catch (e: Exception) {
                Log.e("ERROR", "CONTACT SAVE MANY ERROR $e")
                false
            }
        }
    }

}
