/*
 * Shows a directory as a single inline row with an icon and a title. The constructors inflate the
 * layout into this view and look up the two children. `setModel` then fills in the icon,
 * optionally resizing it to a square, sets the title text and installs a click handler that
 * redirects to the model's URL.
 */
package com.mt.app.spaces.views.files.dir

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.files.dir.DirInlineModel
import java.io.IOException

class DirInlineView : LinearLayout {
    private val mTitleView: TextView
    private val mIconView: AppCompatImageView

    constructor(context: Context?) : super(context) {
        // With attachToRoot set to true, the layout's children become children of this
        // LinearLayout, so the `findViewById` calls below can find them; both constructors repeat
        // this.
        LayoutInflater.from(getContext()).inflate(R.layout.dir_inline, this, true)
        mTitleView = findViewById(R.id.title)
        mIconView = findViewById(R.id.icon)
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.dir_inline, this, true)
        mTitleView = findViewById(R.id.title)
        mIconView = findViewById(R.id.icon)
    }

    fun setModel(model: DirInlineModel) {
        try {
            mIconView.setImageDrawable(model.getIconDrawable())
            // An iconSize of zero or less keeps the size the layout gives the icon. For example,
            // 24 gives a square of `Toolkit.dpToPx(24)` on each side, centred vertically.
            if (model.iconSize > 0) {
                mIconView.layoutParams = LayoutParams(
                    Toolkit.dpToPx(model.iconSize),
                    Toolkit.dpToPx(model.iconSize)
                ).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }
        } catch (e: IOException) {
            // An IOException while getting the icon is only logged; the title and click handler
            // below are still set.
            e.printStackTrace()
        }

        mTitleView.text = model.name

        // The listener reads `uRL` at click time, and a null or empty URL makes the click do
        // nothing.
        setOnClickListener { v ->
            if (!TextUtils.isEmpty(model.uRL)) {
                MainActivity.redirectOnClick(v, model.uRL!!)
            }
        }
    }

}
