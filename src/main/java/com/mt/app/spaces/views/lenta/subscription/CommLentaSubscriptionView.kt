/*
 * Builds one list row for a community subscription: the constructor inflates
 * lenta_subscription_comm_view, caches its children and grays the buttons, then setModel binds a
 * CommLentaSubscriptionModel. Two flags, isInRecordList and isInBlockedList, choose the mode. In
 * either list, tapping the whole row follows the model's URL; otherwise tapping the author area
 * opens LentaActivity for that author. For groups that are not private, the blocked list gets an
 * inner remove button, the record list gets an inner settings button, and the plain list gets a
 * button row with delete and settings; the back arrow appears only in the record list.
 */
package com.mt.app.spaces.views.lenta.subscription

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.lenta_subscribes.fragments.LentaSubscriptionSettingsFragment
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.BlockedAuthorsController
import com.mt.app.spaces.controllers.LentaSubscribesController
import com.mt.app.spaces.models.lenta.subscription.CommLentaSubscriptionModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView

/**
 * Class for group message
 */
class CommLentaSubscriptionView : RelativeLayout {

    // Layout must be inflated before the views below are looked up
    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.lenta_subscription_comm_view, this, true)
    }

    /**
     * Every lookup is assigned to a non-null type, so a layout missing one of these ids makes
     * construction fail.
     */
    private val mAll: RelativeLayout = findViewById(R.id.all)
    private val mAuthorLayout: RelativeLayout = findViewById(R.id.comm_layout)
    private val mAvatarView: CorneredImageView = findViewById(R.id.logo)
    private val mAuthorView: TextView = findViewById(R.id.title)
    private val mCountView: TextView = findViewById(R.id.count)
    private val mSettingsView: ButtonView = findViewById(R.id.settings)
    private val mSettingsViewInside: ButtonView = findViewById(R.id.settings_inside)
    private val mDeleteView: ButtonView = findViewById(R.id.delete_from_lenta)
    private val mButtonsLayout: LinearLayout = findViewById(R.id.buttons_layout)
    private val mBackView: AppCompatImageView = findViewById(R.id.back)

    /**
     * @param context of view
     */
    constructor(context: Context) : super(context) {
        mSettingsView.setTextColor(R.color.button_view_gray)
        mSettingsViewInside.setTextColor(R.color.button_view_gray)
        mDeleteView.setTextColor(R.color.button_view_gray)
    }

    /**
     * Set data from [model] to view
     *
     * Important! [model] must be of [CommLentaSubscriptionModel]
     *
     * @param model model from where to take data
     */
    fun setModel(model: CommLentaSubscriptionModel) {

        // Being in either list is enough for the row-wide URL handler, which does nothing when the
        // URL is null or empty.
        if (model.isInRecordList || model.isInBlockedList) {
            mAll.setOnClickListener { if (model.getUrl().isNullOrEmpty().not()) MainActivity.redirectOnClick(it, model.getUrl()!!) }
        } else
            mAuthorLayout.setOnClickListener {
                // FLAG_ACTIVITY_NEW_TASK is needed because the view's context may not be an
                // Activity.
                context.startActivity(Intent(context, LentaActivity::class.java).also {
                    it.putExtra("author_id", model.authorId)
                    it.putExtra("author_type", model.authorType)
                    it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            }

        // The avatar is sized from the logo's width and height converted through Toolkit.dp before
        // the picture loads; a logo with a null URL throws.
        model.getLogo()?.also {
            mAvatarView.setWidth(Toolkit.dp(it.width))
            mAvatarView.setHeight(Toolkit.dp(it.height))
            SpacesApp.loadPictureInView(it.URL!!, mAvatarView)
        }

        mAuthorView.text = model.name
        // The count line shows whatever string getUsersCnt returns, unchanged.
        mCountView.text = model.getUsersCnt()


        // For private groups this method changes neither the buttons' visibility nor their
        // listeners.
        if (!model.isPrivateGroup) {
            // The blocked check comes first, so a model flagged for both lists gets the remove
            // button rather than settings.
            if (model.isInBlockedList) {
                mSettingsViewInside.visibility = View.VISIBLE
                mSettingsViewInside.setIcon(R.drawable.ic_remove)
                // Removal goes through BlockedAuthorsController by author type and id only; this
                // view itself is neither removed nor rebound here.
                mSettingsViewInside.setOnClickListener {
                    BlockedAuthorsController.delete(model.authorType, model.authorId)
                }
            } else if (model.isInRecordList) {
                // The inner settings button opens the same settings fragment as the outer one in
                // the plain-list branch.
                mSettingsViewInside.visibility = View.VISIBLE
                mSettingsViewInside.setOnClickListener {
                    LentaSubscriptionSettingsFragment.setupAndShow(model)
                }
            } else {
                // Only the plain-list branch shows the buttons layout holding delete and settings.
                mButtonsLayout.visibility = View.VISIBLE

                mDeleteView.setTextColor(R.color.button_view_gray)
                // Besides the message and the delete callback, this call also passes null, the
                // root mAll, and full-width, wrap-height RelativeLayout params placed below the
                // comm_layout view.
                mDeleteView.setOnClickListenerWithChoice(model.getSureDeleteMessage(), {
                    LentaSubscribesController.delete(model)
                    Toolkit.deleteViewFromParent(it)
                }, null, mAll, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.addRule(RelativeLayout.BELOW, R.id.comm_layout)
                })

                mSettingsView.setTextColor(R.color.button_view_gray)
                mSettingsView.setOnClickListener {
                    LentaSubscriptionSettingsFragment.setupAndShow(model)
                }
            }
        }

        if (model.isInRecordList) {
            // Record-list models must carry a backListener, or the non-null assertion throws when
            // the arrow is tapped.
            mBackView.setOnClickListener { model.backListener!!.onClick(it) }
            mBackView.visibility = View.VISIBLE
        } else
            mBackView.visibility = View.GONE
    }
}
