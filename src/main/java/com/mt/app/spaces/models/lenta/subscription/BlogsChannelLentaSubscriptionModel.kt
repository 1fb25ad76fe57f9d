/*
 * Describes a feed subscription to a blog channel: an HTML name, a message stored under
 * "sure_delete_subscr_message", an optional logo picture and a link. After the parent parses JSON,
 * the logo is marked cornered, and BlogsChannelLentaSubscriptionView renders the model. pack and
 * unpack share one stream layout, so both sides must change together. The layout is parent data,
 * then two strings, then a presence flag, then the logo only when that flag is true, then the
 * link.
 */
package com.mt.app.spaces.models.lenta.subscription

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.views.lenta.subscription.BlogsChannelLentaSubscriptionView

import org.json.JSONObject

class BlogsChannelLentaSubscriptionModel : LentaSubscriptionModel() {

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    object Contract : BaseModel.Contract() {
        const val NAME = "name"
        const val SURE_DELETE_MESSAGE = "sure_delete_subscr_message"
        const val LOGO = "logo_widget"
        const val URL = "url"
    }

    @ModelField(json = Contract.NAME)
    @HTML
    private var mName: String? = null
    override val name: CharSequence get() = getHtml(::mName.name)

    @ModelField(json = Contract.SURE_DELETE_MESSAGE)
    private var mSureDeleteMessage: String? = null
    fun getSureDeleteMessage() = mSureDeleteMessage

    @ModelField(json = Contract.LOGO)
    private var mLogo: PreviewPictureModel? = null
    fun getLogo() = mLogo

    @ModelField(json = Contract.URL)
    private var mURL: String? = null
    fun getUrl() = mURL

    override fun init() {
        super.init()
        mName = ""
        mSureDeleteMessage = ""
        // There is no logo by default, so callers of getLogo must handle null.
        mLogo = null
        mURL = ""
    }

    override fun display(context: Context): View {
        val lBlogsChannelLentaSubscriptionView = BlogsChannelLentaSubscriptionView(context)
        lBlogsChannelLentaSubscriptionView.setModel(this)
        return lBlogsChannelLentaSubscriptionView
    }

    /**
     * Runs after the parent call, so the corner flag lands on whatever logo that call left in
     * mLogo; with no logo, nothing happens.
     */
    override fun setAttributes(json: JSONObject): BlogsChannelLentaSubscriptionModel {
        super.setAttributes(json)
        mLogo?.setCornered(true)
        return this
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): BlogsChannelLentaSubscriptionModel {
        super.pack(stream, constructor)
        stream.writeString(mName)
        stream.writeString(mSureDeleteMessage)
        // The flag tells unpack whether logo data follows; a null logo writes false and nothing
        // else.
        if (mLogo == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            mLogo!!.pack(stream)
        }
        stream.writeString(mURL)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): BlogsChannelLentaSubscriptionModel {
        super.unpack(stream, readConstructor, exception)
        mName =stream.readString(true)
        mSureDeleteMessage =stream.readString(true)
        // The flag from pack decides whether a PreviewPictureModel is read; when it is false,
        // mLogo keeps the value it had before this call.
        if(stream.readBool(exception)){
            mLogo = PreviewPictureModel().unpack(stream, true, exception)
        }
        // The link is read last, after the optional logo, matching pack.
        mURL =stream.readString(true)
        return this
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
