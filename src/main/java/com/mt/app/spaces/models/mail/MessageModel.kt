/*
 * Models a single mail message and the menu actions that can be run on it. A message is filled
 * from server JSON through setAttributes, from a parcel through readFromParcel, and from a binary
 * stream through unpack. The entity and fromEntity pair stores that packed stream as a database
 * blob, so pack and unpack must write and read fields in the same order, and the constructor code
 * decides which trailing fields follow. Display text is built lazily by reProcessText and cached
 * in mPreparedText; any change to the text rebuilds or clears that cache. A reply is a nested
 * MessageModel marked with mIsReply, and such a model never parses a reply of its own.
 */
package com.mt.app.spaces.models.mail

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.mail_dialog.fragments.SendMessageFragment
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.ByteBufferDesc
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.ContactsController
import com.mt.app.spaces.controllers.MessagesController
import com.mt.app.spaces.fragments.BanFragment
import com.mt.app.spaces.fragments.ShareFragment
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.ShareModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.attach.ExternalAttachModel
import com.mt.app.spaces.models.user.OnlineStatusModel
import com.mt.app.spaces.room.MessageEntity
import com.mt.app.spaces.views.layouts.ShareLayout
import com.mt.app.spaces.views.mail.MessageView

import java.util.ArrayList
import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Where ModelField carries a json argument, it names the Contract key of the matching server
 * field.
 */
class MessageModel : BaseMessageModel {

    /**
     * Unlike mAttachmentList this list has no ModelField. setAttributes replaces its contents, and
     * unpack fills it only for the C_REPLY and 0 constructors.
     */
    private var mExternalAttachmentList: MutableList<ExternalAttachModel>? = null

    @ModelField
    private var mPreparedText: CharSequence? = null

    /**
     * This flag is separate from isShare, and nothing in this class writes it.
     */
    override var isShared: Boolean = false

    @ModelField
    var isShare: Boolean = false

    @ModelField
    var shareModel: ShareModel? = null

    /**
     * Not packed into the blob. It travels through the entity tmp column instead, and fromEntity
     * restores it.
     */
    var isTemporary: Boolean = false

    @ModelField(json = Contract.TEXT)
    private var mText: String? = null

    /**
     * While this is true, getItemActions returns an empty list. newMessage starts outgoing
     * messages with it set.
     */
    @ModelField
    var isSending: Boolean = false

    @ModelField
    private var mError: Boolean = false

    @ModelField(json = Contract.FAVORITE)
    var isFavorite: Boolean = false

    @ModelField(json = Contract.DATE)
    var date: Int = 0

    @ModelField(json = Contract.IN_GARBAGE)
    var isInGarbage: Boolean = false

    @ModelField(json = Contract.NOT_READ)
    var isUnread: Boolean = false

    /**
     * False for messages this user sent. It gates the block and delete-for-all actions and is used
     * by needRead.
     */
    @ModelField(json = Contract.RECEIVED)
    private var mReceived: Boolean = false

    @ModelField
    private var mAttachmentList: MutableList<AttachModel>? = null

    @ModelField(json = Contract.AUTHOR)
    var author: ContactModel? = null
    @ModelField(json = Contract.CONTACT)
    var contact: ContactModel? = null

    @ModelField(json = Contract.SUBJECT)
    private var mSubject: String? = null

    /**
     * Packed with C_REPLY, so its tail carries external attachments, talker and blacklist names.
     * setReply never fills it on a model that is itself a reply, which keeps nesting to one level.
     */
    private var mReply: MessageModel? = null

    @ModelField(json = Contract.FULL_TEXT)
    private var mFullText: String? = null

    /**
     * Built once by getPreparedFullText and cleared only by setAttributes; setText leaves it
     * untouched.
     */
    private var mPreparedFullText: CharSequence? = null

    private var mIsReply: Boolean = false

    @ModelField(json = Contract.SYSTEM)
    var isSystem: Boolean = false
        private set

    @ModelField(json = Contract.HAS_ATTACHMENTS)
    private var mHasAttachments: Boolean = false

    @ModelField
    private var mAttachmentsInfo: String? = null

    @ModelField(json = Contract.FROM_NAME)
    var mFromName: String? = null

    @ModelField(json = Contract.FROM_ONLINE_STATUS)
    var mFromOnlineStatus: OnlineStatusModel? = null

    /*Технический параметр для отображения шары в сообщении*/
    private var mShareLayout: ShareLayout? = null

    @ModelField(json = Contract.BLACKLIST_NAME)
    private var mBlacklistName: String? = null

    @ModelField(json = Contract.BLACKLIST_DELETE_NAME)
    private var mBlacklistDeleteName: String? = null

    @ModelField
    var mTalker: AuthorUserModel? = null

    @ModelField(json = Contract.AUTHOR_AVATAR)
    private var mTalkerAvatar: PreviewPictureModel? = null

    /**
     * JSON keys for server fields. A few keys, such as share_widget, only_attaches, talk and
     * widget, are written as literals in the parsing code instead.
     */
    object Contract : BaseModel.Contract() {

