/*
 * A vertical container that shows the view a LentaObjectModel displays. Each setModel call
 * replaces any earlier view, and the container stays empty when display returns null.
 */
package com.mt.app.spaces.views.lenta

import android.content.Context
import android.widget.LinearLayout
import com.mt.app.spaces.models.lenta.LentaObjectModel

class LentaObjectView(private val mContext: Context) : LinearLayout(mContext) {


    init {
        orientation = VERTICAL
    }

    fun setModel(model: LentaObjectModel) {
        removeAllViews()
        val view = model.display(mContext)
        if (view != null) {
            this.addView(
                view,
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
                )
            )
        }
    }

}
