/*
 * Represents one talk member: name, last-visit text, avatar, online status, profile URL, invite
 * info, grant, gender, inactive flag, sort values and ids. display wraps the model in a
 * TalkMemberView, and compareTo orders members. areContentsTheSame compares two members field by
 * field. setAttributes fills fields from JSON, marks the avatar cornered and builds the online
 * status from a nested object. pack and unpack serialize the fields in one fixed order. Gender
 * picks between string resources in inactiveText and lastVisit.
 */
package com.mt.app.spaces.models.mail

import android.content.Context
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.user.OnlineStatusModel
import com.mt.app.spaces.views.mail.TalkMemberView
import org.json.JSONException
import org.json.JSONObject

class TalkMemberModel : BaseModel() {

    /**
     * contactId has no ModelField annotation and is not packed or reset by init. It holds only
     * what callers assign in memory.
     */
    var contactId = 0

    object Contract : BaseModel.Contract() {

        const val SORT_VALUE = "sort_value"
        const val NAME = "name"
        const val LAST_VISIT = "lastVisit"
        const val AVATAR = "avatar"
        const val ONLINE_STATUS = "online_status"
        const val URL = "mysiteURL"
        const val MAIL_INVITE_INFO = "mail_invite_info"
        const val GRANT = "grant"
        const val GENDER = "gender"
        const val INACTIVE = "mail_talk_inactive"
        const val ID = "id"
        const val CAN_DELETE = "can_delete"
    }

    @ModelField(json = Contract.NAME)
    @HTML
    private var mName = ""

    @ModelField(json = Contract.LAST_VISIT)
    private var mLastVisit = ""

    @ModelField(json = Contract.AVATAR)
    var avatar: PreviewPictureModel? = null
        private set

    @ModelField(json = Contract.ONLINE_STATUS)
    var onlineStatus: OnlineStatusModel? = null
        private set

    @ModelField(json = Contract.URL)
    var url = ""
        private set

    @ModelField(json = Contract.MAIL_INVITE_INFO)
    var mailInviteInfo = ""
        private set

    @ModelField(json = Contract.GRANT)
    var grant = ""
        private set

    @ModelField(json = Contract.GENDER)
    private var mGender = 0

    @ModelField(json = Contract.INACTIVE)
    private var isInactive = false

    @ModelField(json = Contract.SORT_VALUE)
    private var mSortValues: ArrayList<Int>? = ArrayList()

    /**
     * init sets this to -1, and compareTo treats -1 as having no usable id.
     */
    @ModelField(json = Contract.ID)
    override var outerId = 0

    @ModelField(json = Contract.CAN_DELETE)
    var deleteId = 0
        private set

    override fun display(context: Context): View {
        val view = TalkMemberView(context)
        view.setModel(this)
        return view
    }

    /**
     * True only for a positive can_delete value; 0 or a negative value means the member can't be
     * deleted.
     */
    fun canDelete(): Boolean {
        return deleteId > 0
    }

    fun isInactive(): Boolean {
        return isInactive
    }

    /**
     * Returns an empty string for active members. For inactive ones, gender 0 picks the male leave
     * text and any other value picks the female text.
     */
    fun inactiveText(): String {
        return if (!isInactive) {
            ""
        } else {
            SpacesApp.s(if (mGender == 0) R.string.leave_talk_male else R.string.leave_talk_female)
        }
    }

    // Sort values decide when both sides have them, otherwise outer ids in descending order
    override fun compareTo(another: SortedModel?): Int {
        if (another is TalkMemberModel) {
            // With both lists non-empty, elements are compared pairwise over the shorter length.
            // For example, [3,5] against [3,7] returns compare(5,7) = -1. A shared prefix such as
            // [3] against [3,1] finds no difference and ends at the final return 0.
            if (mSortValues!!.size > 0 && another.mSortValues!!.size > 0) {
                for (i in 0 until Math.min(mSortValues!!.size, another.mSortValues!!.size)) {
                    val result = Integer.compare(mSortValues!![i], another.mSortValues!![i])
                    if (result != 0) {
                        return result
                    }
                }
            } else {
                // This branch is also reached when only one side has sort values. The arguments
                // are swapped, so higher ids come first: ids 10 and 4 give compare(4,10) = -1,
                // placing 10 before 4.
                if (outerId != -1 && another.outerId != -1) {
                    return java.lang.Integer.compare(another.outerId, outerId)
                }

                return 0
            }
        }

        // Any other kind of SortedModel compares as equal.
        return 0
    }

    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Compares the id, the five text fields and gender, and compares the avatar with equals.
     * Online status, sort values, deleteId and the inactive flag are not part of the comparison.
     */
    override fun areContentsTheSame(o: Any): Boolean {
        return o is TalkMemberModel && outerId == o.outerId && TextUtils.equals(mName, o.mName) && TextUtils.equals(mLastVisit, o.mLastVisit) && TextUtils.equals(url, o.url) && TextUtils.equals(mailInviteInfo, o.mailInviteInfo) && TextUtils.equals(grant, o.grant) &&
                TextUtils.equals(grant, o.grant) && mGender == o.mGender && avatar == o.avatar
    }

