/*
 * Row showing a model's friend avatars followed by an optional "and others" label, and the whole
 * row opens the model's url when tapped. The layout is inflated in init, and setModel fills it
 * from the model.
 */
package com.mt.app.spaces.views.app

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.app.AppFriendsModel

class AppFriendsView(context: Context) : LinearLayout(context) {
    private val mAvatarsContainer: LinearLayout
    private val mAnotherView: TextView

    fun setModel(model: AppFriendsModel) {
        // Each avatar model builds its own view, which is added with a 4 dp left margin; views are
        // appended to whatever the container already holds.
        for (am in model.avatars!!) {
            val iv = am.display(context)
            val lay = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            lay.setMargins(Toolkit.dpToPx(4), 0, 0, 0)
            mAvatarsContainer.addView(iv, lay)
        }
        // The label appears only for a positive count; zero hides it with GONE so it takes no
        // space.
        if (model.anotherCnt!! > 0) {
            mAnotherView.text = SpacesApp.s(R.string.and_other, model.anotherCnt)
            mAnotherView.visibility = VISIBLE
        } else {
            mAnotherView.visibility = GONE
        }
        setOnClickListener {
            MainActivity.redirectOnClick(
                it, model.url!!
            )
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.app_friends_view, this, true)
        mAvatarsContainer = findViewById(R.id.avatars)
        mAnotherView = findViewById(R.id.another)
    }
}
