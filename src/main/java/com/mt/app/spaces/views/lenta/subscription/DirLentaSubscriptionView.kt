/*
 * Builds one list row for a directory subscription, with no avatar: the constructor inflates
 * lenta_subscription_dir_view, caches its children and grays both delete buttons, then setModel
 * binds a DirLentaSubscriptionModel. Outside the record list, tapping the author area opens
 * LentaActivity for that author, and the outer delete button is shown. Inside it, tapping the
 * whole row follows the model's URL, and the inner delete button and a back arrow are shown.
 */
package com.mt.app.spaces.views.lenta.subscription

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.LentaSubscribesController
import com.mt.app.spaces.models.lenta.subscription.DirLentaSubscriptionModel
import com.mt.app.spaces.views.base.ButtonView

/**
 * Class for directory message
 */
class DirLentaSubscriptionView : RelativeLayout {

    // Layout must be inflated before the views below are looked up
    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.lenta_subscription_dir_view, this, true)
    }

    /**
     * These lookups are assigned to non-null types, so a missing id throws while the view is being
     * constructed.
     */
    private val mAll: RelativeLayout = findViewById(R.id.all)
    private val mAuthorLayout: RelativeLayout = findViewById(R.id.author_layout)
    private val mAuthorView: TextView = findViewById(R.id.title)
    private val mCountView: TextView = findViewById(R.id.count)
    private val mDeleteView: ButtonView = findViewById(R.id.delete_from_lenta)
    private val mDeleteViewInside: ButtonView = findViewById(R.id.delete_from_lenta_inside)
    private val mBackView: AppCompatImageView = findViewById(R.id.back)

    /**
     * @param context of view
     */
    constructor(context: Context) : super(context) {
        mDeleteView.setTextColor(R.color.button_view_gray)
        mDeleteViewInside.setTextColor(R.color.button_view_gray)
    }

    /**
     * Set data from [model] to view
     *
     * Important! [model] must be of [DirLentaSubscriptionModel]
     */
    fun setModel(model: DirLentaSubscriptionModel) {
        // The launch intent carries author_id and author_type with FLAG_ACTIVITY_NEW_TASK; the
        // record-list handler skips a null or empty URL.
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


        // Only one delete button is left visible: the .also block hides the other before the
        // chosen one is shown.
        var button = if (model.isInRecordList) {
            mDeleteViewInside.visibility = View.VISIBLE.also { mDeleteView.visibility = View.GONE }
            mDeleteViewInside
        } else {
            mDeleteView.visibility = View.VISIBLE.also { mDeleteViewInside.visibility = View.GONE }
            mDeleteView
        }

        // Both buttons share this handler, which deletes through LentaSubscribesController and
        // then passes the callback's argument to Toolkit.deleteViewFromParent.
        button.setOnClickListenerWithChoice(model.getSureDeleteMessage(), {
            LentaSubscribesController.delete(model)
            Toolkit.deleteViewFromParent(it)
        })

        mAuthorView.text = model.name
        // The count text comes straight from getCountCoNaN.
        mCountView.text = model.getCountCoNaN()

        if (model.isInRecordList) {
            // backListener is asserted non-null, so record-list models must provide it.
            mBackView.setOnClickListener { model.backListener!!.onClick(it) }
            mBackView.visibility = View.VISIBLE
        } else
            mBackView.visibility = View.GONE
    }
}
