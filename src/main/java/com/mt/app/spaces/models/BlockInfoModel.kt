/*
 * Holds who blocked a comment, the moderator's comment, the block reason and an unblock URL, shows
 * them through a BlockInfoView and writes them to a stream. pack and unpack must mirror each
 * other. After the base fields come a moderator presence flag, the moderator when present, then
 * comment, reason and unblock URL in that order.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.BlockInfoView

/**
 * Class contain information about comment block reason and url
 */
class BlockInfoModel : BaseModel() {
	object Contract : BaseModel.Contract() {
		const val MODER = "moder"
		const val COMMENT = "comment"
		const val REASON = "reason"
		const val UNBLOCK_URL = "unBlockUrl"
	}

	@ModelField(json = Contract.MODER)
	var moder: AuthorUserModel? = null
	private set

	@ModelField(json = Contract.COMMENT)
	var comment: String? = null
		private set

	@ModelField(json = Contract.REASON)
	var reason: String? = null
		private set

	@ModelField(json = Contract.UNBLOCK_URL)
	var unblockUrl: String? = null
		private set

	/**
	 * Resets to no moderator and empty strings rather than nulls.
	 */
	override fun init() {
		super.init()

		moder = null
		comment = ""
		reason = ""
		unblockUrl = ""
	}

	override fun display(context: Context): View {
		val view = BlockInfoView(context)

		view.setModel(this)

		return view
	}

	public override fun clone(): Any {
		return super.clone()
	}

	override fun pack(stream: AbstractSerializedData, constructor: Int): BlockInfoModel {
		super.pack(stream, constructor)

		// The boolean tells unpack whether a moderator record follows, since a null moderator
		// writes nothing else.
		if (moder == null) {
			stream.writeBool(false)
		} else {
			stream.writeBool(true)
			moder!!.pack(stream)
		}

		stream.writeString(comment)
		stream.writeString(reason)
		stream.writeString(unblockUrl)

		return this
	}

	override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): BlockInfoModel {
		super.unpack(stream, readConstructor, exception)

		// The nested moderator is read with readConstructor set to true. When the flag is false,
		// moder keeps its current value.
		if (stream.readBool(exception)) {
			moder = AuthorUserModel().unpack(stream, true, exception)
		}

		// Strings are read in the same order pack wrote them; changing the order on one side only
		// would shift every field read after it.
		comment = stream.readString(exception)
		reason = stream.readString(exception)
		unblockUrl = stream.readString(exception)

		return this
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<BlockInfoModel>()
	}
}
