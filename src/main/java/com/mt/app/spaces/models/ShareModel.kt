/*
 * Holds one shared link: its URL, HTML title, numeric object type, title URL, and a nested model
 * built from the JSON "object_widget". JSON parsing goes through setAttributes, which picks the
 * nested model's class from objectType. pack and unpack write and read the same fields in one
 * fixed order. The nested model is stored after its Java class name, so unpack can rebuild it by
 * reflection. init sets the empty defaults.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import android.util.Log

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.diary.DiaryShareModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.forum.ForumShareModel
import com.mt.app.spaces.models.mail.MessageModel

import org.json.JSONException
import org.json.JSONObject

class ShareModel : BaseModel {

    @ModelField(json = Contract.OBJECT_URL)
    var URL: String? = null
        private set
    @HTML
    @ModelField(json = Contract.OBJECT_TITLE)
    private var mObjectTitle: String? = null
    /**
     * Set to -1 by init. setAttributes compares it with fixed numbers to choose the nested model,
     * and pack needs it non-null.
     */
    @ModelField(json = Contract.OBJECT_TYPE)
    var objectType: Int? = null
    @ModelField(json = Contract.TITLE_URL)
    var titleURL: String? = null
        private set
    /**
     * This is not a JSON field. It is filled only by setAttributes from the widget or by unpack,
     * and stays null when neither finds a match.
     */
    var objectModel: BaseModel? = null

    object Contract : BaseModel.Contract() {
        const val TITLE_URL = "title_URL"
        const val OBJECT_URL = "object_URL"
        const val OBJECT_TITLE = "title"
        const val OBJECT_TYPE = "object_type"
    }

    constructor(stream: AbstractSerializedData, exception: Boolean) : super(stream, exception)

    constructor()

    constructor(attrs: String?) : super(attrs)

    constructor(attrs: JSONObject?) : super(attrs)

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): ShareModel {
        return super.clone() as ShareModel
    }

    final val title: String
        get() = getHtml("mObjectTitle").toString()

    override fun init() {
        super.init()

        URL = ""
        titleURL = ""
        mObjectTitle = ""
        objectType = -1
        objectModel = null
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): ShareModel {
        super.pack(stream, constructor)

        // The write order here must match the read order in unpack: URL, title, type, title URL,
        // then the nested-model flag.
        stream.writeString(URL)
        stream.writeString(mObjectTitle)
        stream.writeInt32(objectType!!)
        stream.writeString(titleURL)

        // A boolean flag comes before the nested model so unpack knows whether a class name and
        // body follow. The class name is what lets unpack create the right subclass.
        if (objectModel != null) {
            stream.writeBool(true)
            stream.writeString(objectModel!!.javaClass.name)
            objectModel!!.pack(stream)
        } else {
            stream.writeBool(false)
        }

        return this
    }

    override fun setAttributes(json: JSONObject): ShareModel {
        super.setAttributes(json)

        try {
            // If "object_widget" is missing, this throws a JSONException, which is caught below
            // and leaves objectModel as it was.
            val widget = json.getJSONObject("object_widget")
            // The widget is parsed into a model chosen by the shared object's type
            if (widget.has("color") && widget.has("text")) {
                // A widget with both "color" and "text" becomes an ErrorModel whatever objectType
                // is.
                objectModel = ErrorModel(widget)
            } else if (objectType == 5 || objectType == 6 ||
                objectType == 7 || objectType == 25
            ) {
                // For these types only the first attachment found is kept. If there is none,
                // objectModel is left unchanged, as it is for any type not listed in this chain.
                val photos = ArrayList<AttachModel>()
                Toolkit.getAttachmentsFromMail(widget, photos)
                if (photos.size > 0) {
                    objectModel = photos[0]
                }
            } else if (objectType == 9 || objectType == 49) {
                objectModel = DiaryShareModel(widget)
            } else if (objectType == 8) {
                objectModel = ForumShareModel(widget)
            } else if (objectType == 19 || objectType == 80) {
                objectModel = MessageModel(widget)
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "SHARE MODEL $e")
        }

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ShareModel {
        super.unpack(stream, readConstructor, exception)

        URL = stream.readString(exception)
        mObjectTitle = stream.readString(exception)
        objectType = stream.readInt32(exception)
        titleURL = stream.readString(exception)

        // The flag and class name written by pack decide whether to rebuild and which class to
        // use. The class is created through its declared no-argument constructor, so any nested
        // model class needs one.
        if (stream.readBool(exception)) {
            try {
                objectModel = Class
                    .forName(stream.readString(exception))
                    .asSubclass(BaseModel::class.java)
                    .getDeclaredConstructor()
                    .newInstance()
                objectModel!!.unpack(stream, true, exception)
            } catch (e: Exception) {
                // Any failure in lookup, construction or unpacking is only printed and does not
                // propagate.
                e.printStackTrace()
            }
        }

        return this
    }

    override fun toString(): String {
        return super.toString() + ", share: " + objectModel
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
