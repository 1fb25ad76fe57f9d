/*
 * One available resolution of a media file: a height, a link and a flag saying whether conversion
 * to it is done, filled from the JSON keys res, converted and link. pack writes these after the
 * base fields, and unpack reads them back in the same order.
 */
package com.mt.app.spaces.models.files

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

class ResolutionModel: BaseModel {
    @ModelField(json = Contract.RES) private var height = 0
    @ModelField(json = Contract.CONVERTED) private var isConverted = false
    @ModelField(json = Contract.LINK) var link: String? = null

    public override fun init() {
        super.init()
        isConverted = false
        link = ""
        // Defaults to 240, so p reads "240p" until JSON or setHeight changes it.
        height = 240
    }

    fun getHeight() = height

    fun setHeight(sizeType: Int) {
        height = sizeType
    }

    fun isConverted() = isConverted

    fun setConverted(converted: Boolean) {
        isConverted = converted
    }

    /**
     * Null when link is empty or null; otherwise the parsed link.
     */
    val uri: Uri?
        get() = if (TextUtils.isEmpty(link)) null else Uri.parse(link)

    /**
     * Height plus "p", e.g. 720 gives "720p".
     */
    val p: String
        get() = height.toString() + "p"

    object Contract: BaseModel.Contract() {
        const val RES = "res"
        const val CONVERTED = "converted"
        const val LINK = "link"
    }

    constructor() {}
    constructor(`in`: Parcel) : super(`in`) {}
    constructor(data: String?) : super(data) {}
    constructor(attributes: JSONObject?) : super(attributes) {}

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): ResolutionModel {
        // unpack reads converted, link and height in this same order after the base fields.
        super.pack(stream, constructor)
        stream.writeBool(isConverted)
        stream.writeString(link)
        stream.writeInt32(height)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ResolutionModel {
        super.unpack(stream, readConstructor, exception)
        isConverted = stream.readBool(exception)
        link = stream.readString(exception)
        height = stream.readInt32(exception)
        return this
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ResolutionModel>()
    }
}
