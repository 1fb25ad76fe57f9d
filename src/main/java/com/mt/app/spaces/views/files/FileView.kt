/*
 * Inflates a file row showing "name.ext" and a weight text, and opens the attachment URL when the
 * row is tapped.
 */
package com.mt.app.spaces.views.files

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.files.attach.AttachModel

class FileView(context: Context) : BaseFileView(context) {
    private val mTitle: TextView
    private val mWeight: TextView

    private val mAll: ViewGroup

    init {
        LayoutInflater.from(context).inflate(R.layout.file_view, this, true)
        mTitle = findViewById(R.id.title)
        mWeight = findViewById(R.id.weight)
        mAll = findViewById(R.id.all)
    }

    /**
     * Turns the Int argument into a drawable with SpacesApp.d and sets it on the inner container.
     */
    fun setBackground(background: Int) {
        mAll.background = SpacesApp.d(background)
    }

    /**
     * Overriding View.setBackground sends every drawable background to the inner container mAll,
     * not to this layout.
     */
    override fun setBackground(background: Drawable) {
        mAll.background = background
    }

    fun setModel(model: AttachModel) {
        mTitle.text = "${model.name}.${model.ext}"
        mWeight.text = model.weight

        // A click redirects only when URL is neither null nor empty.
        setOnClickListener { v ->
            if (model.URL != null && "" != model.URL) {
                MainActivity.redirectOnClick(v, model.URL!!)
            }
        }
    }
}
