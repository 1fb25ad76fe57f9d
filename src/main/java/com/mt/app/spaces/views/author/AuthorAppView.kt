/*
 * Horizontal row holding one author name text that shows an app model's name and opens its URL
 * when the name is tapped.
 */
package com.mt.app.spaces.views.author

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.author.AuthorAppModel

class AuthorAppView(context: Context) : LinearLayout(context) {
    private var mAuthorView: TextView

    fun setModel(item: AuthorAppModel) {
        mAuthorView.text = item.name
        // The listener sits on the name text only; the URL is forced non-null when a tap occurs.
        mAuthorView.setOnClickListener { MainActivity.redirectOnClick(it, item.uRL!!) }
    }

    init {
        orientation = HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.author_app_view, this, true)
        mAuthorView = findViewById(R.id.author_name)
    }
}
