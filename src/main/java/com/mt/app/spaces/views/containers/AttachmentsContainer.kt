/*
 * A horizontally scrolling strip of attachment edit views, with mList holding one entry per child
 * of mContent and null entries standing for placeholder dummies. addAttachment tries to replace a
 * matching entry in place, then checks the limit and looks for duplicates before appending. A
 * model is removed when its edit view asks for it, or when its upload finishes and another entry
 * duplicates it; its view flies away before being detached. updateAttachment and removeDummy use a
 * list index as the child index, and every change reports the new count through
 * OnListChangeListener.
 */
package com.mt.app.spaces.views.containers

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.files.attach.DummyAttachEditView

class AttachmentsContainer : HorizontalScrollView, AttachModel.UploadListener {
    interface OnListChangeListener {
        fun onCountChange(count: Int)
        fun onAttachDelete(attach: AttachModel)
    }

    private lateinit var mContent: LinearLayout
    private var mOnListChangeListener: OnListChangeListener? = null
    /**
     * Null entries are dummies from addDummy; they take up slots counted by canAttach.
     */
    private var mList: MutableList<AttachModel?> = ArrayList()
    /**
     * Upper bound on mList.size checked by canAttach, changed by setMax; lowering it does not trim
     * existing entries.
     */
    private var mMax: Int = 3

    /**
     * Invoked once for each null entry that removeDummy takes out.
     */
    var onDummyRemove: (() -> Unit)? = null

    // region Constructors
    constructor(context: Context) : super(context) {
        // A HorizontalScrollView hosts a single direct child, so every constructor builds this one
        // horizontal row and all edit views go inside it.
        mContent = LinearLayout(context).apply {
            this.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            this.orientation = LinearLayout.HORIZONTAL
        }
        addView(mContent)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mContent = LinearLayout(context).apply {
            this.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            this.orientation = LinearLayout.HORIZONTAL
        }
        addView(mContent)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mContent = LinearLayout(context).apply {
            this.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            this.orientation = LinearLayout.HORIZONTAL
        }
        addView(mContent)
    }

    // endregion
    override fun onProgress(attachment: AttachModel?, loaded: Int, max: Int) {}

    /**
     * The finished model is removed only if some other entry matches it under isAttachmentExists;
     * the count is reported even when nothing was removed.
     */
    override fun onUploaded(attachment: AttachModel) {
        if (isAttachmentExists(attachment)) removeAttachment(attachment, attachment.getEditView() as View)
        mOnListChangeListener?.onCountChange(mList.size)
    }

    override fun onFailed(attachment: AttachModel?, e: Exception) {}

    /**
     * Registers this container for upload callbacks, so onUploaded fires, and routes the edit
     * view's remove action to removeAttachment.
     */
    private fun getAttachmentEditView(attachment: AttachModel): View {
        attachment.setContext(context)
        attachment.addUploadListener(this)
        attachment.setOnRemoveEditViewListener { removeAttachment(attachment, it) }

        return attachment.getEditView() as View
    }

    /**
     * Two models match on an equal non-null load file, an equal non-null preview URI, or an equal
     * non-zero upload type with an equal outer id other than -1. The model itself and dummies are
     * skipped. Example: two type-7 models with outer id 42 match, but with outer id -1 they match
     * only through file or URI.
     */
    private fun isAttachmentExists(attachment: AttachModel): Boolean {
        mList.forEach {
            if (it === attachment) return@forEach
            if (it == null) return@forEach

            if (it.getLoadFile() != null && attachment.getLoadFile() != null && it.getLoadFile() == attachment.getLoadFile())
                return true
            if (it.previewUri != null && attachment.previewUri != null && it.previewUri == attachment.previewUri)
                return true
            if (it.getUploadType() != 0 && it.getUploadType() == attachment.getUploadType() && it.getOuterId() != -1 && it.getOuterId() == attachment.getOuterId())
                return true
        }

        return false
    }

