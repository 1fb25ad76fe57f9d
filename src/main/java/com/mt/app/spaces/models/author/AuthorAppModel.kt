/*
 * Holds an app link and an HTML-marked name as an AuthorModel subtype, with the name exposed as a
 * CharSequence through getHtml. pack writes the base fields, then uRL, then mName, and unpack
 * reads them in that same order. equals compares only the name, and display wraps the model in a
 * new AuthorAppView.
 */
package com.mt.app.spaces.models.author

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.author.AuthorAppView

@Suppress("unused")
class AuthorAppModel : AuthorModel()
{
    @ModelField(json = Contract.URL)
    var uRL: String? = null
        private set

    @ModelField(json = Contract.NAME)
    @HTML
    private var mName: String? = null

    val name: CharSequence
        get() = getHtml("mName")

    override fun display(context: Context): View
    {
        val view = AuthorAppView(context)
        view.setModel(this)
        return view
    }

    /**
     * Two instances are equal when both are AuthorAppModel with the same mName, whatever their
     * uRL. For example, two entries named "Chess" with different links count as equal, and two
     * null names match each other.
     */
    override fun equals(other: Any?): Boolean
    {
        return other is AuthorAppModel && this.mName == other.mName
    }

    override fun init()
    {
        super.init()
        this.uRL = ""
        this.mName = ""
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone() = super.clone()

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AuthorAppModel
    {
        super.unpack(stream, readConstructor, exception)
        this.uRL = stream.readString(true)
        this.mName = stream.readString(true)
        return this
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): AuthorAppModel
    {
        super.pack(stream, constructor)
        stream.writeString(this.uRL)
        stream.writeString(this.mName)
        return this
    }

    object Contract : BaseModel.Contract()
    {
        const val URL = "appLink"
        const val NAME = "appName"
    }

    companion object
    {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<AuthorAppModel>()
    }
}
