/*
 * Holds a shared diary entry: subject, header, community title, time, author and its main
 * attachments. It is filled either from JSON, where setAttributes rebuilds the attachment list
 * from the MainAttachWidget object through Toolkit, or from a binary stream through unpack. pack
 * writes the same five strings and the attachment list in the same order that unpack reads them,
 * so the two methods must be changed together. display builds a DiaryShareView bound to this
 * model.
 */
package com.mt.app.spaces.models.diary

import android.content.Context
import android.os.Parcelable
import android.util.Log
import android.view.View
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.diary.DiaryShareView
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class DiaryShareModel : BaseModel {

    @ModelField(json = Contract.SUBJECT)
    var subject: String? = null
        private set

    @ModelField(json = Contract.HEADER)
    var header: String? = null
        private set

    @ModelField(json = Contract.COMM_TITLE)
    var mCommTitle: String? = null
    /**
     * The literal must match the backing property name mCommTitle, which the compiler does not
     * check.
     */
    val commTitle: String
        get() = getHtml("mCommTitle").toString()

    @ModelField(json = Contract.TIME)
    var time: String? = null
        private set

    @ModelField(json = Contract.AUTHOR)
    var author: String? = null
        private set

    private var mUrl: String? = null

    /**
     * Not annotated; filled only by setAttributes or unpack.
     */
    var mainAttaches: MutableList<AttachModel>? = null
        private set

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any = super.clone()

    override fun display(context: Context): View {
        val view = DiaryShareView(context)
        view.setModel(this)

        return view
    }

    /**
     * Read order is time, community title, author, header, subject, then an Int32 count followed
     * by that many attachments.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): DiaryShareModel {
        super.unpack(stream, readConstructor, exception)

        time = stream.readString(exception)
        mCommTitle = stream.readString(exception)
        author = stream.readString(exception)
        header = stream.readString(exception)
        subject = stream.readString(exception)

        mainAttaches = ArrayList<AttachModel>()
        val mainCnt = stream.readInt32(exception)
        for (i in 0 until mainCnt) {
            // A null result is skipped, so with a count of 3 and one null attachment the list ends
            // up holding 2 items.
            val model = AttachModel.Companion.factUnpack(stream, exception) as AttachModel?
            if (model != null) {
                mainAttaches!!.add(model)
            }
        }

        return this
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): DiaryShareModel {
        // Base fields are written before this class's fields, matching the order unpack reads them
        // in.
        super.pack(stream, constructor)

        stream.writeString(time)
        stream.writeString(mCommTitle)
        stream.writeString(author)
        stream.writeString(header)
        stream.writeString(subject)

        // mainAttaches is dereferenced with !!, so setAttributes or unpack must have run first on
        // instances built with the no-argument constructor.
        stream.writeInt32(mainAttaches!!.size)
        for(model in mainAttaches!!) {
            model.pack(stream, 0)
        }

        return this
    }

    fun setURL(url: String?): DiaryShareModel {
        mUrl = url
        return this
    }

    object Contract : BaseModel.Contract() {
        const val SUBJECT = "subject"
        const val HEADER = "header"
        const val TIME = "time"
        const val AUTHOR = "author"
        const val COMM_TITLE = "comm"
    }

    constructor(data: String?) : super(data)

    constructor(json: JSONObject?) : super(json)

    /**
     * The stream is dereferenced with !!, so passing null throws a NullPointerException.
     */
    constructor(stream: AbstractSerializedData?, exception: Boolean) : super(stream!!, exception)

    constructor() : super()

    override fun setAttributes(json: JSONObject): DiaryShareModel {
        super.setAttributes(json)
        // Reset before parsing, so the list ends up empty when the widget is missing, null or an
        // empty string.
        mainAttaches = ArrayList<AttachModel>()

        try {
            // All three checks must pass: the key exists, it is not JSON null, and its string form
            // is not empty.
            if (json.has("MainAttachWidget") && !json.isNull("MainAttachWidget") && "" != json.getString("MainAttachWidget")) {
                Toolkit.getAttachmentsFromMainWidget(json.getJSONObject("MainAttachWidget"), mainAttaches!!)
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "DIARY TOPIC MODEL " + e)
        }

        return this
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
