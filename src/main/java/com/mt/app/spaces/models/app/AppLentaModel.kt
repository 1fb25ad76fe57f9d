/*
 * Models an app entry with a text body and a link, both settable only from inside the class.
 * Besides the JSON keys in Contract, it has its own binary form. pack writes the base fields and
 * then the two strings, and unpack reads them back in the same order. display wraps the model in a
 * new AppLentaView.
 */
package com.mt.app.spaces.models.app

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.app.AppLentaView

class AppLentaModel : BaseModel()
{
    @ModelField(json = Contract.BODY)
    var body: String? = null
        private set

    @ModelField(json = Contract.URL)
    var uRL: String? = null
        private set

    override fun display(context: Context): View
    {
        val view = AppLentaView(context)
        view.setModel(this)
        return view
    }

    /**
     * Reads uRL before body, after the base fields; this order must stay identical to pack, or the
     * two strings land in each other's properties.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AppLentaModel
    {
        super.unpack(stream, readConstructor, exception)
        this.uRL = stream.readString(exception)
        this.body = stream.readString(exception)
        return this
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): AppLentaModel
    {
        super.pack(stream, constructor)
        stream.writeString(this.uRL)
        stream.writeString(this.body)
        return this
    }

    override fun init()
    {
        super.init()
        this.uRL = ""
        this.body = ""
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone() = super.clone()

    object Contract : BaseModel.Contract()
    {
        // The constant named URL holds the key "link", which is the key tagged on uRL.
        const val URL = "link"
        const val BODY = "body"
    }

    companion object
    {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<AppLentaModel>()
    }
}
