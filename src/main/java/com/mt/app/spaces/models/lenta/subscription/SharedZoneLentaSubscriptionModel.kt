/*
 * Feed subscription entry for a shared zone, adding a name, a count string, a delete-confirmation
 * message and a URL to the base fields. These four strings are packed and unpacked after the base
 * fields in one fixed order, so the write and read lists must stay aligned. display builds a
 * SharedZoneLentaSubscriptionView bound to this model.
 */
package com.mt.app.spaces.models.lenta.subscription

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.lenta.subscription.SharedZoneLentaSubscriptionView
import org.json.JSONObject

class SharedZoneLentaSubscriptionModel : LentaSubscriptionModel() {

    /**
     * Marked as HTML and read through name, which looks it up by the field name string, so
     * renaming this field breaks that lookup.
     */
    @BaseModel.HTML
    @ModelField(json = SharedZoneLentaSubscriptionModel.Contract.NAME)
    private var mName: String? = null

    @ModelField(json = SharedZoneLentaSubscriptionModel.Contract.COUNT_CONAN)
    var countCoNaN: String? = null
        private set

    @ModelField(json = SharedZoneLentaSubscriptionModel.Contract.SURE_DELETE_MESSAGE)
    var sureDeleteMessage: String? = null
        private set

    @ModelField(json = SharedZoneLentaSubscriptionModel.Contract.URL)
    var url: String? = null
        private set

    private var questionShowed = false

    override val name: CharSequence
        get() = getHtml("mName")

    override fun init() {
        super.init()
        mName = ""
        countCoNaN = ""
        sureDeleteMessage = ""
        url = ""
    }

    /**
     * Appends to the base fields in this order: name, count, delete message, URL. unpack reads
     * them in exactly this order, so a new field must go at the same position in both.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): SharedZoneLentaSubscriptionModel {
        super.pack(stream, constructor)

        stream.writeString(mName)
        stream.writeString(countCoNaN)
        stream.writeString(sureDeleteMessage)
        stream.writeString(url)

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): SharedZoneLentaSubscriptionModel {
        super.unpack(stream, readConstructor, exception)

        mName = stream.readString(true)
        countCoNaN = stream.readString(true)
        sureDeleteMessage = stream.readString(true)
        url = stream.readString(true)

        return this
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun setAttributes(json: JSONObject): SharedZoneLentaSubscriptionModel {
        super.setAttributes(json)
        return this
    }

    object Contract: BaseModel.Contract() {
        const val NAME = "name"
        const val COUNT_CONAN = "countCoNaN"

        const val SURE_DELETE_MESSAGE = "sure_delete_subscr_message"

        const val URL = "url"
    }

    /**
     * Creates a new view on each call and hands it this model to render.
     */
    override fun display(context: Context): View {
        val view = SharedZoneLentaSubscriptionView(context)
        view.setModel(this)

        return view
    }

    companion object {
        /**
         * This subclass has its own CREATOR, so parcelling rebuilds a
         * SharedZoneLentaSubscriptionModel rather than the base type.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<SharedZoneLentaSubscriptionModel>()
    }

}
