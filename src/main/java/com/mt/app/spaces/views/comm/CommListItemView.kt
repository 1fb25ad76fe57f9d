/*
 * Renders one community list entry. The constructor inflates the layout and binds its views, and
 * setModel copies a CommListItemModel into them and wires a click that redirects to the model's
 * URL. setModel rewrites the logo visibility, every text and the click listener on each call, so
 * one instance can be rebound to a new model.
 */
package com.mt.app.spaces.views.comm

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.comm.CommListItemModel
import com.mt.app.spaces.views.CorneredImageView

class CommListItemView : LinearLayout {
	constructor(context: Context?) : super(context){
		LayoutInflater.from(context).inflate(R.layout.comm_list_item_view, this, true)

		mLogoView = findViewById(R.id.logo)
		mTitleView = findViewById(R.id.title)
		mDescrView = findViewById(R.id.descr)
		val allCntView: TextView = findViewById(R.id.allCnt)
			// setCompoundDrawables draws the icon at its own bounds, so the icon gets 16 dp square
			// bounds before it is attached to the count label.
			val drawable = SpacesApp.d(R.drawable.ic_user)
			drawable.mutate().setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
			allCntView.setCompoundDrawables(drawable, null, null, null)
			mAllCntView = allCntView
	}

	private val mLogoView: CorneredImageView
	private val mTitleView: TextView
	private val mDescrView: TextView
	private val mAllCntView: TextView

	fun setModel(model: CommListItemModel){
		val logo = model.logo
		// Without a logo, the logo view is hidden, so a reused view does not show the
		// last model's logo.
		if(logo != null){
			mLogoView.visibility = VISIBLE
			// The logo box is sized from the model's width and height through Toolkit.dp before
			// the picture load starts. A logo with a null URL throws here.
			mLogoView.setWidth(Toolkit.dp(logo.width))
			mLogoView.setHeight(Toolkit.dp(logo.height))
			SpacesApp.loadPictureInView(logo.URL!!, mLogoView)
		} else {
			mLogoView.visibility = GONE
		}
		mTitleView.text = model.name
		mDescrView.text = model.descr
		mAllCntView.text = model.allCnt
		// Each call replaces the previous listener, so a click always follows the latest model. A
		// null url throws only when the row is clicked, not when it is bound.
		setOnClickListener {
			MainActivity.redirectOnClick(it, model.url!!)
		}
	}
}
