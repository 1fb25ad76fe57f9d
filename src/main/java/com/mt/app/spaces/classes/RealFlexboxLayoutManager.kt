/*
 * Flexbox layout manager whose generateLayoutParams always returns flexbox LayoutParams.
 */
package com.mt.app.spaces.classes

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager

class RealFlexboxLayoutManager(context: Context) : FlexboxLayoutManager(context) {

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): RecyclerView.LayoutParams {
        // The three branches look identical, but the smart cast makes each one call a different
        // LayoutParams constructor overload, so margins or RecyclerView fields are copied where
        // present.
        return when (lp) {
            is RecyclerView.LayoutParams -> LayoutParams(lp)
            is ViewGroup.MarginLayoutParams -> LayoutParams(lp)
            else -> LayoutParams(lp)
        }
    }
}
