/*
 * List row for an app entry: logo, title, description and a count with a small user icon. A tap
 * either opens the app in place through AppEnterFragment or follows the item's URL, depending on
 * the hosting activity and login state.
 */
package com.mt.app.spaces.views.app

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.fragments.AppEnterFragment
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.app.AppListItemModel
import com.mt.app.spaces.views.CorneredImageView

class AppListItemView(context: Context) : LinearLayout(context) {
    private val mLogoView: CorneredImageView
    private val mTitleView: TextView
    private val mDescrView: TextView
    private val mAllCntView: TextView

    fun setModel(model: AppListItemModel) {
        // The logo address is the shared icon base URL from InfoModel with the model's logo path
        // appended.
        SpacesApp.loadPictureInView(
            InfoModel.getInstance().mIconUrl + model.logo!!, mLogoView
        )
        mTitleView.text = model.name
        mDescrView.text = model.descr
        mAllCntView.text = model.allCnt
        setOnClickListener {
            val ctx = context
            // The in-place enter screen is used only inside MainPageActivity with a logged-in
            // account; every other case redirects to the URL.
            if (ctx is MainPageActivity) {
                if (AppAccountManager.getInstance().isAuth) {
                    AppEnterFragment.setupAndShow(ctx as AppActivity, model.outerId, true)
                } else {
                    MainActivity.redirectOnClick(it, model.url!!)
                }
            } else {
                MainActivity.redirectOnClick(it, model.url!!)
            }
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.app_list_item_view, this, true)
        mLogoView = findViewById(R.id.logo)
        mTitleView = findViewById(R.id.title)
        mDescrView = findViewById(R.id.descr)
        mAllCntView = findViewById(R.id.allCnt)
        val d = SpacesApp.d(R.drawable.ic_user)
        // setCompoundDrawables draws the icon with the bounds given here, so it shows at 16x16 dp;
        // mutate keeps this instance's state from being shared.
        d.mutate().setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
        mAllCntView.setCompoundDrawables(d, null, null, null)
    }
}
