package com.mt.app.spaces.views.files.attach

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.files.attach.AttachModel
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * Shows a picture attachment as a center-cropped square image. A local file is loaded through a
 * Picasso Target, which also sets the model's aspect ratio. Without one, the preview URI or else
 * the tile link is loaded straight into the view.
 */
class PictureAttachEditView(context: Context) : AttachEditView(context) {

    internal var mPreviewImage: ImageView? = null

    override fun generateEditPreview(view: RelativeLayout) {
        super.generateEditPreview(view)
        val appCompatImageView = AppCompatImageView(context)
        appCompatImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // The image is fixed at EDIT_SIDE square and center-cropped, so any aspect ratio fills the
        // tile.
        appCompatImageView.layoutParams = ViewGroup.LayoutParams(EDIT_SIDE, EDIT_SIDE)
        view.addView(appCompatImageView)
        appCompatImageView.requestLayout()
        mPreviewImage = appCompatImageView
        setPreview()
    }

    override fun setPreview() {
        if (mPreviewImage == null) {
            return
        }
        val attachModel = this.mModel as AttachModel.PictureAttachModel
        val loadFile = attachModel.getLoadFile()
        if (loadFile != null) {
            // Uses a Target rather than loading straight into the view so that the bitmap's size
            // can be read before it is shown.
            val target1 = object : Target {
                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable) {
                }

                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    // The ratio is replaced only while it still equals 1.0; for example, an 800 by
                    // 600 bitmap gives 1.333.
                    if (attachModel.ratio == 1.0 && bitmap.height > 0) {
                        attachModel.ratio =
                            bitmap.width.toDouble() / bitmap.height.toDouble()
                    }
                    mPreviewImage!!.setImageBitmap(bitmap)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }
            // Picasso keeps only a weak reference to a Target, so storing it in the view's tag
            // keeps it from being collected before it fires.
            mPreviewImage!!.tag = target1
            SpacesApp.loadPictureWithCommand(
                Uri.fromFile(loadFile).toString(),
                target1
            )
        } else {
            // With no local file, the preview URI is tried first and the tile link only if that
            // URI is null.
            val previewUri = attachModel.previewUri
            if (previewUri != null) {
                SpacesApp.loadAttachInView(previewUri.toString(), mPreviewImage!!)
            } else if (!TextUtils.isEmpty(attachModel.tileLink)) {
                SpacesApp.loadPictureInView(attachModel.tileLink!!, mPreviewImage)
            }
        }
    }
}
