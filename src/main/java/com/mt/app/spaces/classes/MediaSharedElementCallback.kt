package com.mt.app.spaces.classes

import android.view.View
import androidx.core.app.SharedElementCallback
import androidx.core.view.ViewCompat

/**
 * Exit callback for the return from a media viewer: the shared elements become the views given
 * last, the ones that show the item the viewer ended on. Until views are given, the framework's
 * own mapping is kept.
 */
class MediaSharedElementCallback : SharedElementCallback() {
    private val mSharedElementViews = ArrayList<View>()

    fun setSharedElementViews(vararg views: View) {
        mSharedElementViews.clear()
        mSharedElementViews.addAll(views)
    }

    override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>) {
        if (mSharedElementViews.isEmpty()) return
        names.clear()
        sharedElements.clear()
        for (view in mSharedElementViews) {
            // A view without a transition name cannot take part in the transition.
            val name = ViewCompat.getTransitionName(view) ?: continue
            names.add(name)
            sharedElements[name] = view
        }
    }
}
