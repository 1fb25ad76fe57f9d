/*
 * Shows one main-page tile, an icon and a title in an inflated layout. The constructor looks up
 * the views once, and setModel can be called again to rebind the same view, replacing the
 * description, click target, icon and title.
 */
package com.mt.app.spaces.views.index

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.index.MainPageTileModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import java.io.IOException

class MainPageTileView(mContext: Context) : LinearLayout(mContext) {
    private val mIconView: ImageView
    private val mTitleView: TextView
    private val mAll: LinearLayout

    init {
        LayoutInflater.from(mContext).inflate(R.layout.main_page_tile_view, this, true)

        mAll = findViewById(R.id.all)
        mAll.setBackground(SpacDrawableUtils.getColorBackground(R.color.colorWhite, R.color.btn_mail_links_pressed))
        mIconView = findViewById(R.id.icon)
        mTitleView = findViewById(R.id.title)
    }

    fun setModel(model: MainPageTileModel) {
        mAll.setContentDescription(model.title)
        mAll.setOnClickListener { v -> MainActivity.redirectOnClick(v, model.url!!) }
        try {
            // The asset path is built from the icon value, so an icon of 7 opens
            // tile_main/7_2x.png; use closes the stream once the drawable is built.
            val icon: Drawable? = SpacesApp.instance.assets.open("tile_main/" + model.icon.toString() + "_2x.png").use { Drawable.createFromStream(it, null) }
            mIconView.setImageDrawable(icon)
        } catch (e: IOException) {
            // A missing asset is only logged; the icon view keeps whatever drawable it held
            // before, and the title below is still set.
            Log.e("ERROR", "Bad icon in native item! $e")
        }
        mTitleView.setText(model.title)
    }
}
