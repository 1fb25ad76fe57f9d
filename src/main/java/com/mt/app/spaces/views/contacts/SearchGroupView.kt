/*
 * Shows a group search result. The constructor inflates the group layout into the
 * SearchContactView base and binds the icon, name and member count views, and setModel then fills
 * them from a SearchGroupModel.
 */
package com.mt.app.spaces.views.contacts

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.models.search_contacts.SearchGroupModel
import com.mt.app.spaces.views.search_contacts.SearchContactView

class SearchGroupView : SearchContactView {
	constructor(context: Context) : super(context){
		LayoutInflater.from(context).inflate(R.layout.search_group_view, this, true)

		mGroupIcon = findViewById(R.id.group_icon)
		mGroupName = findViewById(R.id.group_name)
		mGroupCnt = findViewById(R.id.group_cnt)
	}

	private lateinit var mGroupIcon: AppCompatImageView
	private lateinit var mGroupName: TextView
	private lateinit var mGroupCnt: TextView

	fun setModel(model: SearchGroupModel){
		mGroupIcon.setImageDrawable(model.getIcon())
		// The name is parsed as legacy-mode HTML, so markup in it renders as styled text. A null
		// name throws.
		mGroupName.text = HtmlCompat.fromHtml(model.name!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
		mGroupCnt.text = model.membersString
	}
}
