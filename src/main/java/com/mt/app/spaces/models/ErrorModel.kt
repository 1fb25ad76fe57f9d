package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.ErrorView

import org.json.JSONObject

/**
 * Carries one error text. The text can arrive by JSON, through the annotated field, or by binary
 * stream. `pack` and `unpack` each call the base class first and then handle the text, so both
 * directions use the same field order. `display` wraps the model in an `ErrorView`.
 */
class ErrorModel : BaseModel {
    @ModelField(json = Contract.TEXT)
    var text: String? = null
        /**
         * The setter is private, so only the field mapping and `unpack` change the text.
         */
        private set

    object Contract : BaseModel.Contract() {
        const val TEXT = "text"
    }

    constructor() : super()
    constructor(attributes: String?) : super(attributes)
    /**
     * `stream!!` throws a NullPointerException when the stream is null, before the base
     * constructor runs.
     */
    constructor(stream: AbstractSerializedData?, exception:Boolean) : super(stream!!, exception)
    constructor(attributes: JSONObject?) :  super(attributes)

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun pack(stream: AbstractSerializedData, constructor:Int): ErrorModel {
        super.pack(stream, constructor)
        // The text is written after the base fields. `unpack` must read it in the same position.
        stream.writeString(text)
        return this
    }

    override fun setAttributes(json: JSONObject): ErrorModel {
        super.setAttributes(json)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor:Boolean, exception: Boolean) : ErrorModel {
        super.unpack(stream, readConstructor, exception)
        // The text is read last, mirroring `pack`. The `exception` flag is passed on to
        // `readString` unchanged.
        this.text = stream.readString(exception)
        return this
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
    override fun display(context: Context): View {
        return ErrorView(context).apply { setModel(this@ErrorModel) }
    }
}