    /**
     * Empty when there is no last-visit text. Otherwise gender 1 picks the feminine prefix and any
     * other value the default, followed by a space and the visit text. Here gender 2 gets the
     * default prefix, whereas inactiveText gives it the female string.
     */
    val lastVisit: String
        get() = if (!TextUtils.isEmpty(mLastVisit)) SpacesApp.s(if (mGender == 1) R.string.was_fem_online else R.string.was_online) + " " + mLastVisit else ""

    /**
     * Sets outerId to -1 and clears the texts, avatar, online status, gender and sort values.
     * deleteId, the inactive flag and contactId keep their current values.
     */
    override fun init() {
        super.init()
        setOuterId(-1)
        mName = ""
        mLastVisit = ""
        avatar = null
        onlineStatus = null
        url = ""
        mailInviteInfo = ""
        grant = ""
        mGender = 0
        mSortValues = ArrayList()
    }

    /**
     * The write order must match unpack: five strings, gender, a sort-value count plus values,
     * flagged avatar and online status, then outerId, deleteId and the inactive flag.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): TalkMemberModel {
        super.pack(stream, constructor)
        stream.writeString(mName)
        stream.writeString(mLastVisit)
        stream.writeString(url)
        stream.writeString(mailInviteInfo)
        stream.writeString(grant)
        stream.writeInt32(mGender)
        // The count goes first so that unpack knows how many ints follow.
        stream.writeInt32(mSortValues!!.size)
        for (value in mSortValues!!) {
            stream.writeInt32(value)
        }

        // Each optional object is preceded by a boolean marker, in the same avatar-then-status
        // order that unpack reads.
        if (avatar == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            avatar!!.pack(stream)
        }

        if (onlineStatus == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            onlineStatus!!.pack(stream)
        }
        stream.writeInt32(outerId)
        stream.writeInt32(deleteId)
        stream.writeBool(isInactive)

        return this
    }

    /**
     * The base class maps the JSON first; any avatar present afterwards is marked cornered.
     */
    override fun setAttributes(json: JSONObject): TalkMemberModel {
        super.setAttributes(json)
        if (avatar != null) {
            avatar!!.setCornered(true)
        }

        try {
            if (json.has(Contract.ONLINE_STATUS)) {
                // The new OnlineStatusModel is assigned before parsing. If getJSONObject throws
                // because the value is not an object, the error is logged and onlineStatus stays
                // as an empty model.
                onlineStatus = OnlineStatusModel()
                onlineStatus!!.setAttributes(json.getJSONObject(Contract.ONLINE_STATUS))
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "TALK MEMBER MODEL $e")
        }

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): TalkMemberModel {
        super.unpack(stream, readConstructor, exception)
        // The six reads up to gender always pass true for the exception flag, whatever the caller
        // passed. The later reads pass the caller's exception argument.
        mName = stream.readString(true)
        mLastVisit = stream.readString(true)
        url = stream.readString(true)
        mailInviteInfo = stream.readString(true)
        grant = stream.readString(true)
        mGender = stream.readInt32(true)
        val count = stream.readInt32(exception)
        for (i in 0 until count) {
            // Values are appended to the current list, so unpacking into a model that already
            // holds sort values adds to them.
            mSortValues!!.add(stream.readInt32(true))
        }

        // An avatar or online status is read only when its marker is true. Otherwise the field
        // keeps its current value.
        if (stream.readBool(exception)) {
            avatar = PreviewPictureModel().unpack(stream, true, exception)
        }

        if (stream.readBool(exception)) {
            onlineStatus = OnlineStatusModel().unpack(stream, true, exception)
        }
        outerId = stream.readInt32(exception)
        deleteId = stream.readInt32(exception)
        isInactive = stream.readBool(exception)

        return this
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<TalkMemberModel>()
    }
}
