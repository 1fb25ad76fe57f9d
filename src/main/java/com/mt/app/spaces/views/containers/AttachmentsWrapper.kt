/*
 * Lays out a message's attachments vertically. compose puts upload types 7, 25 and 82 into one
 * BlocksLayout, adds each other model's main view as its own row, then appends inflated views for
 * external attachments. setList is the entry point: it stores the lists, links picture and music
 * models back to this wrapper, detaches their main views and rebuilds. On return from a media
 * viewer, onReenter postpones the activity's enter transition, then either lets the first
 * picture's list compiler handle the return or, through reenterCore, maps the shared element to
 * the block child at the returned position before starting it.
 */
package com.mt.app.spaces.views.containers

import android.content.Context
import android.content.Intent
import android.transition.Transition
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.SharedElementCallback
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.MediaSharedElementCallback
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.interfaces.ReenterListener
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.attach.ExternalAttachModel
import com.mt.app.spaces.views.files.MusicView
import com.mt.app.spaces.views.files.PictureView
import com.mt.app.spaces.views.layouts.BlocksLayout
import java.lang.ref.WeakReference

class AttachmentsWrapper : LinearLayout, ReenterListener {
    constructor(context: Context?) : super(context) {
        orientation = VERTICAL
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        orientation = VERTICAL
    }

    /**
     * Replaced only through setList, which also rebuilds the views.
     */
    var list: List<AttachModel> = ArrayList()
        private set
    /**
     * May be null; compose then adds no external rows.
     */
    private var mExternalList: List<ExternalAttachModel>? = ArrayList()
    /**
     * Built only when compose finds block-type attachments and not cleared otherwise; onReenter
     * dereferences it with !!, so it must exist by then.
     */
    private var mBlockLayout: BlocksLayout? = null
    private var mBlockAttachments: MutableList<AttachModel>? = null
    var objectType: Int = 0
    /**
     * Drawable resource id; 0 keeps each row's own background.
     */
    var mCustomBackground: Int = 0

    private fun compose() {
        // Removing all children first lets compose run again on a new list without duplicating
        // rows.
        removeAllViews()
        mBlockAttachments?.clear()
        mBlockAttachments = ArrayList()

        val waterfallAttachments: MutableList<AttachModel> = ArrayList()

        list.forEach {
            when (it.getUploadType()) {
                // these upload types are laid out in the blocks layout
                7, 25, 82 -> {
                    mBlockAttachments!!.add(it)
                }
                else -> {
                    waterfallAttachments.add(it)
                }
            }
        }

        if (mBlockAttachments!!.isNotEmpty()) {
            mBlockLayout = BlocksLayout(context).apply {
                this.setAttachmentsList(mBlockAttachments!!)
            }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            addView(mBlockLayout, BlocksLayout.LayoutParams(-1, -2))
        }

        if (waterfallAttachments.isNotEmpty()) {
            waterfallAttachments.forEach {
                val item: View = it.getMainView(context)
                val lp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    this.setMargins(0, Toolkit.dp(4.0f), 0, 0)
                    this.gravity = Gravity.CENTER
                }

                // A View can have only one parent, and addView throws IllegalStateException if the
                // view is still attached elsewhere.
                Toolkit.deleteViewFromParent(item)

                if (mCustomBackground != 0) item.background =
                    SpacesApp.d(mCustomBackground).mutate()
                if (item is MusicView) {
                    item.isClickable = false
                    item.isFocusable = false
                }

                addView(item, lp)
            }
        }

