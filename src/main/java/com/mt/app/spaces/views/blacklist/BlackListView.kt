/*
 * Shows one blacklist row in a RelativeLayout. Either constructor inflates the row layout into
 * this view and binds the user widget and time label, and setModel then fills them from a
 * BlackListUserModel. Both constructors bind the lateinit fields before returning, so setModel can
 * be called on any built instance.
 */
package com.mt.app.spaces.views.blacklist

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.models.BlackListUserModel
import com.mt.app.spaces.views.author.AuthorUserView

class BlackListView : RelativeLayout {
	constructor(context: Context) : super(context){
		LayoutInflater.from(context).inflate(R.layout.blacklist_row, this, true)
		mUserView = findViewById(R.id.user_widget)
		mTimeView = findViewById(R.id.time)
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
		LayoutInflater.from(context).inflate(R.layout.blacklist_row, this, true)
		mUserView = findViewById(R.id.user_widget)
		mTimeView = findViewById(R.id.time)
	}
	
	private lateinit var mUserView: AuthorUserView
	private lateinit var mTimeView: TextView

	/**
	 * Throws if the model's user is null. The time string is shown exactly as the model holds it,
	 * with no formatting.
	 */
	fun setModel(model: BlackListUserModel){
		mUserView.setModel(model.user!!)
		mTimeView.text = model.time
	}
}
