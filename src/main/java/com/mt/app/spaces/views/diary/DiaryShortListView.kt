/*
 * Binds a DiaryShortListModel to the inflated diary_short_list_view layout. It sets the author
 * widget, the time, title and body text prepared by Toolkit.prepareTextForView, an optional
 * picture preview, the channel name and the comment count, and makes a click open the model's url.
 * The comment icon is built once in init. setModel resets every part on each call and shows or
 * hides the optional ones, so a reused view carries nothing from a previous model.
 */
package com.mt.app.spaces.views.diary

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.diary.DiaryShortListModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.UpdateDrawableTextView

class DiaryShortListView(context: Context) : LinearLayout(context) {

    private val mAuthorWidget: LinearLayout
    private val mTimeView: TextView
    private val mPreviewView: CorneredImageView
    private val mTitleView: UpdateDrawableTextView
    private val mBodyView: UpdateDrawableTextView
    private val mCommentsView: TextView
    private val mChannelView: TextView

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.diary_short_list_view, this, true)
        mAuthorWidget = findViewById(R.id.author_widget)
        mTimeView = findViewById(R.id.time)
        mPreviewView = findViewById(R.id.preview_image)
        mTitleView = findViewById(R.id.title)
        mBodyView = findViewById(R.id.body)
        mCommentsView = findViewById(R.id.comments)
        val drawable = SpacesApp.d(R.drawable.ic_comments)
        // mutate gives this view its own drawable state, separate from other uses of the same
        // resource. setCompoundDrawables then draws the icon at these 16dp bounds instead of its
        // intrinsic size.
        drawable.mutate().setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
        mCommentsView.setCompoundDrawables(drawable, null, null, null)
        mChannelView = findViewById(R.id.channel)
    }

    fun setModel(model: DiaryShortListModel) {
        // Writes the community name into the author model before displaying it. Any other author
        // type leaves the author widget empty.
        mAuthorWidget.removeAllViews()
        if (model.author is AuthorUserModel) {
            (model.author as AuthorUserModel).setCommName(model.commName)
            mAuthorWidget.addView(model.author!!.display(context))
        }
        mTimeView.text = model.time
        if (!TextUtils.isEmpty(model.header)) {
            mTitleView.text = Toolkit.prepareTextForView(model.header, mTitleView)
            mTitleView.visibility = View.VISIBLE
        } else
            mTitleView.visibility = View.GONE
        if (!TextUtils.isEmpty(model.subject)) {
            mBodyView.text = Toolkit.prepareTextForView(model.subject, mBodyView)
            mBodyView.visibility = View.VISIBLE
        } else
            mBodyView.visibility = View.GONE
        // Only the first main attachment is checked, and only a picture gets a preview;
        // mainAttaches must not be null.
        if (model.mainAttaches!!.size > 0 && model.mainAttaches!![0] is AttachModel.PictureAttachModel) {
            val attach = model.mainAttaches!![0] as AttachModel.PictureAttachModel
            // The preview's width and height are the attachment's values converted by Toolkit.dp
            // and divided by 1.5, and they are set before the picture starts loading.
            mPreviewView.width = (Toolkit.dp(attach.width) / 1.5).toInt()
            mPreviewView.height = (Toolkit.dp(attach.height) / 1.5).toInt()
            SpacesApp.loadPictureInView(attach.tileLink, mPreviewView)
            mPreviewView.visibility = View.VISIBLE
        } else
            mPreviewView.visibility = View.GONE
        if (!TextUtils.isEmpty(model.channelName)) {
            // The channel name is processed first and then formatted into the channel_is string.
            mChannelView.text = SpacesApp.s(R.string.channel_is, Toolkit.processText(model.channelName))
            mChannelView.visibility = View.VISIBLE
        } else
            mChannelView.visibility = View.GONE
        // With no comments the text is cleared.
        if (model.comments > 0)
            mCommentsView.text = model.comments.toString()
        else
            mCommentsView.text = ""
        // The listener is replaced on each call. model.url is checked only when the view is
        // clicked, so a null url throws then rather than during binding.
        setOnClickListener { v -> MainActivity.redirectOnClick(v, model.url!!) }
    }

}
