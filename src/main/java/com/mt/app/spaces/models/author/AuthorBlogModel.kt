/*
 * Holds a link and an HTML-marked name as an AuthorModel subtype, with the name shown through
 * getHtml. Data arrives two ways. setAttributes lets the base class apply the JSON first and then
 * takes the name from a nested object. pack and unpack move the base fields, uRL and mName through
 * a binary stream in one fixed order. equals compares names only, and display builds a new
 * AuthorBlogView.
 */
package com.mt.app.spaces.models.author

import android.content.Context
import android.os.Parcelable
import android.util.Log
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.author.AuthorBlogView

import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
class AuthorBlogModel: AuthorModel()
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
        val view = AuthorBlogView(context)
        view.setModel(this)
        return view
    }

    override fun equals(other: Any?): Boolean
    {
        return other is AuthorBlogModel && this.mName == other.mName
    }

    override fun init()
    {
        super.init()
        this.uRL = ""
        this.mName = ""
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone() = super.clone()

    /**
     * When "text" is present it must hold an object whose "name" string becomes mName; for
     * example, {"text":{"name":"My blog"}} gives "My blog". If "text" is a plain string or lacks
     * "name", the JSONException is logged and mName keeps the value it had before.
     */
    override fun setAttributes(json: JSONObject): AuthorBlogModel
    {
        super.setAttributes(json)
        try {
            if(json.has(Contract.NAME)) {
                this.mName = json.getJSONObject(Contract.NAME).getString("name")
            }
        } catch(e: JSONException) {
            Log.e("ERROR", "AUTHOR BLOG MODEL $e")
        }
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AuthorBlogModel
    {
        super.unpack(stream, readConstructor, exception)
        this.uRL = stream.readString(true)
        this.mName = stream.readString(true)
        return this
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): AuthorBlogModel
    {
        super.pack(stream, constructor)
        stream.writeString(this.uRL)
        stream.writeString(this.mName)
        return this
    }

    object Contract : BaseModel.Contract()
    {
        const val URL = "url"
        const val NAME = "text"
    }

    companion object
    {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<AuthorBlogModel>()
    }
}
