/*
 * Holds a link's URL and text, filled from the JSON keys in Contract and, in setAttributes, also
 * from a "URL"/"name" pair. pack writes the fields to a serialized stream and unpack reads them
 * back in the same order. text gives the display form of rawText through getHtml, and equality
 * compares rawText alone.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import android.util.Log
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject

open class LinkModel : BaseModel() {
	@field:ModelField(json = Contract.URL)
	var uRL: String? = null

	/**
	 * The setter is private, yet setText below assigns this property, so outside code changes the
	 * text only through that method.
	 */
	@field:ModelField(json = Contract.TEXT)
	var rawText: String? = null
		private set

	@Throws(CloneNotSupportedException::class)
	override fun clone(): Any {
		return super.clone()
	}

	override fun equals(obj: Any?): Boolean {
		return if (obj is LinkModel) {
			obj.rawText == rawText
		} else false
	}

	val text: String
		get() = getHtml("rawText").toString()

	override fun init() {
		super.init()
		uRL = ""
		rawText = ""
	}

	override fun pack(stream: AbstractSerializedData, constructor: Int): LinkModel {
		super.pack(stream, constructor)
		stream.writeString(uRL)
		stream.writeString(rawText)
		return this
	}

	override fun setAttributes(json: JSONObject): BaseModel {
		super.setAttributes(json)
		// The pair is applied only when both keys exist, and it overrides whatever the inherited
		// call set. A JSONException is only logged, so the model is still returned.
		try {
			// Also accepts the "URL"/"name" pair of keys
			if (json.has("URL") && json.has("name")) {
				uRL = json.getString("URL")
				rawText = json.getString("name")
			}
		} catch (e: JSONException) {
			Log.e("ERROR", "LINK MODEL ERROR $e")
		}
		return this
	}

	fun setText(mText: String?) {
		rawText = mText
	}

	/**
	 * Reads uRL and then rawText, the order in which pack writes them; changing one order without
	 * the other misreads the stream.
	 */
	override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): LinkModel {
		super.unpack(stream, readConstructor, exception)
		uRL = stream.readString(exception)
		rawText = stream.readString(exception)
		return this
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<LinkModel>()
	}

	object Contract : BaseModel.Contract() {
		const val URL = "url"
		const val TEXT = "text"
	}

}
