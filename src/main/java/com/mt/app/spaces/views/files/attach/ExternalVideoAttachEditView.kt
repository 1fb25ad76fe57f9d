/*
 * Builds the preview for an external video attachment. A local file gets a thumbnail made on the
 * device, which also updates the model's width-to-height ratio; without one, the remote video's
 * preview picture is loaded instead.
 */
package com.mt.app.spaces.views.files.attach

import android.content.Context
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.files.attach.AttachModel

class ExternalVideoAttachEditView(context: Context) : AttachEditView(context) {

    private var mPreviewImage: ImageView? = null

    override fun generateEditPreview(view: RelativeLayout) {
        super.generateEditPreview(view)
        val appCompatImageView = AppCompatImageView(context)
        appCompatImageView.layoutParams = LayoutParams(-1, -1)
        mPreviewImage = appCompatImageView
        view.addView(appCompatImageView)
        setPreview()
    }

    override fun setPreview() {
        // Stays null until generateEditPreview has created the image.
        if (mPreviewImage == null) {
            return
        }
        // The cast requires mModel to be an ExternalVideoAttachModel.
        val attachModel: AttachModel.ExternalVideoAttachModel =
            this.mModel as AttachModel.ExternalVideoAttachModel
        val loadFile = attachModel.getLoadFile()
        if (loadFile != null) {
            // Builds a small MICRO_KIND thumbnail straight from the file path, and the call may
            // return null.
            val createVideoThumbnail = ThumbnailUtils.createVideoThumbnail(
                loadFile.absolutePath,
                MediaStore.Images.Thumbnails.MICRO_KIND
            )
            if (createVideoThumbnail != null) {
                mPreviewImage!!.setImageBitmap(createVideoThumbnail)
                // The height check avoids dividing by zero; a 96 by 72 thumbnail gives a ratio of
                // 1.333.
                if (createVideoThumbnail.height > 0) {
                    attachModel.ratio = createVideoThumbnail.width.toDouble() /
                            createVideoThumbnail.height.toDouble()
                }
            }
            // A local file always wins, even when no thumbnail could be made, and the remote
            // picture is then never loaded.
            return
        }
        // With no local file, the model must carry an externalVideo.
        val externalVideo = attachModel.externalVideo!!
        val previewPicture = externalVideo.previewPicture
        if (previewPicture != null) {
            SpacesApp.loadPictureInView(previewPicture, mPreviewImage)
        }
    }
}
