/*
 * Inflates a one-line file entry with an icon and a "name.ext" title. setModel fills both and
 * makes the whole row redirect to the model's URL.
 */
package com.mt.app.spaces.views.files

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.files.FileInlineModel

import java.io.IOException

class FileInlineView(context: Context) : LinearLayout(context) {
    private val mTitleView: TextView
    private val mIconView: AppCompatImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.file_inline, this, true)
        mTitleView = findViewById(R.id.title)
        mIconView = findViewById(R.id.icon)
    }

    fun setModel(model: FileInlineModel) {

        try {
            // If loading the icon throws IOException, the error is printed and the previous image
            // is left in place.
            mIconView.setImageDrawable(model.getIconDrawable())
        } catch (e: IOException) {
            e.printStackTrace()
        }

        mTitleView.text = "${model.getName()}.${model.ext}"

        // The listener is replaced on each setModel call, and a click does nothing when uRL is
        // null or empty.
        setOnClickListener { view ->
            if (!TextUtils.isEmpty(model.uRL)) {
                MainActivity.redirectOnClick(view, model.uRL!!)
            }
        }
    }
}