        const val FAVORITE: String = "favourite"
        const val DATE: String = "date"
        const val TEXT: String = "text"
        const val FULL_TEXT: String = "full_text"
        const val IN_GARBAGE: String = "in_garbage"
        const val NOT_READ: String = "not_read"
        const val RECEIVED: String = "received"
        const val SUBJECT: String = "subject"
        const val AUTHOR: String = "author"
        const val AUTHOR_AVATAR = "avatar"
        const val CONTACT: String = "contact"
        const val SYSTEM: String = "system"
        const val HAS_ATTACHMENTS: String = "has_attaches"
        const val FROM_NAME: String = "from_name"
        const val FROM_ONLINE_STATUS: String = "from_online_status"
        const val ATTACHES_WIDGET: String = "attaches_widget"
        const val ATTACHES_CNT: String = "attaches_cnt"
        const val EXTERNAL_ATTACHMENTS: String = "external_attaches"
        const val REPLY: String = "reply_widget"
        const val BLACKLIST_NAME: String = "blacklist_name"
        const val BLACKLIST_DELETE_NAME: String = "blacklist_delete_name"

    }

    override val type: Int
        get() = 19

    constructor() : super() {}

    constructor(stream: AbstractSerializedData?, exception: Boolean) : super(stream, exception)

    constructor(attributes: String?) : super(attributes)

    constructor(attributes: JSONObject?) : super(attributes)

    /**
     * mIsReply is set before setAttributes runs, so setReply(json) returns early and any
     * reply_widget inside a reply is ignored.
     */
    constructor(attributes: JSONObject, isReply: Boolean) : super() {
        mIsReply = isReply
        setAttributes(attributes)
    }

    /**
     * Resets every field to its default. The two attachment lists are created here, and the
     * attachment setters, unpack and isHasAttachments all dereference them with !! on that
     * assumption.
     */
    override fun init() {
        super.init()
        isSending = false
        mError = false
        mText = ""
        mFullText = ""
        mSubject = ""
        date = 0
        mReceived = false
        isFavorite = false
        isInGarbage = false
        isUnread = false
        isTemporary = false
        isShare = false
        mIsReply = false
        isSystem = false
        mAttachmentList = ArrayList()
        mExternalAttachmentList = ArrayList()

        mBlacklistName = ""
        mBlacklistDeleteName = ""

        mReply = null
        shareModel = null
        mTalkerAvatar = null
        mTalker = null

        mFromName = ""
        mFromOnlineStatus = null
    }

    /**
     * Throws if mText is null, for example after setText(null). init starts it as an empty string.
     */
    override val text: String
        get() = mText!!

    /**
     * Setting appends to the list instead of replacing it. A null argument throws.
     */
    override var attachments: MutableList<AttachModel>?
        get() = mAttachmentList
        set(value) {
            mAttachmentList!!.addAll(value!!)
        }

    /**
     * Setting appends like attachments; a null argument throws.
     */
    override var externalAttachmentList: MutableList<ExternalAttachModel>?
        get() = mExternalAttachmentList
        set(value) {
            mExternalAttachmentList!!.addAll(value!!)
        }

    /**
     * Only the first call uses the passed view, because the result is cached until setAttributes
     * clears it.
     */
    fun getPreparedFullText(view: TextView? = null): CharSequence {
        if (mPreparedFullText == null) {
            mPreparedFullText = reProcessText(mFullText, view)
        }
        return mPreparedFullText!!
    }

    /**
     * Passes no view, so a text prepared here is not tied to any TextView.
     */
    override val preparedText: CharSequence
        get() = getPreparedText(null)!!

    /**
     * Cached like the full text. Unlike forcePreparedText it reuses a cached value when one
     * exists.
     */
    fun getPreparedText(v: TextView?): CharSequence? {
        if (mPreparedText == null) {
            mPreparedText = reProcessText(mText, v)
        }
        return mPreparedText
    }

    override fun setPreparedText(s: CharSequence?): MessageModel {
        mPreparedText = s
        return this
    }

    /**
     * Rebuilds the prepared text on every read through forcePreparedText, overwriting the cache,
     * then appends the attachment summary in brackets and in italics. Example: text "Hi" and
     * summary "2 files" give "Hi [2 files]" with the italic span over 3..12, measured before
     * clearStickers runs.
     */
    override val singleLineText: SpannableStringBuilder
        get() {
            val resultText = SpannableStringBuilder()
            val text = forcePreparedText()
            resultText.append(text!!)
            Toolkit.formatInline(resultText)
            val attaches: CharSequence? = getAttachmentsInfo()
            if (!TextUtils.isEmpty(attaches)) {
                var begin = resultText.length
                // With empty text no separating space is added and the italic span starts at 0.
                if (begin > 0) {
                    begin += 1 //there appends space
                    resultText.append(' ')
                }
                val end: Int
                resultText.append('[').append(attaches).append(']')
                end = resultText.length
                resultText.setSpan(StyleSpan(Typeface.ITALIC), begin, end, 0)
            }
            Toolkit.clearStickers(resultText)
            return resultText
        }

    override var isReceived: Boolean
        get() = mReceived
        set(received) {
            mReceived = received
        }

    override var isReply: Boolean
        get() = mIsReply
        set(value) {
            mIsReply = value
        }

    override var isError: Boolean
        get() = mError
        set(value) {
            mError = value
        }

    override fun getReply(): MessageModel? {
        return mReply
    }

    /**
     * pack writes this combined value rather than mHasAttachments itself, so after a round trip
     * the stored flag also reflects the list contents.
     */
    fun isHasAttachments(): Boolean {
        return mHasAttachments || !attachments!!.isEmpty() || !externalAttachmentList!!.isEmpty()
    }

    override val avatarModel: PreviewPictureModel?
        get() = mTalkerAvatar

    fun setHasAttachments(hasAttachments: Boolean) {
        mHasAttachments = hasAttachments
    }