    /**
     * The entry leaves mList at once, so the reported count already excludes it, while the view
     * stays until the animation ends.
     */
    private fun removeAttachment(attachment: AttachModel, view: View) {
        mList.remove(attachment)

        val anim = AnimationUtils.loadAnimation(context, R.anim.fly_away)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // Posted so the view is detached on a later loop turn, outside the animation
                // callback.
                mContent.post {
                    mContent.removeView(view)
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        view.startAnimation(anim)

        mOnListChangeListener?.onCountChange(mList.size)
        mOnListChangeListener?.onAttachDelete(attachment)
    }

    /**
     * Replaces the first entry whose hash code equals l's when either model still has outer id -1.
     * Example: entry 1 with outer id -1 and the same hash gets child 1 swapped for l's edit view
     * and mList[1] set to l. The return inside the inline lambda leaves the whole method.
     */
    private fun updateAttachment(l: AttachModel): Boolean {
        mList.forEachIndexed { index, individual ->
            individual ?: return@forEachIndexed

            if ((l.getOuterId() == -1 || individual.getOuterId() == -1) && l.hashCode() == individual.hashCode()) {
                mContent.removeViewAt(index)
                mContent.addView(getAttachmentEditView(l), index)
                mList[index] = l

                mOnListChangeListener?.onCountChange(mList.size)

                return true
            }
        }

        return false
    }

    // region Methods
    fun addAttachment(l: AttachModel) {
        // A replacement runs before the limit check, so it succeeds even when the strip is full.
        if (updateAttachment(l)) return
        if (!canAttach()) return
        if (isAttachmentExists(l)) return

        getAttachmentEditView(l)
        // Padding goes on the scroll view itself: 4 dp on the right only.
        setPadding(0, 0, Toolkit.dp(4.0f), 0)
        mContent.addView(getAttachmentEditView(l))
        mList.add(l)

        mOnListChangeListener?.onCountChange(mList.size)
    }

    fun addDummy() {
        // Runs on the UI thread; while the null entry exists, isLoading reports true.
        SpacesApp.runUI {
            mContent.addView(DummyAttachEditView(context).apply {
                this.setModel(this@AttachmentsContainer)

                this.setPadding(0, 0, Toolkit.dp(4.0f), 0)
            })
            mList.add(null)
        }
    }

    fun canAttach() = mList.size < mMax

    fun clear() {
        mList.forEach {
            if (it == null) return@forEach

            it.cancelUpload()
            it.clear()
        }
        mList.clear()
        mContent.removeAllViews()
    }

    val attachments: MutableList<AttachModel>
        @JvmName("attachments") get() = getAttachments()

    /**
     * filterNotNull builds a new list, so changing the result does not change the container.
     */
    fun getAttachments(): MutableList<AttachModel> {
        val filter = mList.filterNotNull()
        return filter as MutableList<AttachModel>
    }

    fun getParcelableAttachments(): ArrayList<out Parcelable> {
        val filter = mList.filterNotNull()
        return filter as ArrayList<out Parcelable>
    }

    fun isLoadError(): Boolean {
        if (mList.isEmpty()) return false
        mList.forEach {
            if (it == null) return@forEach
            if (it.isLoadError()) return true
        }

        return false
    }

    /**
     * Unlike isLoadError, a dummy counts as still loading.
     */
    fun isLoading(): Boolean {
        if (mList.isEmpty()) return false
        mList.forEach {
            if (it == null) return true
            if (it.isLoading) return true
        }

        return false
    }

    fun removeDummy() {
        SpacesApp.runUI {
            // walk backwards so a removal doesn't shift the indices still to visit
            for (i in mList.size - 1 downTo 0) if (mList[i] == null) {
                mList.removeAt(i)
                mContent.removeViewAt(i)

                onDummyRemove?.invoke()
            }
        }
    }

    fun setMax(max: Int) {
        mMax = max
    }

    fun setOnListChangeListener(l: OnListChangeListener?) {
        mOnListChangeListener = l
    }

    fun setParcelableAttachments(list: ArrayList<out Parcelable>) {
        // Each element must be an AttachModel; only loaded ones are re-added, going through
        // addAttachment's limit and duplicate checks.
        list.forEach { if ((it as AttachModel).isLoaded()) addAttachment(it) }
    }

    fun size(): Int {
        return mList.size
    }
    // endregion
}
