/*
 * Describes another kind of feed subscription, holding an HTML name, a count string stored under
 * "countCoNaN", a message text and a link. Each is filled from its Contract JSON key and rendered
 * by DirLentaSubscriptionView. pack and unpack write and read these four strings after the
 * parent's data in one fixed order, and init resets them to empty strings.
 */
package com.mt.app.spaces.models.lenta.subscription

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.lenta.subscription.DirLentaSubscriptionView

import org.json.JSONObject

class DirLentaSubscriptionModel : LentaSubscriptionModel() {
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    object Contract : BaseModel.Contract() {
        const val NAME = "name"
        const val COUNT_CONAN = "countCoNaN"
        const val SURE_DELETE_MESSAGE = "sure_delete_subscr_message"
        const val URL = "url"
    }

    @ModelField(json = Contract.NAME)
    @HTML
    private var mName: String? = null
    override val name: CharSequence get() = getHtml(::mName.name)

    @ModelField(json = Contract.COUNT_CONAN)
    private var mCountCoNaN: String? = null
    fun getCountCoNaN() = mCountCoNaN

    @ModelField(json = Contract.SURE_DELETE_MESSAGE)
    private var mSureDeleteMessage: String? = null
    fun getSureDeleteMessage() = mSureDeleteMessage

    @ModelField(json = Contract.URL)
    private var mURL: String? = null
    fun getUrl() = mURL

    private var mQuestionShowed: Boolean = false

    /**
     * Resets the four mapped strings to empty after the parent's reset; mQuestionShowed is not
     * touched here.
     */
    override fun init() {
        super.init()
        mName = ""
        mCountCoNaN = ""
        mSureDeleteMessage = ""
        mURL = ""
    }

    override fun display(context: Context): View {
        val lDirLentaSubscriptionView = DirLentaSubscriptionView(context)
        lDirLentaSubscriptionView.setModel(this)
        return lDirLentaSubscriptionView
    }

    /**
     * Only forwards to the parent and narrows the return type for chaining.
     */
    override fun setAttributes(json: JSONObject): DirLentaSubscriptionModel {
        super.setAttributes(json)
        return this
    }

    /**
     * The layout is parent data, then name, count, message and link; unpack must read in this same
     * order.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): DirLentaSubscriptionModel {
        super.pack(stream, constructor)
        stream.writeString(mName)
        stream.writeString(mCountCoNaN)
        stream.writeString(mSureDeleteMessage)
        stream.writeString(mURL)
        return this
    }

    /**
     * Mirrors pack field by field; any mismatch would shift every later string into the wrong
     * field.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): DirLentaSubscriptionModel {
        super.unpack(stream, readConstructor, exception)
        mName = stream.readString(true)
        mCountCoNaN = stream.readString(true)
        mSureDeleteMessage = stream.readString(true)
        mURL = stream.readString(true)
        return this
    }

    /**
     * Exposed as the static CREATOR field that Android looks up on Parcelable classes; the creator
     * itself comes from PJModel.
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
