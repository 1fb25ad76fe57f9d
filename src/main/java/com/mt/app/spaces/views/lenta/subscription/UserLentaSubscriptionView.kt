/*
 * Shows one user subscription row: init inflates the layout, the fields look up its child views,
 * and setModel binds a UserLentaSubscriptionModel. Two flags choose the mode, and isInBlockedList
 * is checked before isInRecordList. In the normal list, the author block opens LentaActivity and
 * the buttons layout offers delete with confirmation plus settings. In record-list mode the row
 * follows the model url, an inside button opens LentaSubscriptionSettingsFragment and a back arrow
 * appears. In blocked mode the inside button unblocks the author. Text lines are built from
 * optional strings and hidden when all their parts are empty.
 */
package com.mt.app.spaces.views.lenta.subscription

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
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
import com.mt.app.spaces.models.lenta.subscription.UserLentaSubscriptionModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView

class UserLentaSubscriptionView(context: Context) : RelativeLayout(context) {
    // The layout has to be inflated before the views below are looked up
    init {
        LayoutInflater.from(context).inflate(R.layout.lenta_subscription_user_view, this, true)
    }

    private val mAll: RelativeLayout =  findViewById(R.id.all)
    private val mAuthorLayout: RelativeLayout = findViewById(R.id.author_layout)
    private val mAvatarView: CorneredImageView =  findViewById(R.id.avatar)
    private val mIconView: ImageView = findViewById(R.id.user_icon)
    private val mAuthorView : TextView =  findViewById(R.id.user)
    private val mRealNameView : TextView = findViewById(R.id.real_name)
    private val mInfoView : TextView =  findViewById(R.id.info)
    private val mLastVisitView : TextView = findViewById(R.id.last_time)
    private val mDeleteView: ButtonView = findViewById<ButtonView>(R.id.delete_from_lenta).apply {
        setTextColor(R.color.button_view_gray)
    }
    private val mSettingsButton: ButtonView = findViewById<ButtonView>(R.id.settings).apply {
        setTextColor(R.color.button_view_gray)
    }
    private val mSettingsInsideButton: ButtonView = findViewById<ButtonView>(R.id.settings_inside).apply {
        setTextColor(R.color.button_view_gray)
    }
    private val mButtonsLayout: LinearLayout = findViewById(R.id.buttons_layout)
    private val mBackView: AppCompatImageView =  findViewById(R.id.back)


    fun setModel(model: UserLentaSubscriptionModel) {
        // The author block launches LentaActivity only when the row is in neither the record list
        // nor the blocked list. Otherwise the whole row redirects to the model's url, and a null
        // or empty url makes that click do nothing.
        if (!model.isInRecordList && !model.isInBlockedList)
            mAuthorLayout.setOnClickListener{
                val intent = Intent(context, LentaActivity::class.java)
                intent.putExtra("author_id", model.authorId)
                intent.putExtra("author_type", model.authorType)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        else
            mAll.setOnClickListener {
                if (!TextUtils.isEmpty(model.url)) {
                    MainActivity.redirectOnClick(it, model.url!!)
                }
            }

        // The model gives the avatar size, which Toolkit.dp converts before the picture loads.
        // With no avatar, no size is set and no image is requested.
        if (model.avatar != null) {
            mAvatarView.setWidth(Toolkit.dp(model.avatar!!.width))
            mAvatarView.setHeight(Toolkit.dp(model.avatar!!.height))

            SpacesApp.loadPictureInView(model.avatar!!.URL!!, mAvatarView)
        }

        // The online-status icon is loaded only when the model has a status object.
        if (model.onlineStatus != null)
            SpacesApp.loadPictureInView(model.onlineStatus!!.currentIcon, mIconView)

        mAuthorView.text = model.name

        // Name and surname are joined with a space, so a name alone keeps a trailing space. When
        // both are empty the line is hidden.
        if (TextUtils.isEmpty(model.realName) && TextUtils.isEmpty(model.realSurname))
            mRealNameView.visibility = GONE
        else {
            val sb = StringBuilder()

            if (!TextUtils.isEmpty(model.realName))
                sb.append(model.realName).append(" ")
            if (!TextUtils.isEmpty(model.realSurname))
                sb.append(model.realSurname)

            mRealNameView.text = sb.toString()
        }

        // Age and city share one line, and ", " is added only when both are present. Age "25" and
        // city "Paris" give "25, Paris", while age alone gives "25".
        if (TextUtils.isEmpty(model.age) && TextUtils.isEmpty(model.city)) {
            mInfoView.visibility = GONE
        } else {
            val sb = StringBuilder()

            if (!TextUtils.isEmpty(model.age)) {
                sb.append(model.age)
            }

            if (!TextUtils.isEmpty(model.city)) {
                if (!TextUtils.isEmpty(model.age))
                    sb.append(", ")
                sb.append(model.city)
            }

            mInfoView.text = sb.toString()
        }

        // An empty lastVisit is shown as the on_site_now string in the accept colour in place of a
        // visit time.
        if (!TextUtils.isEmpty(model.lastVisit)) {
            mLastVisitView.text = model.lastVisit
        } else {
            mLastVisitView.setText(R.string.on_site_now)
            mLastVisitView.setTextColor(SpacesApp.c(R.color.sync_status_color_accept))
        }

        // Blocked mode takes priority over record-list mode. Its inside button switches to the
        // remove icon and unblocks the author by type and id.
        if (model.isInBlockedList) {
            mSettingsInsideButton.visibility = VISIBLE
            mSettingsInsideButton.setIcon(R.drawable.ic_remove)
            mSettingsInsideButton.setOnClickListener {
                BlockedAuthorsController.delete(model.authorType, model.authorId)
            }
        } else if (model.isInRecordList) {
            // Record-list mode reuses the same inside button to open the settings fragment for
            // this model.
            mSettingsInsideButton.visibility = VISIBLE
            mSettingsInsideButton.setOnClickListener{
                LentaSubscriptionSettingsFragment.setupAndShow(model)

            }
        } else {
            // Normal mode shows the buttons layout. Delete asks for confirmation with
            // sureDeleteMessage, and the remaining arguments give setOnClickListenerWithChoice the
            // mAll container and full-width params ruled below author_layout.
            mButtonsLayout.visibility = VISIBLE
            mDeleteView.setTextColor(R.color.button_view_gray)
            mDeleteView.setOnClickListenerWithChoice(model.sureDeleteMessage,
                { view ->
                    LentaSubscribesController.delete(model)
                    Toolkit.deleteViewFromParent(view)
                },
                null,
                mAll,
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    addRule(BELOW, R.id.author_layout)
                })
            mSettingsButton.setTextColor(R.color.button_view_gray)
            mSettingsButton.setOnClickListener{
                LentaSubscriptionSettingsFragment.setupAndShow(model)
            }
        }

        // The back arrow appears only in record-list mode and forwards its click to the model's
        // backListener.
        if (model.isInRecordList) {
            mBackView.visibility = VISIBLE
            mBackView.setOnClickListener { view1 ->
                model.backListener!!.onClick(view1)
            }
        } else {
            mBackView.visibility = GONE
        }

    }

}
