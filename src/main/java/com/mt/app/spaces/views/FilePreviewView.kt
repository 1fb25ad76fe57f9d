/*
 * Shows one file preview as a picture that Picasso loads into this view, which acts as its own
 * load Target, and lets a tap open the picture viewer on the surrounding list of pictures.
 * setModel starts both the image load through updatePicture and a FilesController.getPictures
 * request for that list. The click handler and the getPictures callback share picturesLoaded,
 * openShowerOnLoad, pictures, offset and cnt. A tap before the list arrives sets openShowerOnLoad
 * and shows a progress dialog, and the callback then opens the viewer itself.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.models.files.FilePreviewModel
import com.mt.app.spaces.models.files.PictureModel
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import jp.wasabeef.picasso.transformations.BlurTransformation

class FilePreviewView : LinearLayout, Target {
    private lateinit var allView: RelativeLayout
    private var model: FilePreviewModel? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.file_preview, this, true)
        allView = findViewById(R.id.all)
        pictures = ArrayList<PictureModel>()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.file_preview, this, true)
        allView = findViewById(R.id.all)
        pictures = ArrayList<PictureModel>()
    }

    /**
     * Width always fills the parent; only the height varies. A landscape bitmap keeps its aspect
     * ratio against a 300dp base, e.g. 800x400 gives scale 0.5 and a height of half of
     * dpToPx(300). Portrait and square bitmaps get the full 300dp height.
     */
    private fun getLayoutParams(width: Int, height: Int): RelativeLayout.LayoutParams {
        var targetHeight = 0
        if (width > height) {
            val scale = height.toFloat() / width.toFloat()
            targetHeight = (Toolkit.dpToPx(300) * scale).toInt()
        } else {
            targetHeight = Toolkit.dpToPx(300)
        }
        var layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                targetHeight
        )
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        return layoutParams
    }

    /**
     * Only a toast is shown; the errorDrawable passed in is not placed into allView.
     */
    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable) {
        SpacesApp.getInstance().showToast(SpacesApp.s(R.string.downloading_failed), Toast.LENGTH_SHORT)
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
    }

    /**
     * model!! holds because loads start only from updatePicture, which runs only when a model is
     * set.
     */
    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        SpacesApp.runUI {
            // Clearing first makes each loaded bitmap replace the previous image instead of adding
            // a second one.
            allView.removeAllViews()
            val drawable = BitmapDrawable(getContext().resources, bitmap)
            var img = ImageView(getContext())
            img.layoutParams = getLayoutParams(bitmap.width, bitmap.height)
            img.contentDescription = SpacesApp.s(R.string.picture);
            allView.addView(img)
            img.setImageDrawable(drawable)
            img.invalidate()
            if (model!!.pictureModel != null) {
                img.setOnClickListener {
                    // Once the list has loaded, an empty list makes the tap do nothing. Before it
                    // loads, the tap waits only when apiParams exist, since otherwise no request
                    // was started.
                    if (picturesLoaded) {
                        if (pictures.isNotEmpty()) {
                            SpacesApp.runUI {
                                val act = SpacesApp.getInstance().currentActivity
                                act?.showPicture(pictures, model!!.pictureModel!!,
                                        model!!.pictureModel!!.type, offset, cnt, model!!.apiParams, true)
                            }
                        }
                    } else if (model!!.apiParams != null) {
                        (context as? AppActivity)?.showProgressDialog()
                        // The getPictures callback reads this flag to open the viewer as soon as
                        // the list arrives.
                        openShowerOnLoad = true
                    }
                }
            }
        }
    }

    fun setModel(model: FilePreviewModel) {
        this.model = model
        picturesLoaded = false
        pictures = ArrayList<PictureModel>()
        // A new model cancels any open that is still waiting for the previous model and closes its
        // progress dialog.
        if (openShowerOnLoad) {
            (context as? AppActivity)?.hideProgressDialog()
            openShowerOnLoad = false
        }
        updatePicture()
        if (this.model!!.pictureModel != null && this.model!!.apiParams != null) {
            FilesController.getPictures(this.model!!.apiParams, this.model!!.index) { pictures, offset, cnt ->
                if (this.model !== model) return@getPictures
                picturesLoaded = true
                this.pictures = pictures
                this.offset = offset
                this.cnt = cnt
                if (openShowerOnLoad) {
                    if (this.pictures.isNotEmpty()) {
                        SpacesApp.runUI {
                            SpacesApp.getInstance().currentActivity?.showPicture(this.pictures, this.model!!.pictureModel!!,
                                    this.model!!.pictureModel!!.type, this.offset, this.cnt, this.model!!.apiParams, true)
                        }
                    }
                    (context as? AppActivity)?.hideProgressDialog()
                    openShowerOnLoad = false
                }
            }
        }
    }

    fun updatePicture() {
        SpacesApp.runUI {
            model?.let {
                // Hidden files load blurred, with radius 25 and sampling 3.
                if (it.hidden) {
                    Picasso.get()
                            .load(it.URL)
                            .error(R.drawable.no_image)
                            .placeholder(R.drawable.spinner_background_ab_spaces)
                            .transform(BlurTransformation(context, 25, 3))
                            .into(this)
                } else {
                    Picasso.get()
                            .load(it.URL)
                            .error(R.drawable.no_image)
                            .placeholder(R.drawable.spinner_background_ab_spaces)
                            .into(this)
                }
                // Copies the hidden flag onto the matching entries of the loaded list, so the
                // viewer shows the same state. The loop does nothing while the list is empty.
                for (i in 0..pictures.size - 1) {
                    if (pictures[i] == it.pictureModel) {
                        pictures[i].hidden = it.hidden
                    }
                }
            }
        }
    }

    /**
     * These fields are reset by setModel and filled by the getPictures callback. The click handler
     * reads them.
     */
    private var picturesLoaded = false
    private var openShowerOnLoad = false
    private lateinit var pictures: ArrayList<PictureModel>
    private var offset = 0
    private var cnt = 0
}