        if (!mExternalList.isNullOrEmpty()) {
            val inflater = LayoutInflater.from(ContextThemeWrapper(context, R.style.ExternalAttach))

            mExternalList!!.forEach {
                val lp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    this.setMargins(0, Toolkit.dp(4.0f), 0, 0)
                    this.gravity = Gravity.CENTER
                }

                val item = it.inflateView(inflater, this@AttachmentsWrapper)!!
                val iParent = item.parent

                (iParent as? ViewGroup)?.removeView(item)

                addView(item, lp)
            }
        }
    }

    /**
     * Compares content: every attachment and external attachment of other must be contained in
     * this wrapper's lists.
     */
    override fun equals(other: Any?): Boolean {
        when {
            other == null -> {
                return false
            }
            other === this -> {
                return true
            }
            other is AttachmentsWrapper -> {
                val tList = list
                val oList = other.list
                val te = mExternalList
                val oe = other.mExternalList
                if (te == null && oe == null) {
                    return true
                }

                if ((te == null && oe != null) || (te != null && oe == null)) {
                    return false
                }

                return tList.containsAll(oList) && te!!.containsAll(oe!!)
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Multiplies the attachments' hash codes into a seed of 244, with Int overflow wrapping. An
     * empty list gives 244, and any attachment hashing to 0 makes the result 0.
     */
    override fun hashCode(): Int {
        var res = 61 * 2 * 2
        list.forEach { res *= it.hashCode() }

        return res
    }

    /**
     * Builds the wrapper for a mail message with the reply background and wrap-content size; the
     * message's attachments must be non-null, and each is flagged for an external playlist before
     * setList.
     */
    constructor(context: Context?, messageModel: BaseMessageModel) : super(context) {
        orientation = VERTICAL
        objectType = ObjectConst.TYPE.MAIL_MSG

        setCustomBackground(R.drawable.message_reply_background)
        messageModel.attachments!!.forEach {
            it.setExternalPlaylist(true)
        }
        setList(messageModel.attachments, messageModel.externalAttachmentList)
        layoutParams = LinearLayout.LayoutParams(-2, -2)
    }

    /**
     * The "pos" extra defaults to 0. The enter transition stays postponed until a shared element
     * is mapped or the return is handed off.
     */
    override fun onReenter(activity: AppCompatActivity, resultCode: Int, data: Intent) {
        val exitPos: Int = data.getIntExtra("pos", 0)
        activity.supportPostponeEnterTransition()

        // Held weakly so the listener left on the window transition does not keep the activity
        // alive.
        val activityRef = WeakReference<AppCompatActivity?>(activity)

        activity.window.sharedElementExitTransition.addListener(object : Transition.TransitionListener {
            // Detaches this listener and clears the exit callback once the transition ends or is
            // cancelled, so both run for one return only.
            private fun removeCallback() {
                if (activityRef.get() != null) {
                    if (activityRef.get()!!.window != null) {
                        activityRef.get()!!.window?.sharedElementExitTransition?.removeListener(this)
                    }
                }

                if (activityRef.get() != null) {
                    activityRef.get()?.setExitSharedElementCallback(null as SharedElementCallback?)
                } // clear the exit shared element callback

            }

            override fun onTransitionStart(transition: Transition?) {}

            override fun onTransitionPause(transition: Transition?) {}

            override fun onTransitionCancel(transition: Transition?) = removeCallback()

            override fun onTransitionEnd(transition: Transition?) = removeCallback()

            override fun onTransitionResume(transition: Transition?) {}
        })

        val firstView: View? = mBlockLayout!!.getChildAt(0)

        // A picture list compiler takes over the return completely, and reenterCore is skipped.
        if (firstView is PictureView<*> && firstView.listCompiler != null) {
            firstView.listCompiler!!.viewerReturn(activity, exitPos)
            return
        }

        reenterCore(activity, exitPos)
    }

    /**
     * If the block layout is not visible, the transition starts at once with no shared element.
     * Otherwise it waits for the next pre-draw, when children are laid out, and maps the child at
     * position; a missing child still lets the transition start.
     */
    fun reenterCore(activity: AppCompatActivity, position: Int) {
        val callback: MediaSharedElementCallback = MediaSharedElementCallback()
        activity.setExitSharedElementCallback(callback)

        if (!Toolkit.isVisible(mBlockLayout)) {
            activity.supportStartPostponedEnterTransition()
            return
        }

        mBlockLayout?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removed first so the mapping runs on one frame only.
                mBlockLayout!!.viewTreeObserver.removeOnPreDrawListener(this)

                val view = mBlockLayout!!.getChildAt(position)
                if (view != null) callback.setSharedElementViews(view)

                activity.supportStartPostponedEnterTransition()

                // Returning true lets the frame draw.
                return true
            }
        })
    }

    fun setCustomBackground(background: Int) {
        mCustomBackground = background
    }

    fun setList(list: List<AttachModel>?, externalList: List<ExternalAttachModel>?) {
        // At least one list must be given; a null list keeps the previous attachments, while
        // externalList always replaces the old one.
        require(!(list == null && externalList == null)) { "Failed requirement." }

        if (list != null) {
            this.list = list
            list.forEach {
                when (it) {
                    is AttachModel.PictureAttachModel -> {
                        it.setAttachmentsWrapper(this)
                    }
                    is AttachModel.MusicAttachModel -> {
                        it.setAttachmentsWrapper(this)
                    }
                }
                // Detached here so compose can add the main view to this wrapper.
                it.unparentMainView()
            }
        }

        // Replaced even with null; compose then adds no external attachments.
        mExternalList = externalList

        compose()
    }
}
