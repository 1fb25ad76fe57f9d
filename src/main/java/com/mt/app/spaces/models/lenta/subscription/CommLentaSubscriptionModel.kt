/*
 * Describes a feed subscription to a community: an HTML name, a users label, a message text, a
 * private-group flag, an optional logo and a link read from the "comm_link" key. setAttributes
 * lets the parent fill the fields, marks the logo cornered and then sets the private flag from an
 * integer. CommLentaSubscriptionView renders the result. pack and unpack share one stream layout:
 * parent data, three strings, the private flag, a logo presence flag followed by the logo only
 * when it is true, then the link.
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
import com.mt.app.spaces.views.lenta.subscription.CommLentaSubscriptionView

import org.json.JSONException
import org.json.JSONObject

class CommLentaSubscriptionModel : LentaSubscriptionModel() {

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    object Contract : BaseModel.Contract() {
        const val NAME = "name"
        const val USERS_CNT = "users_label"
        const val SURE_DELETE_MESSAGE = "sure_delete_subscr_message"
        const val IS_PRIVATE_GROUP = "is_private_group"
        const val LOGO = "logo_widget"
        const val URL = "comm_link"
    }

    @ModelField(json = Contract.NAME)
    @HTML
    private var mName: String? = null
    override val name: CharSequence get() = getHtml(::mName.name)

    @ModelField(json = Contract.USERS_CNT)
    private var mUsersCnt: String? = null
    fun getUsersCnt() = mUsersCnt

    @ModelField(json = Contract.SURE_DELETE_MESSAGE)
    private var mSureDeleteMessage: String? = null
    fun getSureDeleteMessage() = mSureDeleteMessage

    @ModelField(json = Contract.IS_PRIVATE_GROUP)
    private var mIsPrivateGroup: Boolean = false
    val isPrivateGroup: Boolean get() = mIsPrivateGroup

    @ModelField(json = Contract.LOGO)
    private var mLogo: PreviewPictureModel? = null
    fun getLogo() = mLogo

    @ModelField(json = Contract.URL)
    private var mURL: String? = null
    fun getUrl() = mURL

    override fun init() {
        super.init()
        mName = ""
        mUsersCnt = ""
        mSureDeleteMessage = ""
        mIsPrivateGroup = false
        // There is no logo by default, so getLogo can return null.
        mLogo = null
        mURL = ""
    }

    override fun display(context: Context): View {
        val lCommLentaSubscriptionView = CommLentaSubscriptionView(context)
        lCommLentaSubscriptionView.setModel(this)
        return lCommLentaSubscriptionView
    }

    /**
     * Parent parsing runs first, so the logo it left in mLogo is the one that gets cornered.
     */
    override fun setAttributes(json: JSONObject): CommLentaSubscriptionModel {
        super.setAttributes(json)
        mLogo?.setCornered(true)
        try {
            // The flag turns true only when the key holds a number above zero: 1 or "2" give true.
            // A value of 0, a missing key or text that is not a number leaves mIsPrivateGroup
            // unchanged, so an earlier true is never cleared here.
            if (json.has(Contract.IS_PRIVATE_GROUP) && json.optInt(Contract.IS_PRIVATE_GROUP, 0) > 0) {
                mIsPrivateGroup = true
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "COMM LENTA SUBSCRIPTION MODEL $e")
        }
        return this
    }

    /**
     * The order here is the stream format: parent data, name, users label, message, private flag,
     * logo flag with optional logo, link.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): CommLentaSubscriptionModel {
        super.pack(stream, constructor)
        stream.writeString(mName)
        stream.writeString(mUsersCnt)
        stream.writeString(mSureDeleteMessage)
        stream.writeBool(mIsPrivateGroup)
        if (mLogo == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            mLogo!!.pack(stream)
        }
        stream.writeString(mURL)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): CommLentaSubscriptionModel {
        super.unpack(stream, readConstructor, exception)
        mName = stream.readString(true)
        mUsersCnt = stream.readString(true)
        mSureDeleteMessage = stream.readString(true)
        // Read before the logo flag, mirroring pack; swapping the two reads would take the private
        // flag as the logo flag.
        mIsPrivateGroup = stream.readBool(true)
        // With a false flag, no picture is read and mLogo keeps its prior value.
        if (stream.readBool(exception)) {
            mLogo = PreviewPictureModel().unpack(stream, true, exception)
        }
        // The link comes last, after the optional logo, as pack wrote it.
        mURL = stream.readString(true)
        return this
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
