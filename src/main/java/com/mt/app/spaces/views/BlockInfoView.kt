/*
 * Shows why a record was blocked: who blocked it, an optional comment and reason, and an optional
 * unblock link. The layout is inflated once in the constructor and its child views are cached.
 * setModel then fills in or hides each of them from a BlockInfoModel.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.BlockInfoModel

class BlockInfoView : LinearLayout {
    private val mModerBlock: LinearLayout
    private val mModerView: TextView
    private val mCommentView: TextView
    private val mReasonView: TextView
    private val mUnblockView: TextView

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.block_info_view, this, true)
        mModerBlock = findViewById(R.id.moder_info_block)
        mModerView = findViewById(R.id.moder)
        mCommentView = findViewById(R.id.comment)
        mReasonView = findViewById(R.id.reason)
        mUnblockView = findViewById(R.id.unblock)
    }

    fun setModel(model: BlockInfoModel) {
        // When there is a moderator, that moderator's own display view replaces the block's
        // contents, with a coloured prefix before the author. Otherwise a fixed text goes into
        // mModerView.
        if (model.moder != null) {
            mModerBlock.removeAllViews()
            val builder = SpannableStringBuilder(" ").append(SpacesApp.s(R.string.record_blocked)).append(" ")
                    .append(SpacesApp.s(R.string.by_admin))
            // The colour span covers the whole prefix, including the leading and middle spaces.
            builder.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.warn_text)), 0, builder.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            model.moder!!.authorPrefix = builder
            mModerBlock.addView(model.moder!!.display(context))
        } else {
            mModerView.text = SpacesApp.s(R.string.by_administration)
        }
        // isEmpty is true for null as well as for an empty string, so a missing field hides its
        // row.
        if (!TextUtils.isEmpty(model.comment)) {
            mCommentView.text = SpacesApp.s(R.string.comment) + ": " + model.comment
        } else {
            mCommentView.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(model.reason)) {
            mReasonView.text = SpacesApp.s(R.string.reason) + ": " + model.reason
        } else {
            mReasonView.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(model.unblockUrl)) {
            // The non-null assertion holds because this branch is taken only when unblockUrl is
            // not empty.
            mUnblockView.setOnClickListener { v -> MainActivity.redirectOnClick(null, model.unblockUrl!!) }
        } else {
            mUnblockView.visibility = View.GONE
        }
    }
}
