/*
 * Inflates a shared-zone directory row and binds a SharedZoneDirModel to it: an icon, a name, a
 * count badge and the row's click listener. Which of the two count views is shown depends on
 * whether the name wraps. That check runs in a runnable posted to the title, after layout has
 * fixed its line count. The child views are looked up once in init, and setModel can be called
 * again to rebind.
 */
package com.mt.app.spaces.views.shared_zone

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.TextViewCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.shared_zone.SharedZoneDirModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import java.io.IOException

class SharedZoneDirView(context: Context?) : RelativeLayout(context) {
    private val titleView: TextView
    private val iconView: AppCompatImageView
    private val countView: TextView
    private val countBigTextView: TextView

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.shared_zone_dir_view, this, true)
        titleView = findViewById(R.id.title)
        // Uniform auto-sizing of the name is turned on only on API 26 and newer; older devices
        // keep the text size from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        }
        iconView = findViewById(R.id.icon)
        countView = findViewById(R.id.count)
        countBigTextView = findViewById(R.id.count_big_text)
    }

    /**
     * Calling this again replaces the icon, the name, the count placement and the click listener
     * with those of the new model.
     */
    fun setModel(model: SharedZoneDirModel) {
        try {
            // If building the drawable throws, the icon is cleared.
            iconView.setImageDrawable(model.iconDrawable)
        } catch (ignored: IOException) {
            ignored.printStackTrace()
            iconView.setImageDrawable(null)
        }
        titleView.text = model.name
        // Read straight after setting the text, lineCount is still 0, which would always pick the
        // single-line branch; posting defers the check until after layout.
        titleView.post {
            // For example, a name that wraps onto 2 lines shows the count in countBigTextView, and
            // a 1-line name shows it in countView.
            if (titleView.lineCount > 1) {
                countView.visibility = View.GONE
                countBigTextView.visibility = View.VISIBLE
                // The model's count is assigned as text directly, with no conversion.
                countBigTextView.text = model.count
                countBigTextView.setTextColor(
                    AppCompatResources.getColorStateList(
                        SpacesApp.getInstance(),
                        R.color.button_view_gray
                    )
                )
                // Both branches set the colour and the stroked background, so a reused view never
                // keeps the style of its earlier state.
                countBigTextView.background = SpacDrawableUtils.getRectStroke(R.color.button_view_gray)
            } else {
                countBigTextView.visibility = View.GONE
                countView.visibility = View.VISIBLE
                countView.text = model.count
                countView.setTextColor(
                    AppCompatResources.getColorStateList(
                        SpacesApp.getInstance(),
                        R.color.button_view_gray
                    )
                )
                countView.background = SpacDrawableUtils.getRectStroke(R.color.button_view_gray)
            }
        }

        // The listener is set on every bind, so a reused view takes the click handling of its
        // current model rather than its previous one.
        setOnClickListener(model.onClickListener)
    }
}