    override val dateString: String
        get() = Toolkit.ts2string(date)

    /**
     * Resolution order: system messages get an empty string; shared messages get the server count
     * or the generic attachment label; then any external attachment forces the generic label. Only
     * otherwise are ordinary attachments counted by type. With no ordinary and no external
     * attachments, the result is mAttachmentsInfo, which may be null.
     */
    fun getAttachmentsInfo(): String? {
        if (isSystem) {
            return ""
        }
        if (shareModel != null) {
            return if (mAttachmentsInfo != null) mAttachmentsInfo else SpacesApp.s(R.string.attachment)
        }
        val attachments = this.attachments
        if (attachments!!.isEmpty()) {
            val externalAttachments = externalAttachmentList
            return if (externalAttachments!!.isNotEmpty()) {
                SpacesApp.s(R.string.attachment)
            } else {
                mAttachmentsInfo
            }
        }
        val externalAttachments = externalAttachmentList
        if (externalAttachments!!.isNotEmpty()) {
            return SpacesApp.s(R.string.attachment)
        }
        // Slot 0 counts type 7 (image words), slot 1 type 25 (video), slot 2 type 6 (audio words)
        // and slot 3 type 5 (file words). Other types are not counted.
        val counter = intArrayOf(0, 0, 0, 0,)
        for (attachModel in attachments) {
            when (attachModel.type) {
                7 -> ++counter[0]
                25 -> ++counter[1]
                6 -> ++counter[2]
                5 -> ++counter[3]
                else -> {}
            }
        }
        // Example: three type 7 attachments and one type 5 give "3 " plus the image form picked by
        // declination for 3, a comma, and "1 " plus the file form for 1. If no attachment matches
        // a counted type, the list stays empty and join returns an empty string.
        val partSpaces = ArrayList<String?>(4)
        if (counter[0] > 0) {
            partSpaces.add(counter[0].toString() + " " + Toolkit.declination(counter[0],
                    SpacesApp.s(R.string.image), SpacesApp.s(R.string.image_2), SpacesApp.s(R.string.image_5)))
        }
        if (counter[1] > 0) {
            partSpaces.add(counter[1].toString() + " " + SpacesApp.s(R.string.video))
        }
        if (counter[2] > 0) {
            partSpaces.add(counter[2].toString() + " " + Toolkit.declination(counter[2],
                    SpacesApp.s(R.string.audio), SpacesApp.s(R.string.audio_2), SpacesApp.s(R.string.audio_5)))
        }
        if (counter[3] > 0) {
            partSpaces.add(counter[3].toString() + " " + Toolkit.declination(counter[3],
                    SpacesApp.s(R.string.file), SpacesApp.s(R.string.file_2), SpacesApp.s(R.string.file_5)))
        }
        return TextUtils.join(", ", partSpaces)
    }

    /**
     * Returns null when no user is logged in. It needs contact to be non-null. Indexable columns
     * are copied out, and the whole model is packed into data.
     */
    val entity: MessageEntity?
        get() {
            if (SpacesApp.instance.user == null) return null
            val entity = MessageEntity()
            entity.id = outerId.toLong()
            entity.tableNumber = SpacesApp.instance.user!!.mailTableNumber
            entity.contactId = contact!!.outerId.toLong()
            entity.date = date
            entity.received = isReceived
            entity.favourite = isFavorite
            entity.inGarbage = isInGarbage
            entity.tmp = isTemporary
            entity.notRead = isUnread

            val p: ByteBufferDesc? = buffersStorage.getFreeBuffer(objectSize)
            // The buffer goes back to buffersStorage in finally on every path. If packing throws,
            // the error is logged and the entity is returned with data left unset.
            try {
                pack(p!!)
                entity.data = p.array()
            } catch (ignored: Exception) {
                Log.e("ERROR", "ERROR, WHILE MAKE MESSAGE ENTITY $ignored")
            } finally {
                buffersStorage.reuseFreeBuffer(p)
            }
            return entity
        }

    /**
     * Must mirror pack field for field. Each optional nested object is preceded by a presence
     * boolean. Attachments are appended to the existing lists rather than replacing them.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): MessageModel {
        super.unpack(stream, readConstructor, exception)

        userHash = stream.readInt32(exception)
        mText = stream.readString(exception)
        mFullText = stream.readString(exception)
        date = stream.readInt32(exception)
        isSystem = stream.readBool(exception)
        isShare = stream.readBool(exception)
        if (stream.readBool(exception)) {
            shareModel = ShareModel().unpack(stream, true, exception)
        }
        mIsReply = stream.readBool(exception)
        if (stream.readBool(exception)) {
            mReply = MessageModel().unpack(stream, true, exception)
        }
        isUnread = stream.readBool(exception)
        mReceived = stream.readBool(exception)
        isFavorite = stream.readBool(exception)
        isInGarbage = stream.readBool(exception)
        mHasAttachments = stream.readBool(exception)
        mFromName = stream.readString(exception)
        if (stream.readBool(exception)) {
            mFromOnlineStatus = OnlineStatusModel().unpack(stream, true, exception)
        }
        val count: Int = stream.readInt32(exception)
        for (i in 0 until count) {
            val item: AttachModel = AttachModel.factUnpack(stream, exception) as AttachModel
            mAttachmentList!!.add(item)
        }
        mSubject = stream.readString(exception)

        // constructor is the code read by super.unpack. C_LASTM ends with outerId and the count
        // string; C_REPLY and 0 end with external attachments, talker, avatar and blacklist names;
        // any other code reads nothing more.
        when (constructor) {
            C_LASTM -> {
                outerId = stream.readInt32(exception)
                mAttachmentsInfo = stream.readString(exception)
            }

            C_REPLY, 0 -> {
                val extCount: Int = stream.readInt32(exception)
                for (i in 0 until extCount) {
                    val extItem: ExternalAttachModel = ExternalAttachModel().unpack(stream, true, exception)
                    mExternalAttachmentList!!.add(extItem)
                }
                if (stream.readBool(exception)) {
                    mTalker = AuthorUserModel().unpack(stream, true, exception)
                }
                if (stream.readBool(exception)) {
                    mTalkerAvatar = PreviewPictureModel().unpack(stream, true, exception)
                }
                mBlacklistName = stream.readString(exception)
                mBlacklistDeleteName = stream.readString(exception)
            }
            else -> {}
        }
        return this
    }

    /**
     * Always rebuilds the cache, even when a value is already present.
     */
    private fun forcePreparedText(view: TextView? = null): CharSequence? {
        mPreparedText = reProcessText(mText, view)
        return mPreparedText
    }

