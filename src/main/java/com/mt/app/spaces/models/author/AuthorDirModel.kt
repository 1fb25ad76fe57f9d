/*
 * Holds a link and an HTML-marked name as an AuthorModel subtype, with the name exposed through
 * getHtml. setAttributes first lets the base class handle the JSON and then pulls the name out of
 * a nested "text" object. Its binary form differs from the sibling author models: pack writes
 * mName before uRL, and unpack reads them in that same order. equals compares names only, and
 * display makes a new AuthorDirView.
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
import com.mt.app.spaces.views.author.AuthorDirView

import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
class AuthorDirModel : AuthorModel()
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
        val view = AuthorDirView(context)
        view.setModel(this)
        return view
    }

    override fun equals(other: Any?): Boolean
    {
        return other is AuthorDirModel && this.mName == other.mName
    }

    override fun init()
    {
        super.init()
        this.mName = ""
        this.uRL = ""
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone() = super.clone()

    /**
     * Reads the name from the "text" key, not from Contract.NAME, which is the key tagged on
     * mName; given {"text":{"name":"Photos"}}, mName becomes "Photos". A "text" value that is not
     * an object with "name" throws a JSONException, which is logged, leaving mName as before.
     */
    override fun setAttributes(json: JSONObject): AuthorDirModel
    {
        super.setAttributes(json)
        try {
            if(json.has(Contract.TEXT)) {
                this.mName = json.getJSONObject(Contract.TEXT).getString("name")
            }
        } catch(e: JSONException) {
            Log.e("ERROR", "AUTHOR SHARED DIR MODEL $e")
        }
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AuthorDirModel
    {
        super.unpack(stream, readConstructor, exception)
        this.mName = stream.readString(true)
        this.uRL = stream.readString(true)
        return this
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): AuthorDirModel
    {
        super.pack(stream, constructor)
        stream.writeString(this.mName)
        stream.writeString(this.uRL)
        return this
    }

    object Contract : BaseModel.Contract()
    {
        const val URL = "url"
        const val NAME = "name"
        const val TEXT = "text"
    }

    companion object
    {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<AuthorDirModel>()
    }
}
