/*
 * Models a message box that takes a severity and a text from JSON. It renders itself as a
 * MessageBoxView bound to this model and maps its severity to the background and text colour
 * resources that view can use.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.R
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.MessageBoxView
import org.json.JSONObject

class MessageBoxModel : BaseModel {
	@field:ModelField(json = Contract.SEVERITY)
	private var mSeverity: Int = 0
	@field:ModelField(json = Contract.TEXT)
	var text: String? = null
		private set

	constructor() : super()
	constructor(attributes: JSONObject?) : super(attributes)

	@Throws(CloneNotSupportedException::class)
	override fun clone(): Any {
		return super.clone()
	}

	override fun display(context: Context): View {
		val view = MessageBoxView(context)
		view.setModel(this)
		return view
	}

	/**
	 * Returns a colour resource id, not a colour value. For example, severity 3 gives
	 * R.color.error_background, and any value outside 1 to 3 falls back to white.
	 */
	val backColor: Int
		get() = when (mSeverity) {
			SEVERITY.INFO -> R.color.colorWhite
			SEVERITY.WARNING -> R.color.warn_background
			SEVERITY.ERROR -> R.color.error_background
			else -> R.color.colorWhite
		}

	val textColor: Int
		get() = when (mSeverity) {
			SEVERITY.INFO -> R.color.colorBlack
			SEVERITY.WARNING -> R.color.warn_text
			SEVERITY.ERROR -> R.color.error_text
			else -> R.color.colorBlack
		}

	object SEVERITY {
		const val INFO = 1
		const val WARNING = 2
		const val ERROR = 3
	}

	object Contract : BaseModel.Contract() {
		const val TEXT = "text"
		const val SEVERITY = "severity"
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<MessageBoxModel>()
	}
}
