/*
 * Feed subscription entry for a user, carrying names, age, city, last visit, a delete-confirmation
 * message, an avatar, an online status and a site URL. pack writes the strings in a fixed order,
 * then each optional nested model behind a boolean presence flag, then the URL, and unpack reads
 * them back in the same sequence. setAttributes extends the inherited JSON handling: it marks the
 * avatar as cornered and parses the online status object itself. display returns a
 * UserLentaSubscriptionView bound to this model.
 */
package com.mt.app.spaces.models.lenta.subscription

import android.content.Context
import android.os.Parcelable
import android.util.Log
import android.view.View
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.user.OnlineStatusModel
import com.mt.app.spaces.views.lenta.subscription.UserLentaSubscriptionView
import org.json.JSONException
import org.json.JSONObject

class UserLentaSubscriptionModel : LentaSubscriptionModel() {

    /**
     * The HTML-marked fields are read through getHtml using their field names as strings (in name,
     * realName, realSurname and city), so those names must match exactly.
     */
    @BaseModel.HTML
    @ModelField(json = UserLentaSubscriptionModel.Contract.NAME)
    private var mName: String? = null

    @BaseModel.HTML
    @ModelField(json = UserLentaSubscriptionModel.Contract.REAL_NAME)
    private var mRealName: String? = null

    @BaseModel.HTML
    @ModelField(json = UserLentaSubscriptionModel.Contract.REAL_SURNAME)
    private var mRealSurname: String? = null

    @ModelField(json = UserLentaSubscriptionModel.Contract.AGE)
    var age: String? = null
        private set

    @BaseModel.HTML
    @ModelField(json = UserLentaSubscriptionModel.Contract.CITY)
    private var mCity: String? = null

    @ModelField(json = UserLentaSubscriptionModel.Contract.LAST_VISIT)
    var lastVisit: String? = null
        private set

    @ModelField(json = UserLentaSubscriptionModel.Contract.SURE_DELETE_MESSAGE)
    var sureDeleteMessage: String? = null
        private set

    @ModelField(json = UserLentaSubscriptionModel.Contract.AVATAR)
    var avatar: PreviewPictureModel? = null
        private set

    @ModelField(json = UserLentaSubscriptionModel.Contract.ONLINE_STATUS)
    var onlineStatus: OnlineStatusModel? = null
        private set

    /**
     * Filled from the mysiteURL key, unlike the shared-zone model, which uses url.
     */
    @ModelField(json = UserLentaSubscriptionModel.Contract.URL)
    var url: String? = null
        private set

    private var questionShowed = false

    override val name: CharSequence
        get() = getHtml("mName")

    val realName: CharSequence
        get() = getHtml("mRealName")

    val realSurname: CharSequence
        get() = getHtml("mRealSurname")

    val city: CharSequence
        get() = getHtml("mCity")

    /**
     * avatar and onlineStatus start as null, which pack encodes as a single false flag.
     */
    override fun init() {
        super.init()
        mName = ""
        mRealName = ""
        mRealSurname = ""
        age = ""
        mCity = ""
        lastVisit = ""
        sureDeleteMessage = ""
        avatar = null
        onlineStatus = null
        url = ""
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): UserLentaSubscriptionModel {
        super.pack(stream, constructor)

        stream.writeString(mName)
        stream.writeString(mRealName)
        stream.writeString(mRealSurname)
        stream.writeString(age)
        stream.writeString(mCity)
        stream.writeString(lastVisit)
        stream.writeString(sureDeleteMessage)

        // A false flag alone stands for null. A true flag is followed by the packed avatar, so
        // unpack knows whether to read one.
        if (avatar == null)
            stream.writeBool(false)
        else {
            stream.writeBool(true)
            avatar!!.pack(stream)
        }

        if (onlineStatus == null)
            stream.writeBool(false)
        else {
            stream.writeBool(true)
            onlineStatus!!.pack(stream)
        }

        stream.writeString(url)

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): UserLentaSubscriptionModel {
        super.unpack(stream, readConstructor, exception)

        mName = stream.readString(true)
        mRealName = stream.readString(true)
        mRealSurname = stream.readString(true)

        age = stream.readString(true)
        mCity = stream.readString(true)
        lastVisit = stream.readString(true)
        sureDeleteMessage = stream.readString(true)

        // When a flag is false, the field keeps the value it had before this call rather than
        // being set to null. Nested models are unpacked with readConstructor set to true.
        if (stream.readBool(exception))
            avatar = PreviewPictureModel().unpack(stream, true, exception)

        if (stream.readBool(exception))
            onlineStatus = OnlineStatusModel().unpack(stream, true, exception)

        // The URL comes after both optional blocks, so it is read only after their flags and
        // contents have been consumed.
        url = stream.readString(true)

        return this
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * avatar is checked after the superclass call, so an avatar set there is marked cornered.
     */
    override fun setAttributes(json: JSONObject): UserLentaSubscriptionModel {
        super.setAttributes(json)

        if (avatar != null)
            avatar!!.setCornered(true)

        // When the key exists, online_status is parsed into a new OnlineStatusModel here. A
        // JSONException, for example when the value is not a JSON object, is logged and the rest
        // of the model is kept.
        try {
            if (json.has(Contract.ONLINE_STATUS)) {
                onlineStatus = OnlineStatusModel()
                onlineStatus!!.setAttributes(json.getJSONObject(Contract.ONLINE_STATUS))
            }

        } catch (e: JSONException) {
            Log.e("ERROR", "LENTA USER SUBSCR MODEL $e")
        }

        return this
    }

    object Contract : BaseModel.Contract() {
        const val NAME = "name"
        const val REAL_NAME = "real_name"
        const val REAL_SURNAME = "real_surname"

        const val AGE = "age"
        const val CITY = "city"
        const val LAST_VISIT = "lastVisit"

        const val SURE_DELETE_MESSAGE = "sure_delete_subscr_message"

        const val AVATAR = "avatar"
        const val ONLINE_STATUS = "online_status"

        const val URL = "mysiteURL"
    }

    /**
     * Builds a new view on each call, bound to this model.
     */
    override fun display(context: Context): View {
        val view = UserLentaSubscriptionView(context)
        view.setModel(this)

        return view
    }

    companion object {
        /**
         * This subclass has its own CREATOR, so parcelling rebuilds a UserLentaSubscriptionModel
         * with its extra fields.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<UserLentaSubscriptionModel>()
    }

}
