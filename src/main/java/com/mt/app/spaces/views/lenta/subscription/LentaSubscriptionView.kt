package com.mt.app.spaces.views.lenta.subscription

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.models.lenta.subscription.LentaSubscriptionModel

/**
 * Class for view with subviews
 *
 * @param mContext of view
 */
class LentaSubscriptionView(private val mContext: Context) : LinearLayout(mContext) {

    // Layout must be inflated before the container below is looked up
    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.lenta_view, this, true)
    }

    private val mObjectContainer: RelativeLayout = findViewById(R.id.object_container)

    /**
     * Set data from [model] to view
     *
     * @param model model from where to take data
     */
    fun setModel(model: LentaSubscriptionModel) {
        // The old child is cleared first, so a reused view never holds two subviews. If display
        // returns null, the container stays empty.
        mObjectContainer.removeAllViews()
        model.display(mContext)?.also { mObjectContainer.addView(it) }
    }
}
