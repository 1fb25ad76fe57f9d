/*
 * Holds one talk: its contact id, title, optional avatar, attachment count, members, member
 * summary text, root dir and integer flags. The fields are filled from JSON by the base class or
 * read back from an AbstractSerializedData stream. pack and unpack handle the fields in the same
 * order. A boolean marker comes before the optional avatar and a count comes before the members,
 * so a change to one method has to be made in the other. The integer flags are exposed as booleans
 * through isCreator, isNotify and noAvatar.
 */
package com.mt.app.spaces.models.mail

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import org.json.JSONObject

class TalkInfoModel : BaseModel {

    object Contract : BaseModel.Contract() {

        const val CONTACT_ID = "contactId"
        const val TITLE = "name"
        const val AVATAR = "avatar"
        const val ATTACHES_CNT = "attachesCnt"
        const val MEMBERS = "members"
        const val ALL_MEMBERS_TEXT = "allMembersText"
        const val ROOT_DIR = "rootDir"
        const val NOTIFY = "notify"
        const val NO_AVATAR = "noAvatar"
        const val IS_CREATOR = "isCreator"
    }

    @ModelField(json = Contract.CONTACT_ID)
    private var mContactId = 0

    @ModelField(json = Contract.TITLE)
    var title = ""
        private set

    @ModelField(json = Contract.AVATAR)
    var avatar: PreviewPictureModel? = null
        private set

    @ModelField(json = Contract.ATTACHES_CNT)
    var attachesCnt = 0
        private set

    @ModelField(json = Contract.MEMBERS)
    var members: ArrayList<TalkMemberModel>? = ArrayList()

    @ModelField(json = Contract.ALL_MEMBERS_TEXT)
    var allMembersText: String? = ""

    @ModelField(json = Contract.ROOT_DIR)
    var rootDir = 0
        private set

    @ModelField(json = Contract.NOTIFY)
    private var mNotify = 0

    @ModelField(json = Contract.NO_AVATAR)
    private var mNoAvatar = 0

    @ModelField(json = Contract.IS_CREATOR)
    private var mIsCreator = 0

    /**
     * Any nonzero value counts as creator, while isNotify and noAvatar need exactly 1. So a stored
     * 2 makes isCreator true but isNotify false.
     */
    val isCreator: Boolean
        get() = mIsCreator != 0

    val isNotify: Boolean
        get() = mNotify == 1

    fun noAvatar(): Boolean {
        return mNoAvatar == 1
    }

    constructor() : super()

    /**
     * stream!! throws NullPointerException when stream is null, before the base constructor gets
     * it.
     */
    constructor(stream: AbstractSerializedData?, exception: Boolean) : super(stream!!, exception)

    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Resets the title, avatar, count, member list, summary text and notify flag. rootDir,
     * mNoAvatar and mIsCreator keep their current values.
     */
    override fun init() {
        super.init()
        mContactId = 0
        title = ""
        avatar = null
        attachesCnt = 0
        members = ArrayList<TalkMemberModel>()
        allMembersText = ""
        mNotify = 0
    }

    /**
     * The write order must match unpack exactly: id, title, count, members text, notify, optional
     * avatar, members, then rootDir, mNoAvatar and mIsCreator.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): TalkInfoModel {
        super.pack(stream, constructor)
        stream.writeInt32(mContactId)
        stream.writeString(title)
        stream.writeInt32(attachesCnt)
        stream.writeString(allMembersText)
        stream.writeInt32(mNotify)
        // The marker lets unpack know whether an avatar follows; false means nothing more is
        // written for it.
        if (avatar == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            avatar!!.pack(stream)
        }

        // The count goes first so that unpack knows how many member records to read. members!!
        // throws if the list was set to null.
        stream.writeInt32(members!!.size)
        for (member in members!!) {
            member.pack(stream)
        }
        stream.writeInt32(rootDir)
        stream.writeInt32(mNoAvatar)
        stream.writeInt32(mIsCreator)

        return this
    }

    /**
     * Adds nothing to the base class mapping; the override only narrows the return type.
     */
    override fun setAttributes(json: JSONObject): TalkInfoModel {
        super.setAttributes(json)
        return this
    }

    /**
     * Stores 1 or 0, the exact values isNotify checks against.
     */
    fun setNotify(notify: Boolean) {
        mNotify = if (notify) 1 else 0
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): TalkInfoModel {
        super.unpack(stream, readConstructor, exception)
        mContactId = stream.readInt32(exception)
        title = stream.readString(exception)
        attachesCnt = stream.readInt32(exception)
        allMembersText = stream.readString(exception)
        mNotify = stream.readInt32(exception)
        // A PreviewPictureModel is read only when the marker is true. Otherwise the current avatar
        // is left as it is.
        if (stream.readBool(exception)) {
            avatar = PreviewPictureModel().unpack(stream, true, exception)
        }

        // The count is read once to build the range, and a zero or negative count reads nothing.
        // Each member is appended to the existing list, so a model that already holds 2 members
        // ends with 5 after a stream count of 3.
        for (i in 0 until stream.readInt32(exception)) {
            members!!.add(TalkMemberModel().unpack(stream, true, exception))
        }
        rootDir = stream.readInt32(exception)
        mNoAvatar = stream.readInt32(exception)
        mIsCreator = stream.readInt32(exception)

        return this
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<TalkInfoModel>()
    }
}
