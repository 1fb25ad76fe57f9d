/*
 * Shows a selected contact as a name with a cancel button. The constructor inflates the layout and
 * sets the name, and callers reach the button through getCancelButton to attach their own
 * handling.
 */
package com.mt.app.spaces.views.contacts

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.classes.Toolkit

class SelectedContactView : LinearLayout {
	constructor(context: Context?) : this(context, "")
	constructor(context: Context?, name: String?) : super(context){
		LayoutInflater.from(context).inflate(R.layout.selected_contact_view, this, true)

		nName = findViewById(R.id.name)
			nName.text = name
		cancelButton = findViewById(R.id.cancel)
	}

	private val nName: TextView
	/**
	 * The getter gets a different JVM name so it does not clash with the explicit getCancelButton
	 * below.
	 */
	@get:JvmName("cancelButton") val cancelButton: AppCompatImageView

	fun getCancelButton(): AppCompatImageView = cancelButton

	fun setButtonPadding(padding: Int){
		cancelButton.setPadding(padding, padding, padding, padding)
		// The button keeps a 24 dp icon area plus padding on both sides. For example, padding 8 px
		// on a density where 24 dp is 48 px gives a 64 px square.
		val size = Toolkit.dpToPx(24) + padding * 2

		val resID = R.id.name
		// New RelativeLayout params replace the old ones, centring the button vertically to the
		// right of the name. These rules take effect only when the button's parent is a
		// RelativeLayout.
		val lParams = RelativeLayout.LayoutParams(size, size)
		lParams.addRule(RelativeLayout.CENTER_VERTICAL)
		lParams.addRule(RelativeLayout.RIGHT_OF, resID)
		cancelButton.layoutParams = lParams
	}
}
