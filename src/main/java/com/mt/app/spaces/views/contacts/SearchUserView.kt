/*
 * Shows a user search result with an avatar, names, an optional add/select button and an inline
 * error. setModel writes every view from a SearchUserModel and two flags. The select state lives
 * in a private field that onSelect and onSelectCancel flip together with the button icon.
 * isSelected is overridden to return that field, so it reports this view's own flag rather than
 * the framework's selected state.
 */
package com.mt.app.spaces.views.contacts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.search_contacts.SearchUserModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.search_contacts.SearchContactView

class SearchUserView : SearchContactView{
	constructor(context: Context) : super(context) {
		LayoutInflater.from(context).inflate(R.layout.search_user_view, this, true)

		val avatar: CorneredImageView = findViewById(R.id.avatar)
		avatar.setRadius(AVATAR_ANGLES_RADIUS)
		mAvatar = avatar

		mName = findViewById(R.id.name)
		mRealName = findViewById(R.id.real_name)

		val button: AppCompatImageView = findViewById(R.id.add_contact)
		mAddButton = button

		mError = findViewById(R.id.error)
		mAll = findViewById(R.id.all)
	}

	private lateinit var mAvatar: CorneredImageView
	lateinit var mName: TextView
	private lateinit var mRealName: TextView
	private lateinit var mAddButton: AppCompatImageView
	private lateinit var mError: TextView
	lateinit var mAll: RelativeLayout

	fun getAvatarView(): ImageView = mAvatar
	/**
	 * setSelected is not overridden, so calling it does not change the value returned here.
	 */
	override fun isSelected(): Boolean = select
	private var select: Boolean = false
	fun onSelect(){
		mAddButton.setImageDrawable(SpacesApp.d(R.drawable.ic_checkbox_checked))
		select = true
	}

	fun onSelectCancel(){
		mAddButton.setImageDrawable(SpacesApp.d(R.drawable.ic_checkbox_plus))
		select = false
	}

	@SuppressLint("UseCompatLoadingForDrawables")
	fun setModel(model: SearchUserModel, canSelect: Boolean, select: Boolean){
		mName.text = model.name

		// Blocked or frozen users get the inactive colour. The else branch restores black so a
		// reused view is not left grey.
		if(model.isBlocked || model.isFrozen)
			mName.setTextColor(SpacesApp.c(R.color.inactive))
		else mName.setTextColor(SpacesApp.c(R.color.colorBlack))

		// First name and surname are joined with a space and parsed as HTML. A null part appears
		// as the text null through string templating.
		mRealName.text = HtmlCompat.fromHtml("${model.realName} ${model.realSurname}", HtmlCompat.FROM_HTML_MODE_LEGACY)

		if(canSelect) mAddButton.visibility = View.VISIBLE
		else mAddButton.visibility = View.GONE

		// An error tints the row, shows the message and hides the button even if canSelect made it
		// visible above. That is why this check must stay after the canSelect branch.
		if(model.error != null){
			mAll.background = ColorDrawable(SpacesApp.c(R.color.error_background))
			mError.text = model.error
			mError.visibility = View.VISIBLE
			mAddButton.visibility = View.GONE
		}else{
			mAll.background = SpacesApp.d(R.drawable.button_view_state)
			mError.visibility = View.GONE
		}

		// Runs even when the button is hidden, so the internal flag always matches the select
		// argument. For example, select true together with an error still leaves isSelected
		// returning true.
		if(select)  onSelect() else onSelectCancel()

		mAvatar.contentDescription = SpacesApp.s(R.string.avatar_of, model.name)
	}

	companion object{
		private val AVATAR_ANGLES_RADIUS = Toolkit.dp(8f)
	}
}
