/*
 * Shows one tappable line naming a shared directory, and opens SharedZoneActivity for that
 * directory when tapped. The init block inflates the layout and finds the text view, and setModel
 * then builds the styled text. The localized label is bold and in the channel color, the model
 * name that follows is in the link color, and any authorAdditional text is appended in the channel
 * color. The click listener passes the model's outerId to the activity under "list_id".
 */
package com.mt.app.spaces.views.author

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.SharedZoneActivity
import com.mt.app.spaces.models.author.AuthorSharedDirModel

class AuthorSharedDirView(context: Context?) : LinearLayout(context) {
    var mAuthorView: TextView
    fun setModel(model: AuthorSharedDirModel) {
        val label = SpacesApp.s(R.string.shared_dir)
        // Label and name are joined by one space, so a 6-character label and the name "docs" give
        // an 11-character string: label styling covers 0..6 and link color covers 6..11, including
        // the space.
        val authorName = SpannableString("$label ${model.name}")
        authorName.setSpan(StyleSpan(Typeface.BOLD), 0, label.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        authorName.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.channel)), 0, label.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        authorName.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.link)), label.length,
            authorName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (!TextUtils.isEmpty(model.authorAdditional)) {
            val authorAdd = model.authorAdditional!!
            // The span is set on the model's own authorAdditional object, so its channel color
            // stays on that object after this call.
            authorAdd.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.channel)), 0,
                authorAdd.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            mAuthorView.text = TextUtils.concat(authorName, " ", authorAdd)
        } else {
            mAuthorView.text = authorName
        }
        mAuthorView.setOnClickListener {
            val context = SpacesApp.getInstance()
            val openUnseenIntent = Intent(SpacesApp.getInstance(),
                SharedZoneActivity::class.java)
            openUnseenIntent.putExtra("list_id", model.outerId)
            // The activity is started from the application context rather than an activity, which
            // is why FLAG_ACTIVITY_NEW_TASK is set.
            openUnseenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(openUnseenIntent)
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.author_shared_dir_view, this, true)
        mAuthorView = findViewById(R.id.author_name)
    }
}
