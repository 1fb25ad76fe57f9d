/*
 * Shows an email search result as an avatar and address text. The constructor inflates the layout
 * into the SearchContactView base and rounds the avatar corners, and setModel fills in the
 * address. getAvatarView exposes the avatar so other code can load an image into it, because
 * setModel never sets the image.
 */
package com.mt.app.spaces.views.contacts

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.search_contacts.SearchEmailModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.search_contacts.SearchContactView

class SearchEmailView : SearchContactView {
	constructor(context: Context) : super(context){
		LayoutInflater.from(context).inflate(R.layout.search_email_view, this, true)

		val avatar: CorneredImageView = findViewById(R.id.avatar)
		avatar.setRadius(AVATAR_ANGLES_RADIUS)
		mAvatar = avatar

		mTextAddr = findViewById(R.id.text_addr)
	}

	private lateinit var mAvatar: CorneredImageView
	private lateinit var mTextAddr: TextView
	fun getAvatarView(): ImageView = mAvatar

	fun setModel(model: SearchEmailModel){
		mTextAddr.text = model.textAddr
		// The address also feeds the avatar's accessibility description through the avatar_of
		// string.
		mAvatar.contentDescription = SpacesApp.s(R.string.avatar_of, model.textAddr)
	}

	companion object{
		/**
		 * Computed once, when the companion is first used, and shared by every instance.
		 */
		private val AVATAR_ANGLES_RADIUS = Toolkit.dp(8f)
	}
}