    /**
     * A non-empty subject is prefixed: subject "Re" with text "ok" is processed as "Re: ok". Empty
     * text yields an empty string and drops the subject. Null text throws. Every call clears
     * isLayoutGenerated.
     */
    private fun reProcessText(text: String?, v: TextView? = null, clearToInsert: Boolean = false): CharSequence? {
        val result: CharSequence? = if (text!!.isNotEmpty()) {
            val t: String = if (!TextUtils.isEmpty(mSubject)) "$mSubject: $text" else text
            Toolkit.processText(v, t, clearToInsert)
        } else {
            ""
        }
        isLayoutGenerated = false
        return result
    }

    /**
     * Each optional object is written as false, or as true followed by its packed data. The nested
     * reply always uses C_REPLY, and ordinary attachments use constructor 0.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): MessageModel {
        super.pack(stream, constructor)
        stream.writeInt32(userHash)
        stream.writeString(mText)
        stream.writeString(mFullText)
        stream.writeInt32(date)
        stream.writeBool(isSystem)

        stream.writeBool(isShare)
        if (shareModel == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            shareModel!!.pack(stream)
        }

        stream.writeBool(mIsReply)
        if (mReply == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            mReply!!.pack(stream, C_REPLY)
        }

        stream.writeBool(isUnread)
        stream.writeBool(mReceived)
        stream.writeBool(isFavorite)
        stream.writeBool(isInGarbage)
        stream.writeBool(isHasAttachments())

        stream.writeString(mFromName)
        if (mFromOnlineStatus == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            mFromOnlineStatus!!.pack(stream)
        }

        stream.writeInt32(mAttachmentList!!.size)
        for (a in mAttachmentList!!) {
            a.pack(stream, 0)
        }
        stream.writeString(mSubject)
        // The tail written here must match the branch unpack takes for the same constructor value.
        when (constructor) {
            C_LASTM -> {
                stream.writeInt32(outerId)
                stream.writeString(mAttachmentsInfo)
            }

            C_REPLY, 0 -> {
                stream.writeInt32(mExternalAttachmentList!!.size)
                for (a in mExternalAttachmentList!!) {
                    a.pack(stream)
                }

                if (mTalker == null) {
                    stream.writeBool(false)
                } else {
                    stream.writeBool(true)
                    mTalker!!.pack(stream)
                }

                if (mTalkerAvatar == null) {
                    stream.writeBool(false)
                } else {
                    stream.writeBool(true)
                    mTalkerAvatar!!.pack(stream)
                }

                stream.writeString(mBlacklistName)
                stream.writeString(mBlacklistDeleteName)
            }
            else -> {}
        }
        return this
    }

    /**
     * Attachment views are dropped before the base class reads the parcel. Text is reprocessed
     * only when the parcel changed it.
     */
    override fun readFromParcel(parcel: Parcel) {
        destroyAttachmentsView()
        val prevText: String? = mText
        super.readFromParcel(parcel)
        if (prevText != mText) {
            mPreparedText = reProcessText(mText)
        }
    }

    fun setAuthor(contact: ContactModel?): MessageModel {
        author = contact
        return this
    }

    fun setText(s: String?): MessageModel {
        setText(s, false)
        return this
    }

    /**
     * Width and height are zeroed only when the text actually changes, and the prepared text is
     * rebuilt at the same moment.
     */
    fun setText(s: String?, clearToInsert: Boolean): MessageModel {
        val prevText: String? = mText
        mText = s
        if (prevText != s) {
            textWidth = 0
            textHeight = 0
            mPreparedText = reProcessText(mText, clearToInsert)
        }
        return this
    }

    /**
     * Lets clearToInsert be passed positionally without a view argument.
     */
    private fun reProcessText(text: String?, clearToInsert: Boolean): CharSequence? {
        return reProcessText(text, null, clearToInsert)
    }

    fun setUnread(b: Boolean): MessageModel {
        isUnread = b
        return this
    }

    fun setDate(i: Int): MessageModel {
        date = i
        return this
    }

    fun setContact(contact: ContactModel?): MessageModel {
        this.contact = contact
        return this
    }

    fun setFavorite(b: Boolean): MessageModel {
        isFavorite = b
        return this
    }

    fun setSending(sending: Boolean): MessageModel {
        isSending = sending
        return this
    }

    fun setInGarbage(b: Boolean): MessageModel {
        isInGarbage = b
        return this
    }

