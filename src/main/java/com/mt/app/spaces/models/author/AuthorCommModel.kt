/*
 * Holds a link and an HTML-marked name as an AuthorModel subtype, with the name read through
 * getHtml as a CharSequence. Its Contract maps these to the "URL" and "name" keys. pack writes the
 * base fields, uRL and then mName, and unpack must read them back in exactly that order. display
 * returns a new AuthorCommView bound to this model.
 */
package com.mt.app.spaces.models.author

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.author.AuthorCommView

@Suppress("unused")
class AuthorCommModel : AuthorModel()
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
        val view = AuthorCommView(context)
        view.setModel(this)
        return view
    }

    /**
     * Equality rests on mName alone, so two instances with the same name but different links
     * compare equal, while an AuthorModel of another subclass never does.
     */
    override fun equals(other: Any?): Boolean
    {
        return other is AuthorCommModel && this.mName == other.mName
    }

    override fun init()
    {
        super.init()
        this.uRL = ""
        this.mName = ""
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone() = super.clone()

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AuthorCommModel
    {
        super.unpack(stream, readConstructor, exception)
        this.uRL = stream.readString(true)
        this.mName = stream.readString(true)
        return this
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): AuthorCommModel
    {
        super.pack(stream, constructor)
        stream.writeString(this.uRL)
        stream.writeString(this.mName)
        return this
    }

    object Contract : BaseModel.Contract()
    {
        const val URL = "URL"
        const val NAME = "name"
    }

    companion object
    {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<AuthorCommModel>()
    }
}
