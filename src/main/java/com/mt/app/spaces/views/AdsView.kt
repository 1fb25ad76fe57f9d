/*
 * Shows one ad taken from an AdsHub, with a round remove button that opens the ads-off screen.
 * setModel clears the container before adding the hub's view for the model's index, so at most one
 * ad is shown at a time.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.classes.AdsHub
import com.mt.app.spaces.fragments.AdsOffFragment
import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.base.ButtonView

class AdsView : FrameLayout {
    private val mAdsContainer: LinearLayout
    private val mDeleteButton: ButtonView

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.ads_view, this, true)
        mAdsContainer = findViewById(R.id.ads_container)
        mDeleteButton = findViewById<ButtonView>(R.id.remove)
        mDeleteButton.makeThinner()
        mDeleteButton.background = SpacDrawableUtils.getCircleBackground(R.color.lenta_remove_circle_background)
        mDeleteButton.setTextColor(R.color.white_to_black)
        // The button leaves the shown ad in place and only opens AdsOffFragment.
        mDeleteButton.setOnClickListener {
            AdsOffFragment.setupAndShow()
        }
    }

    /**
     * If hub is null, or it has no view for model.index, the container is left empty.
     */
    fun setModel(model: AdsModel, hub: AdsHub?) {
        mAdsContainer.removeAllViews()
        hub?.getForShow(model.index)?.let { view ->
            mAdsContainer.addView(view)
        }
    }
}