    /**
     * Skipped on reply models. The nested model is built with isReply true, so it does not parse a
     * reply of its own. A malformed reply is logged and mReply is left as it was.
     */
    private fun setReply(attributes: JSONObject) {
        if (isReply) return

        try {
            if (attributes.has(Contract.REPLY)) {
                val reply = MessageModel(attributes.getJSONObject(Contract.REPLY), true)
                mReply = reply
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "BAD REPLY $e")
        }
    }

    /**
     * Stores a clone marked as a reply, not the caller's instance. Null clears the reply, and a
     * failed clone also leaves mReply null.
     */
    private fun setReply(replyMessage: MessageModel?): MessageModel {
        if (isReply) return this
        if (replyMessage != null) {
            mReply = replyMessage.cloneOrNull()
            if (mReply != null) {
                mReply!!.mIsReply = true
            }
        } else {
            mReply = null
        }
        return this
    }

    /**
     * Works only when the contact JSON has talk above zero. It reads widget into mTalker and
     * avatar into a cornered preview. When from_online_status is present and contact is already
     * set, it gives the contact a new author with that status and from_name; a missing from_name
     * throws and is logged here.
     */
    private fun setTalker(attributes: JSONObject) {
        try {
            val contactJson = attributes.optJSONObject(Contract.CONTACT) ?: return
            val talk: Int = contactJson.optInt("talk", 0)
            if (talk > 0) {
                val authorUserModel: JSONObject? = contactJson.optJSONObject("widget")
                if (authorUserModel != null) {
                    val model = AuthorUserModel()
                    model.setAttributes(authorUserModel)
                    mTalker = model
                }

                if (contactJson.has(Contract.AUTHOR_AVATAR)) {
                    val m = PreviewPictureModel()
                    mTalkerAvatar = m
                    m.setAttributes(contactJson.getJSONObject(Contract.AUTHOR_AVATAR))
                    m.setCornered(true)
                }

                if (attributes.has(Contract.FROM_ONLINE_STATUS)) {
                    val contactModel: ContactModel? = contact
                    if (contactModel != null) {
                        val author = AuthorUserModel()
                        val m = OnlineStatusModel()
                        m.setAttributes(attributes.getJSONObject(Contract.FROM_ONLINE_STATUS))
                        author.mOnlineStatus = m
                        author.setName(attributes.getString(Contract.FROM_NAME))
                        contactModel.author = author
                    }
                }
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "BAD TALKER $e")
        }
    }

    /**
     * Clears the list before filling it, so the widget fully replaces earlier attachments.
     */
    private fun parseAttachesWidget(json: JSONObject) {
        attachments!!.clear()
        Toolkit.getAttachmentsFromMail(json, attachments!!)
    }

