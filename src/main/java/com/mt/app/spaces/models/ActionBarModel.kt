/*
 * Reads a JSON action bar description into share, save and edit links, the target object's id,
 * type, extType and URL, and the user's like and dislike state. setAttributes runs the base
 * parsing first. It then handles the optional "links", "object" and "widgets" sections one after
 * another, each only when its key exists, so a partial response updates only the matching fields.
 * init starts saveLink as an empty string.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import android.util.Log

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

import org.json.JSONException
import org.json.JSONObject

class ActionBarModel : BaseModel {
	object Contract : BaseModel.Contract() {
		const val LINKS = "links"
		const val OBJECT = "object"
		const val WIDGETS = "widgets"

		const val SAVE_LINK = "save_link"
		const val SHARE_LINK = "share_link"
		const val EDIT_LINK = "edit_link"

		const val ID = "id"
		const val TYPE = "type"
		const val OBJECT_URL = "url"

		const val EXT_TYPE = "extType"

		const val LIKE = "like"
		const val DISLIKE = "dislike"
		const val VOTED = "voted"
	}

	@ModelField
	override var outerId: Int = 0

	@ModelField
	var type: Int = 0
		private set

	@ModelField
	var extType: Int = 0
		private set

	@ModelField
	var isLiked: Boolean = false
		private set

	@ModelField
	var isDisliked: Boolean = false
		private set

	@ModelField
	var saveLink: String? = null
		private set

	@ModelField
	var shareLink: String? = null
		private set

	@ModelField
	var editLink: String? = null
		private set

	@ModelField
	var objectUrl: String? = null
		private set


	constructor() : super()

	override fun init() {
		super.init()
		saveLink = ""
	}

	override fun setAttributes(json: JSONObject): BaseModel {
		super.setAttributes(json)

		try {
			// Each link is copied only when its key is present, so absent keys leave the earlier
			// value untouched.
			if (json.has(Contract.LINKS)) {
				val device = json.getJSONObject(Contract.LINKS)

				if (device.has(Contract.SAVE_LINK))
					saveLink = device.getString(Contract.SAVE_LINK)

				if (device.has(Contract.SHARE_LINK))
					shareLink = device.getString(Contract.SHARE_LINK)

				if (device.has(Contract.EDIT_LINK))
					editLink = device.getString(Contract.EDIT_LINK)
			}

			if (json.has(Contract.OBJECT)) {
				val obj = json.getJSONObject(Contract.OBJECT)

				// "id" and "type" are required here and throw if missing. extType falls back to
				// type, e.g. {"id":5,"type":7} gives extType 7, and objectUrl falls back to an
				// empty string.
				outerId = obj.getInt(Contract.ID)
				type = obj.getInt(Contract.TYPE)
				extType = obj.optInt(Contract.EXT_TYPE, type)
				objectUrl =  obj.optString(Contract.OBJECT_URL, "")
			}

			if (json.has(Contract.WIDGETS)) {
				val widgets = json.getJSONObject(Contract.WIDGETS)

				// A vote counts only when "voted" is positive: {"like":{"voted":1}} sets isLiked,
				// while "voted":0, a missing "voted" or a missing "like" entry clears it.
				isLiked = if (widgets.has(Contract.LIKE)) {
					widgets.getJSONObject(Contract.LIKE).optInt(Contract.VOTED, 0) > 0
				} else {
					false
				}

				isDisliked = if (widgets.has(Contract.DISLIKE)) {
					widgets.getJSONObject(Contract.DISLIKE).optInt(Contract.VOTED, 0) > 0
				} else {
					false
				}
			}
		} catch (e: JSONException) {
			Log.e("ERROR", "ACTION BAR MODEL ERROR $e")
		}

		return this
	}

	public override fun clone(): Any {
		return super.clone()
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ActionBarModel>()
	}
}
