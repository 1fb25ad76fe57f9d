/*
 * Holds a label's icon and text, filled from the JSON keys named in Contract through the
 * ModelField tags and written to or read from a serialized stream by pack and unpack. text gives
 * the display form of rawText through the inherited getHtml, while equality looks at rawText only.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

class LabelModel : BaseModel() {
	@field:ModelField(json = Contract.ICON)
	var icon: String? = null

	@field:ModelField(json = Contract.TEXT)
	var rawText: String? = null

	@Throws(CloneNotSupportedException::class)
	override fun clone(): Any {
		return super.clone()
	}

	/**
	 * Only rawText is compared, so two labels with the same text but different icons are equal,
	 * and two labels with null text are equal too.
	 */
	override fun equals(other: Any?): Boolean {
		return if (other is LabelModel) {
			other.rawText == rawText
		} else false
	}

	/**
	 * The string passed to getHtml is the name of the rawText property, so it has to change if
	 * that property is renamed.
	 */
	val text: String
		get() = getHtml("rawText").toString()

	override fun init() {
		super.init()
		icon = ""
		rawText = ""
	}

	/**
	 * Writes icon and then rawText after the inherited data; unpack reads them back in that same
	 * order, so the two methods must change together.
	 */
	override fun pack(stream: AbstractSerializedData, constructor: Int): LabelModel {
		super.pack(stream, constructor)
		stream.writeString(icon)
		stream.writeString(rawText)
		return this
	}

	override fun setAttributes(json: JSONObject): BaseModel {
		super.setAttributes(json)
		return this
	}

	fun setText(mText: String) {
		rawText = mText
	}

	override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): LabelModel {
		super.unpack(stream, readConstructor, exception)
		icon = stream.readString(exception)
		rawText = stream.readString(exception)
		return this
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<LabelModel>()
	}

	object Contract: BaseModel.Contract() {
		const val TEXT = "text"
		const val ICON = "icon"
	}
}
