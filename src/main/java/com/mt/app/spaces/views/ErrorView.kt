/*
 * Shows an ErrorModel's text in a linear layout inflated from error_view; the constructor inflates
 * the layout and finds the TextView, and setModel then sets its text.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.models.ErrorModel

class ErrorView : LinearLayout {

    private var mErrorView: TextView? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.error_view, this, true)
        mErrorView = findViewById(R.id.error)
    }

    fun setModel(model: ErrorModel) {
        mErrorView!!.text = model.text
    }
}
