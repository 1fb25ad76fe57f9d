/*
 * Renders a directory as a list row with an icon, a title and a count badge. The badge has two
 * forms: a compact count and a larger one used when the title wraps. `setModel` sets the icon and
 * title, then queues a check of the title's line count. That check shows one count view, hides the
 * other and styles the visible one with the same gray text and stroked background. The click
 * handler comes straight from the model.
 */
package com.mt.app.spaces.views.files.dir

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
import com.mt.app.spaces.models.files.dir.DirListItemModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import java.io.IOException

class DirListItemView : RelativeLayout {
    private val mTitleView: TextView
    private val mIconView: AppCompatImageView
    private val mCountView: TextView
    private val mCountBigTextView: TextView

    constructor(context: Context?) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.dir_list_item, this, true)
        mTitleView = findViewById<TextView>(R.id.title).apply {
            // Uniform auto-size is turned on only on Android O and newer, so older devices keep
            // the layout's fixed title size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(
                    this,
                    TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
                );
            }
        }
        mIconView = findViewById<AppCompatImageView>(R.id.icon)
        mCountView = findViewById(R.id.count)
        mCountBigTextView = findViewById(R.id.count_big_text)
    }

    fun setModel(model: DirListItemModel) {
        try {
            mIconView.setImageDrawable(model.getIconDrawable())
        } catch (e: IOException) {
            // A failed icon load is only logged; the title, count and click listener below are
            // still applied.
            e.printStackTrace()
        }

        mTitleView.setText(model.name)
        // `getLineCount` reflects the new text only once the title has been laid out. Posting
        // defers the badge choice until the view's queue runs this block, instead of reading a
        // stale count straight after `setText`.
        mTitleView.post {
            // A title that wraps to two lines picks `mCountBigTextView`, and a single-line title
            // picks `mCountView`. Whichever is not picked is set to GONE, so exactly one badge
            // shows.
            if (mTitleView.getLineCount() > 1) {
                mCountView.visibility = View.GONE
                mCountBigTextView.visibility = View.VISIBLE

                mCountBigTextView.text = model.count.toString()
                mCountBigTextView.setTextColor(
                    AppCompatResources.getColorStateList(
                        SpacesApp.getInstance(),
                        R.color.button_view_gray
                    )
                )
                // Both branches give the chosen badge the same gray colour and a rectangle stroke
                // in that colour, so only the view differs between the two cases.
                mCountBigTextView.background =
                    SpacDrawableUtils.getRectStroke(R.color.button_view_gray)
            } else {
                mCountBigTextView.visibility = View.GONE
                mCountView.visibility = View.VISIBLE

                mCountView.text = model.count.toString()
                mCountView.setTextColor(
                    AppCompatResources.getColorStateList(
                        SpacesApp.getInstance(),
                        R.color.button_view_gray
                    )
                )
                mCountView.background =
                    SpacDrawableUtils.getRectStroke(R.color.button_view_gray)
            }
        }

        // The row's click behaviour is whatever listener the model carries; this view adds none of
        // its own.
        setOnClickListener(model.onClickListener)
    }
}
