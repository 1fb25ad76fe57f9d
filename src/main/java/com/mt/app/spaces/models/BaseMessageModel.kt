/*
 * Abstract base for messages. Subclasses supply the type, text forms, delivery flags, reply,
 * avatar and attachment lists, while this class holds layout measurements and one attachments
 * view. getAttachmentsView builds an AttachmentsWrapper on its first call and returns that same
 * instance afterwards. destroyAttachmentsView empties the wrapper's list and drops it, so the next
 * call builds a fresh one.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import android.text.SpannableStringBuilder

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.attach.ExternalAttachModel
import com.mt.app.spaces.views.containers.AttachmentsWrapper

import org.json.JSONObject

abstract class BaseMessageModel : BaseModel {
	abstract val type: Int
	abstract val preparedText: CharSequence?
	abstract fun setPreparedText(s: CharSequence?): BaseMessageModel
	abstract var isShared: Boolean
	abstract var isReceived: Boolean
	abstract var isError: Boolean
	abstract var isReply: Boolean
	/**
	 * Layout state that subclasses write; outside code can only read the text width and height.
	 */
	protected var isLayoutGenerated: Boolean = false
	var textWidth: Int = 0
		protected set
	var textHeight: Int = 0
		protected set

	protected var mAttachmentsWrapper: AttachmentsWrapper? = null
	abstract var attachments: MutableList<AttachModel>?
	abstract var externalAttachmentList: MutableList<ExternalAttachModel>?

	abstract fun getReply(): BaseMessageModel?
	abstract val avatarModel: PreviewPictureModel?
	abstract val text: CharSequence
	abstract val dateString: String
	abstract val singleLineText: SpannableStringBuilder

	constructor() : super()

	/**
	 * The stream must be non-null: null throws NullPointerException before the base constructor
	 * runs.
	 */
	constructor(stream: AbstractSerializedData?, exception: Boolean) : super(stream!!, exception)

	constructor(attributes: String?) : super(attributes)

	constructor(attributes: JSONObject?) : super(attributes)

	/**
	 * The wrapper is bound to the context of the first call; later calls return it whatever
	 * context they pass until destroyAttachmentsView runs.
	 */
	fun getAttachmentsView(context: Context): AttachmentsWrapper {
		val wrapper = mAttachmentsWrapper
		if (wrapper != null) {
			return wrapper
		}

		mAttachmentsWrapper = AttachmentsWrapper(context, this)
		return mAttachmentsWrapper!!
	}

	fun destroyAttachmentsView() {
		mAttachmentsWrapper?.let {
			(it.list as MutableList<AttachModel>).clear()
			mAttachmentsWrapper = null
		}
	}

	/**
	 * Narrows the clone result to BaseMessageModel so callers need no cast.
	 */
	public override fun clone(): BaseMessageModel {
		return super.clone() as BaseMessageModel
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<BaseMessageModel>()
	}
}
