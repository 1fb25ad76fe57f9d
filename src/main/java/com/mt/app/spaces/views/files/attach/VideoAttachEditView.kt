/*
 * Shows a video attachment as a thumbnail on a black background. A local file gets a thumbnail
 * built on the device, using the newer API where available, and that thumbnail also sets the
 * model's width-to-height ratio. Otherwise the preview URI or else the tile link is loaded into
 * the image.
 */
package com.mt.app.spaces.views.files.attach

import android.content.Context
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Size
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.files.attach.AttachModel
import java.io.IOException

class VideoAttachEditView(context: Context) : AttachEditView(context) {

    private var mPreviewImage: ImageView? = null

    override fun generateEditPreview(view: RelativeLayout) {
        val appCompatImageView = AppCompatImageView(context)
        appCompatImageView.layoutParams = LayoutParams(-1, -1)
        appCompatImageView.adjustViewBounds = true
        mPreviewImage = appCompatImageView
        view.addView(appCompatImageView)
        // With adjustViewBounds the image may not fill the tile, so black shows around the
        // thumbnail.
        view.setBackgroundColor(SpacesApp.c(R.color.colorBlack))
        setPreview()
    }

    /**
     * Returns early while the image is not built yet. The cast below then requires mModel to be a
     * VideoAttachModel.
     */
    override fun setPreview() {
        if (mPreviewImage == null) {
            return
        }
        val attachModel: AttachModel.VideoAttachModel =
            this.mModel as AttachModel.VideoAttachModel
        val loadFile = attachModel.getLoadFile()
        if (loadFile != null) {
            val createVideoThumbnail =
                if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        ThumbnailUtils.createVideoThumbnail(
                            loadFile,
                            Size(96, 96),
                            null
                        )
                    } catch (e: IOException) {
                        null
                    }
                } else {
                    ThumbnailUtils.createVideoThumbnail(
                        loadFile.absolutePath,
                        MediaStore.Images.Thumbnails.MICRO_KIND
                    )
                }
            if (createVideoThumbnail != null) {
                mPreviewImage!!.setImageBitmap(createVideoThumbnail)
                // The height check avoids dividing by zero; for example, 96 by 54 gives 1.778.
                if (createVideoThumbnail.height > 0) {
                    attachModel.ratio = createVideoThumbnail.width.toDouble() /
                            createVideoThumbnail.height.toDouble()
                }
            }
            // A local file always wins, so the remote sources are skipped even when no thumbnail
            // could be made.
            return
        }
        val previewUri = attachModel.previewUri
        // The preview URI is tried first, and the tile link only when that URI is null and the
        // link is not empty.
        if (previewUri != null) {
            SpacesApp.loadAttachInView(previewUri.toString(), mPreviewImage!!)
        } else if (!TextUtils.isEmpty(attachModel.tileLink)) {
            SpacesApp.loadPictureInView(attachModel.tileLink!!, mPreviewImage)
        }
    }
}
