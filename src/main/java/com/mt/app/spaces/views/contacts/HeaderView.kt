/*
 * Builds a header row from an optional icon and a title. The constructor inflates the layout,
 * binds both views, then calls setup once to apply the icon and text.
 */
package com.mt.app.spaces.views.contacts

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R

class HeaderView : LinearLayout {
	/**
	 * Delegates with no icon and an empty title, so this form always shows a hidden icon and blank
	 * text.
	 */
	constructor(context: Context?) : this(context, null, "")
	constructor(context: Context?, icon: Drawable?, text: String) : super(context){
		LayoutInflater.from(context).inflate(R.layout.header_view, this, true)

		mTitle = findViewById(R.id.title)
		mIcon = findViewById(R.id.icon)

		setup(icon, text)
	}

	private lateinit var mTitle: TextView
	private lateinit var mIcon: AppCompatImageView

	/**
	 * A null icon sets the icon view to GONE so the title takes its space. Otherwise the drawable
	 * is set and the icon is made visible.
	 */
	private fun setup(icon: Drawable?, text: String){
		if(icon != null) {
			mIcon.setImageDrawable(icon)
			mIcon.visibility = View.VISIBLE
		}else mIcon.visibility = View.GONE

		mTitle.text = text
	}
}
