/*
 * Inflates a search cluster row and binds a SearchClusterModel to it: an icon, a title and a count
 * badge. The count goes into one of two text views, chosen by whether the title wraps. That choice
 * is made in a posted runnable, because the title's line count is only known after layout. The
 * constructor looks up the child views once, and setModel can then be called again to rebind.
 */
package com.mt.app.spaces.views.search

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
import com.mt.app.spaces.models.search.SearchClusterModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import java.io.IOException

/**
 * The four child views are looked up in init right after inflation, so they are never null once
 * the constructor returns.
 */
class SearchClusterView(context: Context?) : RelativeLayout(context) {
    private val titleView: TextView
    private val iconView: AppCompatImageView
    private val countView: TextView
    private val countBigTextView: TextView

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.search_cluster_view, this, true)
        titleView = findViewById(R.id.title)
        // Uniform auto-sizing of the title is turned on only on API 26 and newer; on older devices
        // the title keeps the text size from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        }
        iconView = findViewById(R.id.icon)
        countView = findViewById(R.id.count)
        countBigTextView = findViewById(R.id.count_big_text)
    }

    /**
     * Clears the icon if loading fails, sets the title, then picks the count view once the title
     * has been laid out.
     */
    fun setModel(model: SearchClusterModel) {
        // If building the drawable throws, the icon view is cleared.
        try {
            iconView.setImageDrawable(model.getIconDrawable())
        } catch (ignored: IOException) {
            iconView.setImageDrawable(null)
            ignored.printStackTrace()
        }
        titleView.text = model.title
        // Before layout, lineCount reports 0, so checking it directly would always take the
        // single-line branch; posting waits until the title has been measured.
        titleView.post {
            // For example, a title that wraps onto 2 lines hides countView and shows the count in
            // countBigTextView, while a 1-line title does the opposite.
            if (titleView.lineCount > 1) {
                countView.visibility = View.GONE
                countBigTextView.visibility = View.VISIBLE
                countBigTextView.text = model.count.toString()
                countBigTextView.setTextColor(
                    AppCompatResources.getColorStateList(
                        SpacesApp.getInstance(),
                        R.color.button_view_gray
                    )
                )
                // Each branch sets the text colour and the stroked background itself, so whichever
                // view is visible looks the same after a rebind.
                countBigTextView.background = SpacDrawableUtils.getRectStroke(R.color.button_view_gray)
            } else {
                countBigTextView.visibility = View.GONE
                countView.visibility = View.VISIBLE
                countView.text = model.count.toString()
                countView.setTextColor(
                    AppCompatResources.getColorStateList(
                        SpacesApp.getInstance(),
                        R.color.button_view_gray
                    )
                )
                countView.background = SpacDrawableUtils.getRectStroke(R.color.button_view_gray)
            }
        }
    }
}
