/*
 * Builds one list row for a blogs-channel subscription: the constructor inflates
 * lenta_subscription_channel_view, caches its child views and turns both delete buttons gray, then
 * setModel binds a BlogsChannelLentaSubscriptionModel to them. The model's isInRecordList flag
 * chooses between two modes. Outside the record list, tapping the author area opens LentaActivity
 * for that author and the outer delete button is shown. Inside it, tapping the whole row follows
 * the model's URL, and the inner delete button and a back arrow are shown instead.
 */
package com.mt.app.spaces.views.lenta.subscription

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.LentaSubscribesController
import com.mt.app.spaces.models.lenta.subscription.BlogsChannelLentaSubscriptionModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView

/**
 * Class for channel of user's blogs message
 */
class BlogsChannelLentaSubscriptionView : RelativeLayout {

    // Layout must be inflated before the views below are looked up
    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.lenta_subscription_channel_view, this, true)
    }

    /**
     * Each lookup is assigned to a non-null type, so a layout missing any of these ids makes
     * construction throw.
     */
    private val mAll: RelativeLayout = findViewById(R.id.all)
    private val mAuthorLayout: RelativeLayout = findViewById(R.id.comm_layout)
    private val mAvatarView: CorneredImageView = findViewById(R.id.logo)
    private val mAuthorView: TextView = findViewById(R.id.title)
    private val mDeleteView: ButtonView = findViewById(R.id.delete_from_lenta)
    private val mDeleteViewInside: ButtonView = findViewById(R.id.delete_from_lenta_inside)
    private val mBackView: AppCompatImageView = findViewById(R.id.back)

    /**
     * @param context of view
     */
    constructor(context: Context) : super(context) {
        // setModel only switches visibility and never recolors, so this gray applies to whichever
        // delete button ends up shown.
        mDeleteView.setTextColor(R.color.button_view_gray)
        mDeleteViewInside.setTextColor(R.color.button_view_gray)
    }

    /**
     * Set data from [model] to view
     *
     * Important! [model] must be of [BlogsChannelLentaSubscriptionModel]
     */
    fun setModel(model: BlogsChannelLentaSubscriptionModel) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity; in
        // record-list mode the row-wide handler ignores a null or empty URL.
        if (!model.isInRecordList)
            mAuthorLayout.setOnClickListener {
                context.startActivity(Intent(context, LentaActivity::class.java).also {
                    it.putExtra("author_id", model.authorId)
                    it.putExtra("author_type", model.authorType)
                    it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            }

        else
            mAll.setOnClickListener { if (model.getUrl().isNullOrEmpty().not()) MainActivity.redirectOnClick(it, model.getUrl()!!) }

        // The avatar is loaded only when a logo exists, and its URL is asserted non-null, so a
        // logo without a URL throws here.
        model.getLogo()?.also { SpacesApp.loadPictureInView(it.URL!!, mAvatarView) }

        // The title reads as label, space, name; for example, with a 7-character label and the
        // name "abc", the channel color covers 0..7 and the link color covers 7..11, so the space
        // is link-colored too.
        val firstSection = SpacesApp.s(R.string.channel)
        StringBuilder().also {
            it.append(firstSection)
                    .append(" ")
                    .append(model.name)
        }.run {
            SpannableString(this).also {
                it.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.channel)), 0, firstSection.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                it.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.link)), firstSection.length, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }.also {
            mAuthorView.text = it
        }


        // Exactly one delete button stays visible; the .also block hides the other one before the
        // chosen one is set to VISIBLE.
        var button = if (model.isInRecordList) {
            mDeleteViewInside.visibility = View.VISIBLE.also { mDeleteView.visibility = View.GONE }
            mDeleteViewInside
        } else {
            mDeleteView.visibility = View.VISIBLE.also { mDeleteViewInside.visibility = View.GONE }
            mDeleteView
        }

        // The handler is given the model's confirmation message and a callback that deletes the
        // subscription through LentaSubscribesController and then passes its argument to
        // Toolkit.deleteViewFromParent.
        button.setOnClickListenerWithChoice(model.getSureDeleteMessage(), {
            LentaSubscribesController.delete(model)
            Toolkit.deleteViewFromParent(it)
        })

        if (model.isInRecordList) {
            // backListener must be set on record-list models, or this click throws on the non-null
            // assertion.
            mBackView.setOnClickListener { model.backListener!!.onClick(it) }
            mBackView.visibility = View.VISIBLE
        } else
            mBackView.visibility = View.GONE
    }
}
