/*
 * Models the author entry for a shared folder: a link to the folder's contents and the folder's
 * name, with a view built on demand by display. setAttributes fills it from JSON and takes the
 * name from a nested object. The stream serializer stores it through pack and unpack, which add
 * the outer id, URL and name after the fields AuthorModel writes. Two instances count as equal
 * when their names match.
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
import com.mt.app.spaces.views.author.AuthorSharedDirView
import org.json.JSONException
import org.json.JSONObject

/**
 * модель автора общей папки
 */
class AuthorSharedDirModel : AuthorModel() {

    /**
     * ссылка на содержимое общей папки
     */
    @ModelField(
        json = Contract.URL
    )
    var uRL: String? = null
        private set

    /**
     * имя общей папки
     */
    @HTML
    @ModelField(
        json = Contract.NAME
    )
    private var mName: String? = null

    val name: CharSequence
        get() = getHtml("mName")

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun display(context: Context): View {
        val view = AuthorSharedDirView(context)
        view.setModel(this)
        return view
    }

    override fun equals(other: Any?): Boolean {
        if (other !is AuthorSharedDirModel) {
            return false
        }
        // Only the name is compared, so two folders with different URLs but the same name are
        // equal.
        return mName == other.mName
    }

    public override fun init() {
        super.init()
        uRL = ""
        mName = ""
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): AuthorSharedDirModel {
        super.pack(stream, constructor)
        // This value is read back first in unpack, so the three writes and the three reads must
        // stay in the same order.
        stream.writeInt32(outerId)
        stream.writeString(uRL)
        stream.writeString(mName)
        return this
    }

    override fun setAttributes(json: JSONObject): AuthorSharedDirModel {
        super.setAttributes(json)
        try {
            if (json.has(Contract.NAME)) {
                // The "text" key holds an object whose "name" entry is the folder name, e.g.
                // {"text": {"name": "Docs"}} sets mName to "Docs". If "text" is not an object,
                // getJSONObject throws, the error is logged and mName keeps its earlier value.
                mName = json.getJSONObject(Contract.NAME).getString("name")
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "AUTHOR SHARED DIR MODEL $e")
        }
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AuthorSharedDirModel {
        super.unpack(stream, readConstructor, exception)
        outerId = stream.readInt32(true)
        uRL = stream.readString(true)
        mName = stream.readString(true)
        return this
    }

    object Contract : BaseModel.Contract() {
        const val URL = "url"
        const val NAME = "text"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
