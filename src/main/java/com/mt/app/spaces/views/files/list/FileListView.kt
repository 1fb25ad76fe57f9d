/*
 * Renders one file entry in a list. The row has a preview image, a type icon and a title whose
 * extension is coloured. It also has download, comment and share counters, a description, a weight
 * and an adult marker. The constructor prepares sized 16dp icons for the three counters once.
 * `setModel` rebinds every field, setting each optional part to VISIBLE or GONE, so the same view
 * can show any file model.
 */
package com.mt.app.spaces.views.files.list

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.files.list.FileListModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.RoundCountView
import com.mt.app.spaces.views.files.BaseFileView
import java.io.IOException

class FileListView : BaseFileView {
    private val mPreviewView: CorneredImageView
    private val mIconView: AppCompatImageView
    private val mTitleView: TextView
    private val mDescrView: TextView
    private val mViewsView: TextView
    private val mCommentsView: TextView
    private val mSharesView: TextView
    private val mWeightView: TextView
    private val mAdultView: RoundCountView

    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.file_list_view, this, true)
        mPreviewView = findViewById(R.id.preview)
        mIconView = findViewById(R.id.icon)
        mTitleView = findViewById<TextView>(R.id.title)
        mDescrView = findViewById<TextView>(R.id.descr)

        mViewsView = findViewById<TextView>(R.id.views)
        // `mutate` gives this view its own drawable state, so setting bounds or a colour filter
        // does not change other users of the same resource. Bounds are required because
        // `setCompoundDrawables` draws with the drawable's current bounds, here a 16dp square.
        val drawable = SpacesApp.d(R.drawable.ic_views).mutate()
        drawable.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
        mViewsView.setCompoundDrawables(drawable, null, null, null)

        mCommentsView = findViewById<TextView>(R.id.comments)
        val drawable_1 = SpacesApp.d(R.drawable.ic_comments).mutate()
        drawable_1.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
        mCommentsView.setCompoundDrawables(drawable_1, null, null, null)

        mSharesView = findViewById<TextView>(R.id.shares)
        val drawable_2 = SpacesApp.d(R.drawable.ic_shared).mutate()
        drawable_2.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
        // Only the shares icon is tinted, with `gray_icon` applied through SRC_ATOP; the views and
        // comments icons keep their own colours.
        drawable_2.setColorFilter(
            PorterDuffColorFilter(
                SpacesApp.c(R.color.gray_icon),
                PorterDuff.Mode.SRC_ATOP
            )
        )
        mSharesView.setCompoundDrawables(drawable_2, null, null, null)

        mWeightView = findViewById<TextView>(R.id.weight)
        mAdultView = findViewById(R.id.adult)
    }

    fun setModel(model: FileListModel) {
        // The listener reads `fileURL` when clicked, so a null or empty URL makes the click do
        // nothing.
        setOnClickListener { v ->
            if (!TextUtils.isEmpty(model.fileURL)) {
                MainActivity.redirectOnClick(v, model.fileURL!!)
            }
        }
        try {
            mIconView.setImageDrawable(model.iconDrawable)
        } catch (e: IOException) {
            e.printStackTrace()
            // When the icon fails to load it is cleared, so nothing set by an earlier `setModel`
            // stays visible.
            mIconView.setImageDrawable(null)
        }

        //Title
        val name = SpannableStringBuilder(model.name)
            .append(".").append(model.ext)
        // Add color span
        name.setSpan(
            ForegroundColorSpan(SpacesApp.c(R.color.channel)), name.length - model.ext!!.length - 1, name.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The title is name, ".", ext. The span starts ext length plus one before the end, so the
        // dot is coloured too. For example, "photo" and "jpg" give "photo.jpg" of length 9, and
        // characters 5 to 9 (".jpg") get the channel colour. `ext` must be non-null here.
        mTitleView.setText(name)

        //Preview
        if (model.preview != null && model.preview?.URL != null) {
            mPreviewView.visibility = VISIBLE
            // The preview is shown only when both the preview and its URL are non-null. It is
            // sized from the model's width and height through `Toolkit.dp` before the picture load
            // starts.
            mPreviewView.setWidth(Toolkit.dp(model.preview!!.width))
            mPreviewView.setHeight(Toolkit.dp(model.preview!!.height))
            SpacesApp.loadPictureInView(model.preview!!.URL!!, mPreviewView)
        } else {
            mPreviewView.visibility = GONE
        }

        //Download
        if (model.downloadsCnt > 0) {
            // Each counter is shown only for a positive count, and zero hides it. For 12 downloads
            // the text is "12" and the content description is the `views_is` string formatted with
            // 12, for screen readers.
            mViewsView.setText(model.downloadsCnt.toString())
            mViewsView.visibility = VISIBLE
            mViewsView.contentDescription =
                SpacesApp.s(R.string.views_is, model.downloadsCnt)
        } else {
            mViewsView.visibility = GONE
        }

        //Comments
        if (model.commentsCnt > 0) {
            // Comments follow the same rule as downloads: shown with text and a `comments_is`
            // description when positive, hidden otherwise.
            mCommentsView.setText(model.commentsCnt.toString())
            mCommentsView.visibility = VISIBLE
            mCommentsView.contentDescription =
                SpacesApp.s(R.string.comments_is, model.commentsCnt)
        } else {
            mCommentsView.visibility = GONE
        }

        //Shares
        if (model.sharesCnt > 0) {
            // Shares follow the same rule, using the `share_is` string for the description.
            mSharesView.setText(model.sharesCnt.toString())
            mSharesView.visibility = VISIBLE
            mSharesView.contentDescription =
                SpacesApp.s(R.string.share_is, model.sharesCnt)
        } else {
            mSharesView.visibility = GONE
        }

        // Description and weight are set on every call and their visibility is left unchanged, so
        // empty values leave an empty but present view.
        mDescrView.setText(model.descr)
        mWeightView.setText(model.weight)

        // The adult marker's visibility is set on both branches, so a reused view never keeps the
        // previous file's marker.
        if (model.isAdult) {
            mAdultView.visibility = VISIBLE
        } else {
            mAdultView.visibility = GONE
        }
    }
}
