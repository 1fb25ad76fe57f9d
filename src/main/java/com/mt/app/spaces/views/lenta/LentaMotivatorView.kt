/*
 * Shows the motivator card, which has a styled newbie button that follows the model's URL and a
 * round delete button that turns the card off for the current user. A delete click records a
 * per-user flag in the app's shared preferences. It then passes the click to whatever listener
 * setDeleteOnClickListener last stored, so the caller decides how to remove the card.
 */
package com.mt.app.spaces.views.lenta

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.lenta.LentaMotivatorModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.base.ButtonView

class LentaMotivatorView(context: Context) : RelativeLayout(context) {

    private var mDeleteListener: OnClickListener? = null

    private val mNewbieButton: ButtonView
    private val mDeleteButton: ButtonView

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.lenta_motivator_view, this, true)

        mNewbieButton = findViewById(R.id.newbie)
        mNewbieButton.setTextColor(R.color.button_view)
        mNewbieButton.boldText()
        mNewbieButton.showArrow()

        mDeleteButton = findViewById(R.id.remove)
        mDeleteButton.makeThinner()
        mDeleteButton.setBackground(SpacDrawableUtils.getCircleBackground(R.color.lenta_remove_circle_background))
        mDeleteButton.setTextColor(R.color.white_to_black)
        mDeleteButton.setOnClickListener { v ->
            val editor = SpacesApp.getInstance().sharedPreferences.edit()
            // The key embeds the user id, so the flag is per account: user 42 gets
            // lenta_motivator_off_42. apply writes the change asynchronously.
            editor.putBoolean("lenta_motivator_off_" + SpacesApp.getInstance().user!!.userId, true).apply()

            mDeleteListener?.onClick(v)
        }

    }

    fun setDeleteOnClickListener(listener: OnClickListener?) {
        this.mDeleteListener = listener
    }

    fun setModel(model: LentaMotivatorModel) {
        // The newbie button is made visible and wired only for newbie models, and otherwise its
        // state is left unchanged.
        if (model.isNewbie()) {
            mNewbieButton.visibility = View.VISIBLE
            mNewbieButton.setOnClickListener {
                if (!TextUtils.isEmpty(model.getURL())) {
                    MainActivity.redirectOnClick(it, model.getURL()!!)
                }
            }
        }
    }
}
