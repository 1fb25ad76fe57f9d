/*
 * Adapter-only entry identified by its index; it never builds a view of its own. Its sort value of
 * -1.0 marks it as having no real position among other sorted models.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel

import kotlin.math.abs

/**
 * Ads model isn't loading from server. It is only for adapters data
 */
class AdsModel(index: Int) : BaseModel() {
	var index = 0
	override var sortValue: Double

	init {
		this.index = index
		sortValue = -1.0
	}

	override fun areContentsTheSame(o: Any): Boolean {
		if (o !is AdsModel) {
			return false
		}
		return index == o.index
	}

	public override fun clone(): Any {
		return super.clone()
	}

	/**
	 * Two ads compare by index. Against other models, -1.0 on either side counts as equal and
	 * nearly equal values return 1. Otherwise the higher sortValue goes first: this 5.0 against
	 * 3.0 gives compare(3.0, 5.0) = -1. A null argument that is not an ad throws.
	 */
	override fun compareTo(another: SortedModel?): Int {
		if (another is AdsModel) {
			return index.compareTo(another.index)
		}
		return if (sortValue == -1.0 || another!!.sortValue == -1.0) 0 else if (abs(another.sortValue - sortValue) < 1e-10) 1 else java.lang.Double.compare(another.sortValue, sortValue)
	}

	override fun display(context: Context): View? {
		return null
	}

	/**
	 * Equality, like areContentsTheSame, depends only on index, so two ads with the same index
	 * match whatever their sortValue.
	 */
	override fun equals(other: Any?): Boolean {
		if (other !is AdsModel) {
			return false
		}
		return index == other.index
	}

	override fun init() {
		super.init()
		sortValue = -1.0
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<AdsModel>()
	}
}
