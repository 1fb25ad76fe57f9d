/*
 * Parses view, share, up-vote and down-vote counters from a JSON "info" object, and records
 * whether the down-vote counter was sent at all. init sets every counter to zero and clears the
 * hide flag. setAttributes lets the base class apply its own fields first, then reads "info",
 * where each counter is an object holding a "cnt" value. Callers read the results through the
 * getters and hideDislike.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import android.util.Log

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

import org.json.JSONException
import org.json.JSONObject

class ActionBarInfoModel : BaseModel {
	object Contract : BaseModel.Contract() {
		const val INFO = "info"

		const val VIEW = "view"
		const val SHARE = "share"
		const val VOTE_UP = "voteup"
		const val VOTE_DOWN = "votedown"
		const val COUNT = "cnt"
	}

	constructor() : super()

	override fun init() {
		super.init()

		viewCnt = 0
		shareCnt = 0
		voteUpCnt = 0
		voteDownCnt = 0

		mHideDislike = false
	}

	/**
	 * надо пояснить для чего такая простыня у dislik, если SET был скрыт
	 * то из запроса не был послан 'votedown:1:cnt'
	 * Аналогично с гет методом, если true
	 * значит скрыт
	 */

	@ModelField
	private var viewCnt = 0

	@ModelField
	private var shareCnt = 0

	@ModelField
	private var voteUpCnt = 0

	@ModelField
	private var voteDownCnt = 0

	/**
	 * True means the response had no "votedown" entry, so the dislike counter was not sent and
	 * voteDownCnt keeps its earlier value.
	 */
	@ModelField
	private var mHideDislike = false

	fun hideDislike(): Boolean {
		return mHideDislike
	}

	fun getViewCnt(): Int {
		return viewCnt
	}

	fun getShareCnt(): Int {
		return shareCnt
	}

	fun getVoteUpCnt(): Int {
		return voteUpCnt
	}

	fun getVoteDownCnt(): Int {
		return voteDownCnt
	}

	override fun setAttributes(json: JSONObject): BaseModel {
		super.setAttributes(json)

		try {
			val info = json.getJSONObject(Contract.INFO)

			// A counter missing from "info" keeps its earlier value, which is zero after init.
			if (info.has(Contract.VIEW))
				viewCnt = info.getJSONObject(Contract.VIEW).getInt(Contract.COUNT)

			if (info.has(Contract.SHARE))
				shareCnt = info.getJSONObject(Contract.SHARE).getInt(Contract.COUNT)

			if (info.has(Contract.VOTE_UP))
				voteUpCnt = info.getJSONObject(Contract.VOTE_UP).getInt(Contract.COUNT)

			// The presence of "votedown" alone decides the flag: {"votedown":{"cnt":3}} gives
			// voteDownCnt 3 and a false flag, while leaving the key out sets the flag to true.
			if (info.has(Contract.VOTE_DOWN)) {
				voteDownCnt = info.getJSONObject(Contract.VOTE_DOWN).getInt(Contract.COUNT)

				mHideDislike = false
			} else {
				mHideDislike = true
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
		val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ActionBarInfoModel>()
	}
}
