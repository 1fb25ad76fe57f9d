/*
 * Shows a blog author as a channel prefix plus the name, colored in two parts, and opens the
 * author URL on tap.
 */
package com.mt.app.spaces.views.author

import android.content.Context
import android.text.Spanned
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.author.AuthorBlogModel

class AuthorBlogView(context: Context) : LinearLayout(context) {
    private var mAuthorView: TextView
    fun setModel(item: AuthorBlogModel) {
        val prefix = SpacesApp.s(R.string.channel)
        val author = SpannableString(prefix + " " + item.name)
        author.setSpan(
            ForegroundColorSpan(
                SpacesApp.c(
                    R.color.channel
                )
            ), 0, prefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The link color runs from prefix.length to the end, so it covers the separating space
        // too; with a 5-character prefix and the name "News" the text is 10 long, the channel
        // color covers 0 to 5 and the link color 5 to 10.
        author.setSpan(
            ForegroundColorSpan(
                SpacesApp.c(
                    R.color.link
                )
            ), prefix.length, author.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        mAuthorView.text = author
        mAuthorView.setOnClickListener { MainActivity.redirectOnClick(it, item.uRL!!) }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.author_blog_view, this, true)
        mAuthorView = findViewById(R.id.author_name)
    }
}
