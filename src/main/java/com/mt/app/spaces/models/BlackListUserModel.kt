/*
 * A black-list entry whose "nid", "user" and "time" JSON keys map to annotated fields, with the
 * base parsing doing all the work. Entries sort by descending id.
 */
package com.mt.app.spaces.models

import android.os.Parcelable

import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel

import org.json.JSONObject

/**
 * Class contain information about a black list entry: the user and the time
 */
class BlackListUserModel : BaseModel() {
	object Contract : BaseModel.Contract() {
		const val ID = "nid"
		const val USER = "user"
		const val TIME = "time"
	}

	@ModelField(json = Contract.ID)
	override var outerId: Int = 0

	@ModelField(json = Contract.TIME)
	var time: String? = null
		private set

	@ModelField(json = Contract.USER)
	var user: AuthorUserModel? = null
		private set

	/**
	 * A null or non-black-list model gives -1. Otherwise the larger outerId sorts first: this id 3
	 * against 8 gives 1, so entry 8 comes before entry 3.
	 */
	override fun compareTo(another: SortedModel?): Int {
		if (another !is BlackListUserModel) {
			return -1
		}

		return another.outerId.compareTo(outerId)
	}

	public override fun clone(): Any {
		return super.clone()
	}

	/**
	 * Overridden only to narrow the return type, so callers get a BlackListUserModel back.
	 */
	override fun setAttributes(json: JSONObject): BlackListUserModel {
		super.setAttributes(json)

		return this
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<BlackListUserModel>()
	}
}
