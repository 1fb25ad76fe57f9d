/*
 * Shows one shared-zone subscription row: init inflates the layout, the fields then look up its
 * child views, and setModel fills them from a SharedZoneLentaSubscriptionModel. The model's
 * isInRecordList flag picks one of two modes. Outside the record list, the author block opens
 * LentaActivity and the outer delete button is shown. In the record list, the whole row follows
 * the model's url, and the inner delete button and a back arrow appear instead.
 */
package com.mt.app.spaces.views.lenta.subscription

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.LentaSubscribesController
import com.mt.app.spaces.models.lenta.subscription.SharedZoneLentaSubscriptionModel
import com.mt.app.spaces.views.base.ButtonView

class SharedZoneLentaSubscriptionView(context: Context) : RelativeLayout(context) {
    // The layout has to be inflated before the views below are looked up
    init {
        LayoutInflater.from(context).inflate(R.layout.lenta_subscription_sz_view, this, true)
    }

    private val mAll: RelativeLayout =  findViewById(R.id.all)
    private val mAuthorLayout: RelativeLayout =  findViewById(R.id.author_layout)
    private val mAuthorView : TextView =  findViewById(R.id.title)
    private val mCountView : TextView =  findViewById(R.id.count)
    private val mDeleteView: ButtonView =  findViewById<ButtonView>(R.id.delete_from_lenta).apply {
        setTextColor(R.color.button_view_gray)
    }
    private val mDeleteViewInside : ButtonView =  findViewById<ButtonView>(R.id.delete_from_lenta_inside).apply {
        setTextColor(R.color.button_view_gray)
    }
    private val mBackView: AppCompatImageView =  findViewById(R.id.back)


    fun setModel(model: SharedZoneLentaSubscriptionModel) {
        // Each mode wires one click target. Outside the record list the author block starts
        // LentaActivity with the author id and type as extras, and FLAG_ACTIVITY_NEW_TASK lets the
        // start work even when context is not an Activity.
        if (!model.isInRecordList)
            mAuthorLayout.setOnClickListener{
                val intent = Intent(context, LentaActivity::class.java)
                intent.putExtra("author_id", model.authorId)
                intent.putExtra("author_type", model.authorType)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        else
            mAll.setOnClickListener {
                // A null or empty url makes the click do nothing, which also keeps the !! below
                // from failing.
                if (!TextUtils.isEmpty(model.url)) {
                    MainActivity.redirectOnClick(it, model.url!!)
                }
            }


        // The if expression returns whichever delete button it made visible, so the
        // confirm-then-delete listener is attached only to that one.
        if (model.isInRecordList) {
            mDeleteViewInside.visibility = VISIBLE
            mDeleteView.visibility = GONE
            mDeleteViewInside
        } else {
            mDeleteView.visibility = VISIBLE
            mDeleteViewInside.visibility = GONE
            mDeleteView
        }.setOnClickListenerWithChoice(model.sureDeleteMessage, { view ->
            LentaSubscribesController.delete(model)
            // After the controller delete, the view passed to the callback is detached through
            // Toolkit, so the list is not reloaded.
            Toolkit.deleteViewFromParent(view)
        })

        mAuthorView.text = model.name

        mCountView.text = model.countCoNaN

        // The back arrow exists only in record-list mode and forwards its click to the listener
        // the model carries.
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