    /**
     * Order: drop attachment views, run the base parse, then read attachments, count string,
     * share, external attachments, the attachments-deleted case, talker and reply. A JSON error in
     * the outer try skips the remaining steps, but both text caches are still reset.
     */
    override fun setAttributes(json: JSONObject): MessageModel {
        destroyAttachmentsView()
        super.setAttributes(json)
        try {
            //parsing simple attachments model
            if (json.has(Contract.ATTACHES_WIDGET) && !json.isNull(Contract.ATTACHES_WIDGET)) {
                val wids: JSONObject = json.getJSONObject(Contract.ATTACHES_WIDGET)
                parseAttachesWidget(wids)
            }
            //parsing attachments count
            if (json.has(Contract.ATTACHES_CNT) && !json.isNull(Contract.ATTACHES_CNT)) {
                mAttachmentsInfo = json.getString(Contract.ATTACHES_CNT)
            }
            //parsing share model
            try {
                if (json.has("share_widget")) {
                    val shareObj: JSONObject = json.getJSONObject("share_widget")
                    isShare = true
                    shareModel = ShareModel().setAttributes(shareObj)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            if (json.has(Contract.EXTERNAL_ATTACHMENTS)) {
                val array: JSONArray = json.getJSONArray(Contract.EXTERNAL_ATTACHMENTS)
                mExternalAttachmentList!!.clear()
                val size: Int = array.length()
                for (i in 0 until size) {
                    val external = ExternalAttachModel(array.getJSONObject(i))
                    mExternalAttachmentList!!.add(external)
                }
            }
            // only_attaches with none of the attachment or share keys marks the message as system
            // and replaces its text with the localized attachments-deleted string.
            if (json.has("only_attaches") && !json.has(Contract.EXTERNAL_ATTACHMENTS) && !json.has(Contract.ATTACHES_WIDGET) && !json.has("share_widget") && !json.has(Contract.ATTACHES_CNT)) {
                isSystem = true
                mText = SpacesApp.s(R.string.attaches_deleted)
            }
            setTalker(json)
            setReply(json)
        } catch (e: JSONException) {
            Log.e("ERROR", "MESSAGE MODEL $e")
        }
        mPreparedText = null
        mPreparedFullText = null
        return this
    }

    /**
     * Reply and share are compared with equals, and attachment lists through Toolkit.listEquals.
     * Date, received state and subject are not compared.
     */
    override fun areContentsTheSame(obj: Any): Boolean {
        if (obj !is MessageModel) return false
        return outerId == obj.outerId && isUnread == obj.isUnread && isFavorite == obj.isFavorite && isInGarbage == obj.isInGarbage && isSystem == obj.isSystem && isShare == obj.isShare && text == obj.text && Toolkit.listEquals(attachments, obj.attachments) && Toolkit.listEquals(externalAttachmentList, obj.externalAttachmentList) && getReply() == obj.getReply() && shareModel == obj.shareModel
    }

    override fun getNameForMultiCheck(): String {
        return "meSsages"
    }

    /**
     * With isSending the list is empty. An errored message gets only retry and delete. Otherwise
     * author must be non-null, and a listFrom of 1 removes reply and the trash delete while adding
     * open-in-dialog for favourites.
     */
    fun getItemActions(listFrom: Int, context: Context): List<ItemAction> {
        val list: MutableList<ItemAction> = ArrayList<ItemAction>()
        if (isSending) return list
        if (isError) {
            list.add(ItemAction().setAct(8).setName(SpacesApp.s(R.string.retry_send))
                .setIcon(R.drawable.ic_shared).setTextColor(R.color.grey_to_black).setRun {
                    MessagesController.onResend(this)
                })
            list.add(ItemAction().setAct(4).setName(SpacesApp.s(R.string.delete))
                .setIcon(R.drawable.ic_garbage_blue).setTextColor(R.color.red_to_black).setRun {
                    MessagesController.deleteErrorMessage(this)
                })
        } else {
            // Reply requires a non-system author and message, an author cweCode of -1, listFrom
            // other than 1, and a message outside the garbage.
            if (!author!!.isSystem && !isSystem && author!!.cweCode.toInt() == -1 && listFrom != 1 && !isInGarbage) {
                list.add(ItemAction().setAct(1).setName(SpacesApp.s(R.string.reply))
                    .setIcon(R.drawable.ic_mail).setTextColor(R.color.grey_to_black).setRun {
                        Observation.getInstance().post(Observation.ACTION_REPLY, contact!!.outerId, this)
                    })
            }
            // Forward is hidden when the shared object is itself a mail or talk message.
            // Forwarding a share opens ShareFragment for the shared object, not the message.
            if (!(shareModel != null && listOf(ObjectConst.TYPE.MAIL_MSG, ObjectConst.TYPE.MAIL_TALK_MSG).contains(shareModel!!.objectType!!))) {
                list.add(ItemAction().setAct(14).setName(SpacesApp.s(R.string.forward_send))
                    .setIcon(R.drawable.ic_shared).setTextColor(R.color.grey_to_black).setRun {
                        if (shareModel == null) {
                            SendMessageFragment.setupAndShow(this)
                        } else {
                            val model = shareModel!!.objectModel
                            if (model != null) {
                                ShareFragment.setupAndShow(shareModel!!.objectType!!, model.outerId, 2)
                            }
                        }
                    })
            }
            // блокировка: обычный собеседник, либо беседа с заполненным blacklist_name
            if (isReceived && !isInGarbage
                    && (!(author!!.isMe || author!!.isSystem || author!!.isTalk) || (author!!.isTalk && "" != mBlacklistName))
                    && !author!!.isExternal && author!!.cweCode.toInt() != 1) {
                // Also requires a received, non-garbage message whose author is not external and
                // has a cweCode other than 1. BanFragment receives a new AuthorUserModel built
                // from the author.
                list.add(ItemAction().setAct(5).setName(SpacesApp.s(R.string.to_block))
                    .setIcon(R.drawable.ic_spam_blue).setTextColor(R.color.grey_to_black).setRun {
                        BanFragment.setupAndShow(this, AuthorUserModel(author!!))
                    })
            }
            // The favourite toggle is offered only for messages outside the garbage that are not
            // system messages.
            if (!isInGarbage && !isSystem) {
                if (isFavorite) {
                    if (listFrom == 1) {
                        // Opens the dialog with the contact parcel under "data" and this message
                        // id under "scp".
                        list.add(ItemAction().setAct(10).setName(SpacesApp.s(R.string.open_in_dialog))
                            .setIcon(R.drawable.ic_shared).setTextColor(R.color.grey_to_black).setRun {
                                val intent = Intent(context, MailDialogActivity::class.java)
                                intent.putExtra("data", contact as Parcelable?)
                                intent.putExtra("scp", outerId)
                                context.startActivity(intent)
                            })
                    }
                    // The removal flag is set only when listFrom is 1.
                    list.add(ItemAction().setAct(9).setName(SpacesApp.s(R.string.remove_from_favorite))
                        .setIcon(R.drawable.ic_action_rating_important).setTextColor(R.color.grey_to_black)
                        .setRemove(listFrom == 1).setRun {
                            MessagesController.onFavorite(outerId, this, false, true)
                        })
                } else {
                    list.add(ItemAction().setAct(2).setName(SpacesApp.s(R.string.add_to_favorite))
                        .setIcon(R.drawable.ic_action_rating_important).setTextColor(R.color.grey_to_black).setRun {
                            MessagesController.onFavorite(outerId, this, true, true)
                        })
                }
            }
            // Offered only when listFrom is 0 and the author is external and not synced. It
            // changes the author's contact type for this message.
            if (listFrom == 0 && author!!.isExternal && !author!!.isSync) {
                list.add(ItemAction().setAct(1).setName(SpacesApp.s(R.string.to_spam))
                    .setIcon(R.drawable.ic_spam_blue).setTextColor(R.color.grey_to_black).setRemove(true).setRun {
                        ContactsController.onContactTypeChange(author, 2, 0, true, outerId)
                    })
            }
            if (!isSystem) {
                // Fetches the raw text from the mail API. The response's "text" object is keyed by
                // the message id as a string, the clipboard is written on the UI thread, and
                // failures are ignored.
                list.add(ItemAction().setAct(6).setName(SpacesApp.s(R.string.copy_message))
                    .setIcon(R.drawable.ic_link).setTextColor(R.color.grey_to_black).setRun {
                        val params = ApiParams()
                        params.put("MeSsages", outerId)
                        params.put("Contact", contact!!.outerId)
                        params.put("List", contact!!.list)
                        ApiQuery.post(ApiQuery.getAction("api/mail"), "getRawText", params)
                            .onSuccess { _, response ->
                                SpacesApp.runUI(Runnable {
                                    val text = response.getJSONObject("text")
                                    Toolkit.copyToClipboard(text.getString(outerId.toString()))
                                })
                            }.onFailure { _, _ -> }.execute()
                    })
            }

            // System messages end here, with no restore or delete entries.
            if (isSystem) {
                return list
            }
            if (isInGarbage) {
                // In the garbage, restore swaps the message back out, and delete erases it without
                // the for-all flag.
                list.add(ItemAction().setAct(3).setName(SpacesApp.s(R.string.restore))
                    .setIcon(R.drawable.ic_history).setTextColor(R.color.grey_to_black).setRun {
                        MessagesController.onSwap(outerId, this, false, true)
                    })
                list.add(ItemAction().setAct(4).setName(SpacesApp.s(R.string.delete))
                    .setIcon(R.drawable.ic_remove).setTextColor(R.color.red_to_black).setRun {
                        MessagesController.erase(this, false)
                    })
            } else if (listFrom != 1) {
                // Outside the garbage this delete moves the message into it; with listFrom 1 no
                // delete is offered.
                list.add(ItemAction().setAct(4).setName(SpacesApp.s(R.string.delete))
                    .setIcon(R.drawable.ic_garbage_blue).setTextColor(R.color.red_to_black).setRun {
                        MessagesController.onSwap(outerId, this, true, true)
                    })
                // Offered only for messages this user sent that are still unread and younger than
                // DELETE_LIMIT. Example: sent 10 days ago means 864000 < 2592000, so it is
                // offered; at 31 days 2678400 is over the limit.
                if (!isReceived && isUnread && Toolkit.currentSeconds() - date < DELETE_LIMIT) {
                    list.add(ItemAction().setAct(7).setName(SpacesApp.s(R.string.delete_for_all))
                        .setIcon(R.drawable.ic_garbage_blue).setTextColor(R.color.red_to_black).setRun {
                            MessagesController.erase(this, true)
                        })
                }
            }
        }
        return list
    }

    /**
     * Returns 0 for other types. When both ids are set (not -1) it orders by id. Otherwise equal
     * hash codes count as equal, and the rest order by date with ties returning 1, so an unsent
     * message with id -1 is placed by date.
     */
    override fun compareTo(another: SortedModel?): Int {
        if (another !is MessageModel) return 0

        if (outerId != -1 && another.outerId != -1) {
            return outerId.compareTo(another.outerId)
        }

        if (hashCode() == another.hashCode()) {
            return 0
        }

        return if (date >= another.date) 1 else -1
    }

    /**
     * Создаёт представление копии сообщения, помеченной как цитата
     *
     * @param context текущий контекст
     */
    override fun display(context: Context): View? {
        val message = this.cloneOrNull() ?: return null
        // The flag is set on the clone, so this model keeps its own reply state.
        message.mIsReply = true
        val view = MessageView(context)
        view.setModel(message)
        return view
    }

    fun getFullText(): String {
        return mFullText!!
    }

    /**
     * On top of the base clone, share and reply are cloned again, so editing them on the copy
     * leaves this model untouched.
     */
    override fun cloneOrNull(): MessageModel? {
        val clone = super.cloneOrNull() as MessageModel?
                ?: return null
        if (shareModel != null) {
            clone.shareModel = shareModel!!.cloneOrNull() as ShareModel?
        }
        if (mReply != null) {
            clone.mReply = mReply!!.cloneOrNull()
        }
        return clone
    }

    /**
     * Attachment views are dropped only when this model has attachments and a wrapper, and the
     * incoming list is empty or not equal to ours. Text is reprocessed only if the merge changed
     * it.
     */
    override fun mergeAttributesFrom(model: PJModel?): MessageModel {
        if (model !is MessageModel) return this
        if (!attachments!!.isEmpty() && mAttachmentsWrapper != null) {
            if (model.attachments!!.isEmpty() || model.attachments != attachments) {
                destroyAttachmentsView()
            }
        }
        val prevText: String? = mText
        super.mergeAttributesFrom(model)
        if (prevText != mText) {
            mPreparedText = reProcessText(mText)
        }
        return this
    }

 /**
  * Removes attachments whose load failed. When nothing remains in either list, the server flag and
  * count string are cleared too, so isHasAttachments and getAttachmentsInfo stop reporting
  * attachments.
  */
 fun removeBadAttaches() {
     val iter = attachments!!.iterator()
     while (iter.hasNext()) {
         val model = iter.next()
         if (model.isLoadError()) {
             iter.remove()
         }
     }
     if (attachments!!.isEmpty() && externalAttachmentList!!.isEmpty()) { //если после удаления плохих вложений не осталось list, то нужно поправить поле mHasAttachments
         mHasAttachments = false
         mAttachmentsInfo = null
     }
 }

    /**
     * Returns true whenever no exception occurs, including the case where entity is null and
     * nothing is inserted.
     */
    override fun save(): Boolean {
        try {
            val entity = entity
            if (entity != null) SpacesApp.base().messageDao().insert(entity)
            return true
        } catch (e: Exception) {
            Log.e("ERROR", "MESSAGE SAVE ERROR $e")
        }
        return false
    }

    /**
     * True only for talk contacts whose talker has a non-empty name that differs, ignoring case,
     * from the logged-in account name.
     */
    fun needTalker(): Boolean {
        return contact != null && contact!!.isTalk && mTalker != null && mTalker?.name != "" && !mTalker?.name
                .equals(AppAccountManager.getInstance().accountUserName, ignoreCase = true)
    }

    /**
     * readBy 0 selects received messages, 1 selects unread messages this user sent, and 2 selects
     * every message, since && binds tighter than ||.
     */
    fun needRead(readBy: Byte): Boolean {
        return isReceived && readBy.toInt() == 0 || isUnread && !isReceived && readBy.toInt() == 1 || readBy.toInt() == 2
    }

    /**
     * Inverse view of isUnread; setting either changes both.
     */
    var isReaded: Boolean
        get() = !isUnread
        set(value) {
            isUnread = !value
        }

    /**
     * Type 6 attachments are cast to music attachments; a null audio throws.
     */
    fun addTracksToPlaylist(playlist: PlaylistModel) {
        for (a in attachments!!) if (a.type == 6) playlist.addTrack((a as AttachModel.MusicAttachModel).audio!! as MusicTrackModel)
    }

    /**
     * Type 7 attachments are cast to picture attachments; a null picture throws.
     */
    fun addPictureIfAvailable(items: ArrayList<PictureModel>) {
        for (a in attachments!!) if (a.type == 7) items.add((a as AttachModel.PictureAttachModel).picture!!)
    }

    /**
     * Type 25 attachments are cast to video attachments; a null video throws.
     */
    fun addVideoIfAvailable(items: ArrayList<VideoModel>) {
        for (a in attachments!!) if (a.type == 25) items.add((a as AttachModel.VideoAttachModel).video!!)
    }

    fun pictureViewerReturn(counter: Toolkit.Counter, position: Int, activity: AppCompatActivity) = viewerReturn(7, counter, position, activity)

    fun videoViewerReturn(counter: Toolkit.Counter, position: Int, activity: AppCompatActivity) = viewerReturn(25, counter, position, activity)

    /**
     * The counter is shared by all messages of the list, so position counts attachments of type
     * across them. The match is reentered at its index among this message's block attachments
     * (pictures, videos and external videos), which is its child index in the blocks layout.
     */
    private fun viewerReturn(type: Int, counter: Toolkit.Counter, position: Int, activity: AppCompatActivity) {
        var block = 0
        for (a in attachments!!) {
            if (a.type == type) {
                if (counter.get() == position) mAttachmentsWrapper?.reenterCore(activity, block)
                counter.incr()
            }
            // block advances after the match check, so a match gets its own index. Example: with
            // picture, file and video, a type 25 search reaches the video at block 1 because the
            // file does not advance block.
            if (a.type == 7 || a.type == 25 || a.type == 82) block++
        }
    }

    /**
     * Built once for the current shareModel and then reused. A later change of shareModel does not
     * rebuild it.
     */
    fun getShareView(context: Context): ShareLayout {
        if (mShareLayout == null) {
            val v = ShareLayout(context, shareModel)
            v.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            mShareLayout = v
        }
        return mShareLayout!!
    }

    companion object {

        //сколько времени могут удаляться сообщения для всех в секундах (30 дней)
        const val DELETE_LIMIT = 2592000
        /**
         * Constructor codes passed to pack and read back by unpack to choose the trailing fields.
         */
        const val C_REPLY = 2
        const val C_LASTM = 1

        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()

        /**
         * Builds a local outgoing message with the date in Unix seconds. It starts unread, sending
         * and not received, with a cloned reply. It throws when there is no logged-in user.
         */
        fun newMessage(text: String?, peer: ContactModel?, replyModel: MessageModel?): MessageModel {
            val message = MessageModel()
            message.setText(text)
            message.setDate((Date().time / 1000).toInt())
            message.setUnread(true)
            message.setSending(true)
            message.isReceived = false
            message.setSending(true)
            message.setReply(replyModel)
            message.setAuthor(SpacesApp.instance.user!!.contact)
            message.setContact(peer)
            return message
        }

        /**
         * Copies the indexed columns first, then unpacks the blob. The blob carries its own date
         * and flags, written by pack, while isTemporary comes only from the tmp column.
         */
        fun fromEntity(entity: MessageEntity): MessageModel {
            val message = MessageModel()
            message.outerId = entity.id.toInt()
            message.isReceived = entity.received
            message.date = entity.date
            message.isFavorite = entity.favourite
            message.isInGarbage = entity.inGarbage
            message.isTemporary = entity.tmp
            message.isUnread = entity.notRead

            val data = ByteBufferDesc(entity.data)
            message.unpack(data)

            return message
        }

        /**
         * Messages whose entity is null are skipped. The rest are inserted in one call, and any
         * exception gives false.
         */
        fun saveMany(messages: List<MessageModel>): Boolean {
            val entities = ArrayList<MessageEntity>()
            for (m in messages) {
                val messageEntity = m.entity
                if (messageEntity != null) {
                    entities.add(messageEntity)
                }
            }

            try {
                SpacesApp.base().messageDao().insert(entities)
                return true
            } catch (e: Exception) {
                Log.e("ERROR", "MESSAGE SAVE MANY ERROR $e")
            }
            return false
        }
    }
}
