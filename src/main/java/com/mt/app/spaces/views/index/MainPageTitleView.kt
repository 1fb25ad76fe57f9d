/*
 * Draws a main-page section header with a title and an optional link button. init inflates the
 * layout and styles both views once with the header colour pair; setup then sets the title and
 * decides whether the link shows and where it leads.
 */
package com.mt.app.spaces.views.index

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.base.ButtonView

class MainPageTitleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    private val mTitleView: TextView
    private val mAllLinkView: ButtonView
    private val mAll: RelativeLayout

    init {
        LayoutInflater.from(context).inflate(R.layout.main_page_title_view, this, true)

        mAll = findViewById(R.id.all)
        mAll.setBackground(SpacDrawableUtils.getColorBackground(R.color.header, R.color.header_pressed))
        mTitleView = findViewById(R.id.title)
        mAllLinkView = findViewById(R.id.all_link)
        mAllLinkView.setBackground(SpacDrawableUtils.getColorBackground(R.color.header, R.color.header_pressed))
        mAllLinkView.setTextColor(R.color.button_view, true)
        mAllLinkView.showArrow()
        mAllLinkView.allCaps(true)
        mAllLinkView.makeBold()
        mAllLinkView.makeThin()
    }

    fun setup(title: String, allURL: String?) {
        mTitleView.setText(title)
        // TextUtils.isEmpty is true for both null and an empty string, so either one hides the
        // link with GONE and frees its space; inside the visible branch the URL is non-null, so
        // the !! in the click cannot throw.
        if (!TextUtils.isEmpty(allURL)) {
            mAllLinkView.setVisibility(VISIBLE)
            mAllLinkView.setOnClickListener { v -> MainActivity.redirectOnClick(v, allURL!!) }
        } else {
            mAllLinkView.setVisibility(GONE)
        }
    }
}
