/*
 * Shows one attachment in the editor as a fixed square tile holding a preview, an upload progress
 * ring, an error label and a delete button. Subclasses fill the preview area by overriding
 * generateEditPreview and setPreview, which setModel triggers on the UI thread through
 * SpacesApp.runUI. The upload callbacks switch the overlay, progress bar and error label between
 * their states. The retry click set by setUploader and the non-repeatable branch of onUploadFail
 * both dereference mModel with !!, so setModel(AttachModel) must have been called before either
 * runs.
 */
package com.mt.app.spaces.views.files.attach

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AnimationTools
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.Uploader
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.containers.AttachmentsContainer
import com.mt.app.spaces.views.drawables.CircularProgressDrawable
import java.lang.ref.WeakReference
import kotlin.math.ceil

open class AttachEditView(context: Context) : RelativeLayout(context) {

    /**
     * Set only by setModel(AttachModel); it stays null for a tile bound through the container
     * overload.
     */
    protected var mModel: AttachModel? = null

    /**
     * Held weakly so the tile does not keep the container alive; it starts empty until the
     * container overload of setModel replaces it.
     */
    private var containerRef: WeakReference<AttachmentsContainer?> =
        WeakReference<AttachmentsContainer?>(null)

    private val mProgressBar: ProgressBar
    private val mPreview: RelativeLayout
    private val mOverlay: ImageView
    private val mErrorView: TextView
    private val mDeleteButton: Button

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.attach_edit_view, this, true)
        val edit_side = EDIT_SIDE
        // The tile is a square EDIT_SIDE wide and high.
        layoutParams = ViewGroup.LayoutParams(edit_side, edit_side)

        // The bar starts hidden and determinate at 0 of 100, with circular drawables in the given
        // color.
        mProgressBar = createProgressBar(view.findViewById(R.id.progress), 1090519039)

        mPreview = view.findViewById(R.id.wrapper)
        mOverlay = view.findViewById(R.id.overlay)
        mErrorView = view.findViewById(R.id.error)
        mDeleteButton = view.findViewById(R.id.delete)
    }


    protected open fun generateEditPreview(view: RelativeLayout) {
    }

    /**
     * A repeatable failure shows the error label and hides the ring, so that a click on the label
     * can retry through setUploader. Any other failure asks the model to drop this tile, which
     * needs mModel to be set.
     */
    fun onUploadFail(e: LoadException) {
        SpacesApp.runUI {
            if (e.isRepeatable) {
                mErrorView.visibility = View.VISIBLE
                mProgressBar.clearAnimation()
                mProgressBar.visibility = View.GONE
            } else {
                this.mModel!!.removeEditView(this)
            }
        }
    }

    /**
     * Unlike the success and failure callbacks, this one changes views directly without
     * SpacesApp.runUI, so callers must already be on the UI thread.
     */
    fun onUploadStart() {
        mOverlay.visibility = View.VISIBLE
        mErrorView.visibility = View.GONE
        mProgressBar.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE rather than GONE keeps the overlay and bar in the layout so the tile does not
     * reflow.
     */
    fun onUploadSuccess() {
        SpacesApp.runUI {
            mOverlay.visibility = View.INVISIBLE
            mProgressBar.clearAnimation()
            mProgressBar.visibility = View.INVISIBLE
        }
    }

    /**
     * Preview building is posted to the UI thread, and delete asks the model to remove this tile.
     */
    fun setModel(model: AttachModel) {
        mModel = model
        SpacesApp.runUI { generateEditPreview(mPreview) }
        mDeleteButton.setOnClickListener { model.removeEditView(this) }
    }

    /**
     * Binds the tile to a container instead of a model and leaves mModel untouched. Delete calls
     * removeDummy only while the container is still reachable.
     */
    fun setModel(container: AttachmentsContainer) {
        containerRef =
            WeakReference<AttachmentsContainer?>(container)
        SpacesApp.runUI { generateEditPreview(mPreview) }
        mDeleteButton.setOnClickListener {
            val container = containerRef.get()
            container?.removeDummy()
        }
    }

    open fun setPreview() {
    }

    /**
     * A changedBytes of zero only shows the bar and makes it determinate, leaving its current
     * value in place.
     */
    fun setProgressToBar(changedBytes: Int, totalBytes: Int) {
        if (changedBytes == 0) {
            if (mProgressBar.visibility != View.VISIBLE) {
                mProgressBar.visibility = View.VISIBLE
            }

            mProgressBar.isIndeterminate = false
            return
        }

        if (mProgressBar.visibility != View.VISIBLE) {
            mProgressBar.visibility = View.VISIBLE
        }

        if (mProgressBar.isIndeterminate) {
            mProgressBar.isIndeterminate = false
        }

        // The product is taken as a float before dividing so that integer division cannot truncate
        // it. For example, 1 of 3 bytes gives 33.33, which ceil raises to 34.
        mProgressBar.progress =
            ceil((changedBytes * 100.0f / totalBytes).toDouble()).toInt()

        // A full bar blinks once the ceiling reaches 100, which also happens when the bytes are
        // only just short of the total.
        if (mProgressBar.progress == 100) {
            mProgressBar.startAnimation(AnimationTools.blink())
        }
    }

    /**
     * Clicking the error label re-uploads mModel, which must already have been set by
     * setModel(AttachModel).
     */
    fun setUploader(uploader: Uploader) {
        mErrorView.setOnClickListener {
            uploader.upload(
                this.mModel!!
            )
        }
    }

    companion object {
        @JvmField
        val EDIT_SIDE: Int = Toolkit.dp(64f)

        /**
         * Configures the given bar in place and returns the same instance, with one color for both
         * drawables and the bar starting invisible.
         */
        fun createProgressBar(progressBar: ProgressBar, color: Int): ProgressBar {
            progressBar.max = 100
            progressBar.progress = 0
            progressBar.isIndeterminate = false
            progressBar.progressDrawable = CircularProgressDrawable(color)
            progressBar.indeterminateDrawable = CircularProgressDrawable(color)
            progressBar.visibility = View.INVISIBLE
            return progressBar
        }
    }
}
