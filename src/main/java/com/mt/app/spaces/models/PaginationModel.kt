/*
 * Describes a page position: the current and last page numbers plus a list of numbered page links,
 * each a NumberedLinkModel with a name and a separator. Fields are filled from the snake_case JSON
 * keys in Contract. countString formats the position for display with the from_cnt string
 * resource.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject
import java.util.ArrayList

class PaginationModel : BaseModel {
	constructor() : super()
	constructor(attributes: JSONObject?) : super(attributes)

	@Throws(CloneNotSupportedException::class)
	override fun clone(): Any {
		return super.clone()
	}

	@field:ModelField(json = Contract.NUMBERED_LINKS)
	var numberedLinks: ArrayList<NumberedLinkModel>? = null

	@field:ModelField(json = Contract.CURRENT_PAGE)
	var currentPage = 0

	@field:ModelField(json = Contract.LAST_PAGE)
	var lastPage = 0

	/**
	 * Passes currentPage and then lastPage as the format arguments, so on page 3 of 10 the
	 * resource receives 3 and 10; after init both are 0.
	 */
	val countString: String
		get() = SpacesApp.s(R.string.from_cnt, currentPage, lastPage)

	/**
	 * Resets the position to 0 of 0 and gives numberedLinks an empty list instead of null.
	 */
	override fun init() {
		super.init()
		lastPage = 0
		currentPage = 0
		numberedLinks = ArrayList()
	}

	override fun setAttributes(json: JSONObject): BaseModel {
		super.setAttributes(json)
		return this
	}

	/**
	 * One entry of numberedLinks, read from its own name and separator keys; init sets both to
	 * empty strings.
	 */
	class NumberedLinkModel : BaseModel {
		constructor() : super()
		constructor(attributes: JSONObject?) : super(attributes)

		@Throws(CloneNotSupportedException::class)
		override fun clone(): Any {
			return super.clone()
		}

		@field:ModelField(json = Contract.NAME)
		var name: String? = null

		@field:ModelField(json = Contract.SEPARATOR)
		var separator: String? = null

		override fun init() {
			super.init()
			name = ""
			separator = ""
		}

		object Contract : BaseModel.Contract() {
			const val NAME = "name"
			const val SEPARATOR = "separator"
		}

		companion object {
			@JvmField
			val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<NumberedLinkModel>()
		}
	}

	object Contract : BaseModel.Contract() {
		const val LAST_PAGE = "last_page"
		const val CURRENT_PAGE = "current_page"
		const val NUMBERED_LINKS = "numbered_links"
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<PaginationModel>()
	}
}
