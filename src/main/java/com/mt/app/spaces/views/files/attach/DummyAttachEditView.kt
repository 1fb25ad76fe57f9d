/*
 * Placeholder tile that fills the preview with a black image and immediately shows the upload
 * overlay and progress ring. It never reads mModel, so it works with the container overload of
 * setModel.
 */
package com.mt.app.spaces.views.files.attach

import android.content.Context
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

class DummyAttachEditView(context: Context) : AttachEditView(context) {

    private var mPreviewImage: ImageView? = null

    override fun generateEditPreview(view: RelativeLayout) {
        super.generateEditPreview(view)
        val appCompatImageView = AppCompatImageView(context)
        appCompatImageView.layoutParams = LayoutParams(-1, -1)
        mPreviewImage = appCompatImageView
        view.addView(appCompatImageView)
        setPreview()
    }

    /**
     * onUploadStart shows the overlay and ring here, so the placeholder looks busy as soon as its
     * preview is built.
     */
    override fun setPreview() {
        onUploadStart()
        mPreviewImage?.setImageDrawable(SpacesApp.d(R.color.colorBlack))
    }
}
