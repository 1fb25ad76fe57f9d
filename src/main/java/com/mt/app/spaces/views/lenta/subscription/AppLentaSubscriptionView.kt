/*
 * Binds an AppLentaSubscriptionModel to a subscription card whose behavior splits on
 * isInRecordList. When it is false, tapping the author area opens LentaActivity for the model's
 * author, the outer settings button is shown and the back arrow is hidden. When it is true,
 * tapping the whole card redirects to the model's url, the inner settings button replaces the
 * outer one, and the back arrow calls the model's backListener. Either settings button opens the
 * subscription settings fragment for the model. The title, description, count text and logo are
 * filled the same way in both modes.
 */
package com.mt.app.spaces.views.lenta.subscription

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.lenta_subscribes.fragments.LentaSubscriptionSettingsFragment
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.lenta.subscription.AppLentaSubscriptionModel
import com.mt.app.spaces.models.lenta.subscription.LentaSubscriptionModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView
import android.widget.TextView

class AppLentaSubscriptionView(context: Context) : RelativeLayout(context) {
    private val mAuthorLayout: RelativeLayout
    private val mAll: RelativeLayout
    private val mLogoView: CorneredImageView
    private val mAuthorView: TextView
    private val mDescrView: TextView
    private val mCountView: TextView
    private val mBackView: AppCompatImageView
    private val mSettingsView: ButtonView
    private val mSettingsViewInside: ButtonView

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.lenta_subscription_app_view, this, true)

        mAll = findViewById(R.id.all)
        mAuthorLayout = findViewById(R.id.app_layout)
        mLogoView = findViewById(R.id.logo)
        mAuthorView = findViewById(R.id.title)
        mDescrView = findViewById(R.id.descr)
        mCountView = findViewById(R.id.count)
        mBackView = findViewById(R.id.back)
        mSettingsView = findViewById(R.id.settings)
        // Both settings buttons get the same gray color, and only one of them is visible after
        // setModel.
        mSettingsView.setTextColor(R.color.button_view_gray)
        mSettingsViewInside = findViewById(R.id.settings_inside)
        mSettingsViewInside.setTextColor(R.color.button_view_gray)
    }

    fun setModel(model: AppLentaSubscriptionModel) {
        if (!model.isInRecordList) {
            mAuthorLayout.setOnClickListener {
                val intent = Intent(context, LentaActivity::class.java)
                intent.putExtra("author_id", model.authorId)
                intent.putExtra("author_type", model.authorType)
                // This flag lets startActivity work when the view's context is not an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        } else {
            mAll.setOnClickListener {
                if (!TextUtils.isEmpty(model.url)) {
                    // An empty or null url makes the tap do nothing.
                    MainActivity.redirectOnClick(it, model.url!!)
                }
            }
        }

        if (!TextUtils.isEmpty(model.logoURL)) {
            // logoURL is appended directly to InfoModel's iconUrl prefix, with no separator added.
            SpacesApp.loadPictureInView(InfoModel.getInstance().iconUrl + model.logoURL, mLogoView)
        }

        if (model.isInRecordList) {
            mSettingsViewInside.visibility = View.VISIBLE
            mSettingsView.visibility = View.GONE
            mSettingsViewInside.setOnClickListener {
                // The cast runs at click time, so the model must also be a LentaSubscriptionModel
                // for the settings to open.
                LentaSubscriptionSettingsFragment.setupAndShow(model as LentaSubscriptionModel)
            }
        } else {
            mSettingsView.visibility = View.VISIBLE
            mSettingsViewInside.visibility = View.GONE
            mSettingsView.setOnClickListener {
                LentaSubscriptionSettingsFragment.setupAndShow(model as LentaSubscriptionModel)
            }
        }
        mAuthorView.text = model.name
        mDescrView.text = model.getDescr()
        mCountView.text = model.getAllCnt()
        if (model.isInRecordList) {
            // backListener is read when the arrow is tapped, so it must be non-null by then
            // whenever isInRecordList is true.
            mBackView.setOnClickListener { model.backListener!!.onClick(it) }
            mBackView.visibility = View.VISIBLE
        } else {
            mBackView.visibility = View.GONE
        }
    }
}
