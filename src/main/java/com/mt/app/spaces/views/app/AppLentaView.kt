/*
 * Vertical feed block that shows a model's body text and makes a separate enter element open the
 * model's URL.
 */
package com.mt.app.spaces.views.app

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.app.AppLentaModel

class AppLentaView(context: Context) : LinearLayout(context) {
    private var mBodyView: TextView
    private var mEnterView: LinearLayout

    fun setModel(model: AppLentaModel) {
        mBodyView.text = Toolkit.processText(model.body)
        // Only the enter element is clickable, not the whole block; the URL is asserted non-null
        // when the tap happens, not when the model is set.
        mEnterView.setOnClickListener {
            MainActivity.redirectOnClick(
                it, model.uRL!!
            )
        }
    }

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.app_lenta_view, this, true)
        mBodyView = findViewById(R.id.app_lenta_body)
        mEnterView = findViewById(R.id.enter_game)
    }
}
