/*
 * Models a user shown as an author: id, profile link, online status, grant, name, custom name, and
 * whether the user is blocked or frozen. setAttributes fills an instance from JSON, the second
 * constructor copies one from a mail contact, and unpack restores one from the stream serializer.
 * unpack reads the fields in exactly the order pack writes them, after AuthorModel's own fields.
 * The inherited outer id is mapped onto mId, and display builds an AuthorUserView bound to this
 * model.
 */
package com.mt.app.spaces.models.author

import android.content.Context
import android.os.Parcelable
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.user.OnlineStatusModel
import com.mt.app.spaces.views.author.AuthorUserView
import org.json.JSONException
import org.json.JSONObject

/**
 * класс модели автора для пользователей
 */
@Suppress("NON_EXHAUSTIVE_WHEN")
class AuthorUserModel : AuthorModel {

    /**
     * id автора
     */
    @ModelField(
        json = Contract.ID
    )
    /**
     * This field doubles as outerId through the override below, and init sets it to -1.
     */
    var mId = 0

    /**
     * адрес на сайт автора
     */
    @ModelField(
        json = Contract.SITE_LINK
    )
    var siteUrl: String? = null
        private set

    /**
     * статус в сети
     */
    @ModelField(
        json = Contract.ONLINE_STATUS
    )
    var mOnlineStatus: OnlineStatusModel? = null

    /**
     * группы данного автора
     */
    @ModelField(
        json = Contract.GRANT
    )
    var grant: String? = null
        private set

    /**
     * имя автора
     */
    @HTML
    @ModelField(
        json = Contract.NAME
    )
    private var mName: String? = null

    /**
     * забанен ли пользователь мной
     */
    @ModelField(
        json = Contract.BLOCKED
    )
    private var isBlocked = false

    /**
     * заморожена ли страница пользователя
     */
    @ModelField(
        json = Contract.FROZEN
    )
    private var isFrozen = false

    /**
     * кастомное имя автора
     */
    private var mCommName: String? = null

    constructor() {
        // empty
    }

    /**
     * Copies the contact's fields, except the site URL, which is looked up by the contact's name
     * through InfoModel instead of being taken from the contact.
     */
    constructor(contact: ContactModel) : super() {
        mId = contact.userId
        mName = contact.name
        siteUrl = InfoModel.instance.getMySiteUrl(contact.name)
        mOnlineStatus = contact.onlineStatus
        isBlocked = contact.isBlocked
        isFrozen = contact.isFrozen
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun display(context: Context): View {
        val view = AuthorUserView(context)
        view.setModel(this)
        return view
    }

    override fun equals(other: Any?): Boolean {

        if (other !is AuthorUserModel) {
            return false
        }
        // Equal only when id, name and custom name all match; online status, site link and the two
        // flags are ignored.
        return mId == other.mId && mName == other.mName && mCommName == other.mCommName
    }

    /**
     * Falls back to an empty string when no online status has been set.
     */
    val icon
        get() = if (mOnlineStatus != null) mOnlineStatus!!.currentIcon else ""

    /**
     * @return имя автора
     */
    val name: String
        get() = getHtml("mName").toString()

    fun setName(mName: String?) {
        this.mName = mName
    }

    /**
     * Reading or writing outerId goes straight to mId, so both names refer to one value.
     */
    override var outerId: Int
        get() = mId
        set(value) {
            mId = value
        }

    fun setSiteLink(siteLink: String?) {
        siteUrl = siteLink
    }

    /**
     * @return кастомное имя автора
     */
    val commName: String?
        get() = mCommName


    /**
     * забанен ли пользователь мной
     *
     * @return забанен ли пользователь
     */
    fun isBlocked(): Boolean {
        return isBlocked
    }

    /**
     * @param isBlocked забанен ли пользователь
     */
    fun setBlocked(isBlocked: Boolean) {
        this.isBlocked = isBlocked
    }

    /**
     * @return заморожена ли страница
     */
    fun isFrozen(): Boolean {
        return isFrozen
    }

    /**
     * @param isFrozen заморожена ли страница
     */
    fun setFrozen(isFrozen: Boolean) {
        this.isFrozen = isFrozen
    }

    public override fun init() {
        super.init()
        mId = -1
        siteUrl = ""
        mOnlineStatus = null
        grant = ""
        mName = ""
        mCommName = ""
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): AuthorUserModel {
        super.pack(stream, constructor)
        stream.writeInt32(mId)
        stream.writeString(siteUrl)
        // A presence flag comes before the status so unpack knows whether a status object follows;
        // without it the reader could not tell a missing status from the next field.
        if (mOnlineStatus == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            mOnlineStatus!!.pack(stream)
        }
        stream.writeString(grant)
        stream.writeString(mName)
        stream.writeBool(isBlocked)
        stream.writeBool(isFrozen)
        stream.writeString(mCommName)
        return this
    }

    override fun setAttributes(json: JSONObject): AuthorUserModel {
        super.setAttributes(json)
        try {
            if (json.has(Contract.ONLINE_STATUS)) {
                // A new status object replaces any earlier one before it is filled from the nested
                // "onlineStatus" object.
                mOnlineStatus = OnlineStatusModel()
                mOnlineStatus!!.setAttributes(json.getJSONObject("onlineStatus"))
            }
            if (json.has(Contract.SITE_LINK)) {
                val site = json.getJSONObject("siteLink")
                // The nested siteLink object overrides the name and site URL, e.g. {"user_name":
                // "u", "mysite_link": "/u"} sets mName to "u" and siteUrl to "/u". A missing key
                // throws, is logged below, and skips the remaining checks.
                mName = site.getString("user_name")
                siteUrl = site.getString("mysite_link")
                // The flags are only ever raised here. is_blocked 1 sets isBlocked, while 0 or a
                // missing key leaves the current value unchanged, so JSON never clears a true
                // flag.
                if (site.has(Contract.BLOCKED) && site.optInt(Contract.BLOCKED, 0) > 0) {
                    isBlocked = true
                }
                if (site.has(Contract.FROZEN) && site.optInt(Contract.FROZEN, 0) > 0) {
                    isFrozen = true
                }
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "AUTHOR USER MODEL $e")
        }
        return this
    }

    fun setCommName(commName: String?) {
        // Null or empty input gives an empty string. Otherwise the markup is reduced to plain
        // text, e.g. "A &amp; B" becomes "A & B".
        mCommName = if (!TextUtils.isEmpty(commName)) Html.fromHtml(commName).toString() else ""
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AuthorUserModel {
        super.unpack(stream, readConstructor, exception)
        mId = stream.readInt32(true)
        siteUrl = stream.readString(true)
        // Reads the presence flag written by pack; when it is false, no status data follows and
        // mOnlineStatus is left as it was.
        if (stream.readBool(exception)) {
            mOnlineStatus = OnlineStatusModel().unpack(stream, true, exception)
        }
        grant = stream.readString(true)
        mName = stream.readString(true)
        isBlocked = stream.readBool(true)
        isFrozen = stream.readBool(true)
        mCommName = stream.readString(true)
        return this
    }

    /**
     * These are the JSON keys used by the ModelField annotations and setAttributes; is_blocked and
     * is_frozen are also looked up inside the siteLink object.
     */
    object Contract : BaseModel.Contract() {
        const val ID = "id"
        const val SITE_LINK = "siteLink"
        const val ONLINE_STATUS = "onlineStatus"
        const val GRANT = "grant"
        const val NAME = "name"
        const val BLOCKED = "is_blocked"
        const val FROZEN = "is_frozen"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
