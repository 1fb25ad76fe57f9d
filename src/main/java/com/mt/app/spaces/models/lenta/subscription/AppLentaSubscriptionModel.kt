/*
 * Describes a feed subscription to an app: an HTML-marked name and description, a count, a logo
 * URL and a link, each filled from the JSON key named in Contract and rendered through
 * AppLentaSubscriptionView. pack and unpack write and read these fields on an
 * AbstractSerializedData stream after the parent's data, and both must list the same fields in the
 * same order. init resets every field of this class to an empty string after the parent's reset.
 */
package com.mt.app.spaces.models.lenta.subscription

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.lenta.subscription.AppLentaSubscriptionView

import org.json.JSONObject

class AppLentaSubscriptionModel : LentaSubscriptionModel() {
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * The JSON keys differ from the field names: the name arrives under "app_name" and the link
     * under "app_url".
     */
    object Contract: BaseModel.Contract(){
        const val NAME = "app_name"
        const val DESCR = "descr"
        const val ALL_CNT = "allCnt"
        const val APP_LOGO = "app_logo"
        const val URL = "app_url"
    }

    @ModelField(json = Contract.NAME)
    @HTML
    private var mName: String? = null

    @ModelField(json = Contract.DESCR)
    @HTML
    private var mDescr: String? = null

    @ModelField(json = Contract.ALL_CNT)
    private var mAll_cnt: String? = null
    fun getAllCnt() = mAll_cnt

    @ModelField(json = Contract.APP_LOGO)
    private var mLogoURL: String? = null
    val logoURL: String?
        get() = mLogoURL

    @ModelField(json = Contract.URL)
    private var mURL: String? = null
    val url: String?
        get() = mURL

    override fun init() {
        super.init()
        mName = ""
        mDescr = ""
        mAll_cnt = ""
        mLogoURL = ""
        mURL = ""
    }

    /**
     * Passes the property name "mName", not its value, to getHtml, so renaming the field changes
     * the string handed to getHtml.
     */
    override val name: CharSequence get() = getHtml(::mName.name)
    fun getDescr(): CharSequence = getHtml(::mDescr.name)

    override fun display(context: Context): View {
        val lAppLentaSubscriptionView = AppLentaSubscriptionView(context)
        lAppLentaSubscriptionView.setModel(this)
        return lAppLentaSubscriptionView
    }

    /**
     * Adds nothing to the parent's parsing; it only narrows the return type so calls can chain on
     * this class.
     */
    override fun setAttributes(json: JSONObject): AppLentaSubscriptionModel {
        super.setAttributes(json)
        return this
    }

    /**
     * Parent fields go first, then five strings in a fixed order: name, description, count, logo
     * URL, link. A new field must be added at the same position in unpack, or every later read is
     * shifted.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): AppLentaSubscriptionModel {
        super.pack(stream, constructor)
        stream.writeString(mName)
        stream.writeString(mDescr)
        stream.writeString(mAll_cnt)
        stream.writeString(mLogoURL)
        stream.writeString(mURL)
        return this
    }

    /**
     * Reads the parent's data, then the five strings in exactly the order pack wrote them.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AppLentaSubscriptionModel {
        super.unpack(stream, readConstructor, exception)
        mName = stream.readString(true)
        mDescr = stream.readString(true)
        mAll_cnt = stream.readString(true)
        mLogoURL = stream.readString(true)
        mURL = stream.readString(true)
        return this
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
