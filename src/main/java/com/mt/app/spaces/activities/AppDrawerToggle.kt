package com.mt.app.spaces.activities

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.legacy.app.ActionBarDrawerToggle
import com.mt.app.spaces.R
import com.mt.app.spaces.models.SideBarModel

/**
 * The drawer toggle of AppActivity. An open drawer shows the drawer title and no subtitle; closing
 * it brings back the screen's own title and subtitle.
 */
internal class AppDrawerToggle(private val activity: AppActivity, drawer: DrawerLayout?) :
    ActionBarDrawerToggle(activity, drawer, R.drawable.ic_top_menu, R.string.open, R.string.close) {

    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        activity.supportActionBar?.title = activity.mDrawerTitle
        activity.supportActionBar?.subtitle = null
        activity.invalidateOptionsMenu()
        // A menu whose last request failed is asked for again
        if (!SideBarModel.isLoaded) activity.updateSidebar()
    }

    /**
     * The menu-closed listener is one-shot: it is dropped once called.
     */
    override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)
        activity.supportActionBar?.title = activity.mTitle
        activity.supportActionBar?.subtitle = activity.mSubtitle
        activity.invalidateOptionsMenu()
        activity.mOnMenuClosedListener?.onMenuClosed()
        activity.mOnMenuClosedListener = null
    }
}
