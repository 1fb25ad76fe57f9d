/*
 * A spinner view inflated from progress_view, with its indeterminate drawable tinted white. The
 * second constructor also fills the caption text under the spinner.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

class ProgressView : RelativeLayout {

    constructor(context: Context?) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.progress_view, this, true)
        val progressBar = findViewById<ProgressBar>(R.id.spinner)
        // mutate gives this bar its own drawable state, so the white tint does not reach other
        // views that share the same drawable.
        progressBar.indeterminateDrawable.mutate().colorFilter = PorterDuffColorFilter(
            SpacesApp.c(R.color.colorWhite), PorterDuff.Mode.SRC_IN
        )
    }

    constructor(context: Context?, text: String?) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.progress_view, this, true)
        val progressBar = findViewById<ProgressBar>(R.id.spinner)
        progressBar.indeterminateDrawable.mutate().colorFilter = PorterDuffColorFilter(
            SpacesApp.c(R.color.colorWhite), PorterDuff.Mode.SRC_IN
        )
        val tv = findViewById<TextView>(R.id.spinner_text)
        // A null text leaves the caption empty.
        tv.text = text
    }
}
