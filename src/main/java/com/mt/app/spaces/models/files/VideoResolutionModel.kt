/*
 * Extends LinkModel with a converted flag. The flag is appended to the binary stream after
 * LinkModel's own fields and cleared to false by init.
 */
package com.mt.app.spaces.models.files

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class VideoResolutionModel : LinkModel() {

    @field:ModelField(json = Contract.CONVERTED)
    var isConverted: Boolean = false

    object Contract : BaseModel.Contract() {
        const val CONVERTED = "converted"
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): LinkModel {
        super.unpack(stream, readConstructor, exception)
        // Read after the base fields to mirror pack, which writes the flag last. Swapping the
        // order would misalign every later read in the stream.
        isConverted = stream.readBool(exception)
        return this
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): LinkModel {
        super.pack(stream, constructor)
        stream.writeBool(isConverted)
        return this
    }

    override fun init() {
        super.init()
        // Calls super.init first so the base fields reset before the flag does.
        isConverted = false
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<VideoResolutionModel>()
    }
}
