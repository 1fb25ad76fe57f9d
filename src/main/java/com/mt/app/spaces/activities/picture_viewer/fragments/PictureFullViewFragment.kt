package com.mt.app.spaces.activities.picture_viewer.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AnimationTools
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.infos.ActionBarInfo
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.views.ActionBarView
import com.ortiz.touchview.TouchImageView
import com.squareup.picasso.Callback
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * One page of the picture gallery: the preview first, then the full picture over it, with the
 * action bar and prev/next buttons as controls. A page without a picture is a placeholder for a
 * position that is not loaded yet and only shows the progress.
 */
class PictureFullViewFragment : Fragment() {
    var picture: PictureModel? = null
        private set
    private var position = 0
    var fullImage: TouchImageView? = null
        private set
    var preview: ImageView? = null
        private set
    private var mProgressBar: ProgressBar? = null
    private var mActionBarView: ActionBarView? = null
    private var mPrevPicture: ImageButton? = null
    private var mNextPicture: ImageButton? = null
    private var mShowControls = true
    /**
     * Both are held weakly, so the gallery must keep itself alive. They are set only through
     * create() and setMoveProcessor(); otherwise their calls are no-ops.
     */
    private var actionBarStateListener: WeakReference<ActionBarStateListener> = WeakReference(null)
    private var moveProcessor: WeakReference<MoveProcessor> = WeakReference(null)

    private val hideControlsRunnable = Runnable {
        SpacesApp.runUI { hideControls() }
    }

    fun setMoveProcessor(processor: WeakReference<MoveProcessor>) {
        moveProcessor = processor
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    fun isShowControls(): Boolean {
        return mShowControls
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        picture = arguments?.getParcelable("picture")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = inflater.context
        val v = FrameLayout(context)
        v.setBackgroundColor(SpacesApp.c(R.color.colorBlack))
        val preview = ImageView(context)
        val fullImage = TouchImageView(context)
        val progressBar = ProgressBar(context)
        v.addView(preview, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        v.addView(fullImage, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        v.addView(progressBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        this.preview = preview
        this.fullImage = fullImage
        mProgressBar = progressBar
        val picture = picture ?: return v

        mPrevPicture = ImageButton(context).apply {
            setImageResource(R.drawable.ic_audioplayer_prev)
            setBackgroundResource(R.color.transparent)
            setOnClickListener { moveProcessor.get()?.prev() }
        }
        v.addView(mPrevPicture, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START))
        mNextPicture = ImageButton(context).apply {
            setImageResource(R.drawable.ic_audioplayer_next)
            setBackgroundResource(R.color.transparent)
            setOnClickListener { moveProcessor.get()?.next() }
        }
        v.addView(mNextPicture, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END))
        updateMoveButtons()
        fullImage.setOnClickListener { toggleControls() }

        // A hidden picture is shown blurred, as a hidden video's cover is.
        val loaded = object : Callback {
            override fun onSuccess() {
                this@PictureFullViewFragment.preview?.visibility = View.INVISIBLE
                mProgressBar?.visibility = View.GONE
            }

            override fun onError(e: Exception) {
                mProgressBar?.visibility = View.GONE
            }
        }
        if (picture.hidden) {
            SpacesApp.loadBlurredPictureInView(picture.thumbLink ?: "", preview)
            SpacesApp.loadBlurredPictureInView(picture.link ?: "", fullImage, loaded)
        } else {
            SpacesApp.loadPictureInView(picture.thumbLink ?: "", preview)
            SpacesApp.loadPictureInView(picture.link ?: "", fullImage, loaded)
        }

        val actionBarView = ActionBarView(context, null)
        v.addView(actionBarView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        mActionBarView = actionBarView
        // Keeps the action bar above the navigation bar whenever insets change. The insets are
        // returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(v) { _: View?, insets: WindowInsetsCompat ->
            if (!isAdded) return@setOnApplyWindowInsetsListener insets
            (actionBarView.layoutParams as FrameLayout.LayoutParams).bottomMargin =
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            actionBarView.requestLayout()
            insets
        }
        // Captured by the comments click handlers and reassigned when the action bar info arrives,
        // so a click uses the latest URL.
        var commentURL = ""
        val parentActionBarInfo = picture.parentActionBarInfo
        if (parentActionBarInfo != null) {
            actionBarView.setInfo(parentActionBarInfo)
            commentURL = parentActionBarInfo.getString("comment_url")!!
        } else {
            val info = Bundle()
            info.putInt("object_type", picture.type)
            info.putInt("object_ext_type", picture.extType)
            info.putInt("object_id", picture.outerId)
            info.putString("comment_url", picture.fileURL)
            info.putInt("comments_cnt", picture.commentsCnt)
            info.putString("add_url", picture.saveLink)
            val abInfo = ActionBarInfo(info)
            actionBarView.setInfo(abInfo)
            commentURL = abInfo.getString("comment_url") ?: ""
            val queryParams = picture.listParams ?: ApiParams()
            queryParams.put("Id", picture.outerId)
            queryParams.put("Type", picture.type)
            ApiQuery.post(ApiQuery.getAction("api/files"), "getActionBarInfo", queryParams)
                .onSuccess { _: Int, response: JSONObject ->
                    val infoForActionbar = Bundle()
                    infoForActionbar.putInt("object_type", picture.type)
                    infoForActionbar.putInt("object_id", picture.outerId)
                    val json = response.getJSONObject("info")
                    if (json.has(PictureModel.Contract.VOTING_INFO)) {
                        // Voting data is keyed by "<outerId>_<type>". A positive vote marks liked,
                        // a negative one disliked, and zero neither.
                        val rateData = json.getJSONObject(PictureModel.Contract.VOTING_INFO)
                            .getJSONObject(picture.outerId.toString() + "_" + picture.type)
                        infoForActionbar.putInt("dislikes", rateData.getInt(PictureModel.VotingContract.DISLIKES))
                        infoForActionbar.putInt("likes", rateData.getInt(PictureModel.VotingContract.LIKES))
                        infoForActionbar.putBoolean("hide_dislike", rateData.optInt("hide_dislike", 0) > 0)
                        val rate = rateData.getInt(PictureModel.VotingContract.VOTE)
                        if (rate > 0) {
                            infoForActionbar.putBoolean("liked", true)
                        } else if (rate < 0) {
                            infoForActionbar.putBoolean("disliked", true)
                        }
                    }
                    infoForActionbar.putString("comment_url", json.getString("URL"))
                    infoForActionbar.putInt("comments_cnt", json.getInt("commentCnt"))
                    if (json.has("saveLink")) {
                        infoForActionbar.putString("add_url", json.getString("saveLink"))
                    }
                    if (json.optInt("canShare", 0) > 0) {
                        infoForActionbar.putBoolean("canShare", true)
                        infoForActionbar.putString("url", json.getString("URL"))
                    }
                    // mActionBarView may be null by now if the view was destroyed, so the update
                    // is skipped.
                    SpacesApp.runUI {
                        val abInfo1 = ActionBarInfo(infoForActionbar)
                        mActionBarView?.setInfo(abInfo1)
                        commentURL = abInfo1.getString("comment_url")!!
                    }
                }
                .onFailure { _, _ -> }
                .execute()
        }
        // A picture opened from a file page reopens FileActivity with CLEAR_TOP instead of
        // following the comment URL. Both paths then leave this viewer.
        if (requireArguments().getBoolean("from_native_file", false)) {
            actionBarView.commentsOnClick { view: View ->
                val intent = Intent(view.context, FileActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtra("file_with_url", picture as Parcelable?)
                view.context.startActivity(intent)
                activity?.onBackPressed()
            }
        } else {
            actionBarView.commentsOnClick { view: View ->
                MainActivity.redirectOnClick(view, commentURL)
                activity?.onBackPressed()
            }
        }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cancelLoads()
        fullImage = null
        preview = null
        mProgressBar = null
        mActionBarView = null
        mPrevPicture = null
        mNextPicture = null
    }

    override fun onResume() {
        super.onResume()
        actionBarStateListener.get()?.onFragmentResume(this)
    }

    override fun onPause() {
        super.onPause()
        actionBarStateListener.get()?.onFragmentStop(this, position)
    }

    /**
     * The end step of a return transition; the preview it runs on was loaded with the page.
     */
    fun onTransitionFinished(onEnd: Command) {
        onEnd.execute()
    }

    /**
     * A hidden action bar hides the controls without telling the gallery, which already knows.
     */
    fun start(actionBarHidden: Boolean) {
        if (actionBarHidden) hideControls(hidden = true)
    }

    fun stop() {
        sHandler.removeCallbacks(hideControlsRunnable)
    }

    /**
     * Restarts the HIDE_DELAY countdown.
     */
    fun runHideTimer() {
        sHandler.removeCallbacks(hideControlsRunnable)
        sHandler.postDelayed(hideControlsRunnable, HIDE_DELAY.toLong())
    }

    /**
     * The prev/next buttons are refreshed even when the controls are already shown, because the
     * gallery may have loaded more pictures since.
     */
    fun showControls() {
        val wasHidden = !mShowControls
        mShowControls = true
        SpacesApp.runUI {
            if (wasHidden) {
                actionBarStateListener.get()?.actionBarReveal()
                mActionBarView?.let { AnimationTools.applyInAnimation(it, null) }
                (activity as AppActivity?)?.supportActionBar?.show()
            }
            updateMoveButtons()
        }
    }

    /**
     * hidden = true hides without notifying the listener, as start needs.
     */
    private fun hideControls(hidden: Boolean = false) {
        if (!mShowControls) return
        mShowControls = false
        SpacesApp.runUI {
            if (!hidden) actionBarStateListener.get()?.actionBarHide()
            mActionBarView?.let { AnimationTools.applyOutAnimation(it) }
            (activity as AppActivity?)?.supportActionBar?.hide()
            mPrevPicture?.visibility = View.GONE
            mNextPicture?.visibility = View.GONE
        }
    }

    private fun toggleControls() {
        if (mShowControls) {
            hideControls()
        } else {
            showControls()
            runHideTimer()
        }
    }

    private fun updateMoveButtons() {
        val processor = moveProcessor.get()
        mPrevPicture?.visibility = if (processor?.havePrev(position) == true) View.VISIBLE else View.GONE
        mNextPicture?.visibility = if (processor?.haveNext(position) == true) View.VISIBLE else View.GONE
    }

    private fun cancelLoads() {
        SpacesApp.cancelLoadPictureInView(preview)
        SpacesApp.cancelLoadPictureInView(fullImage)
        sHandler.removeCallbacks(hideControlsRunnable)
    }

    interface ActionBarStateListener {
        fun actionBarReveal()
        fun actionBarHide()
        fun onFragmentResume(fragment: PictureFullViewFragment)
        fun onFragmentStop(fragment: PictureFullViewFragment, position: Int)
    }

    interface MoveProcessor {
        fun haveNext(position: Int): Boolean
        fun havePrev(position: Int): Boolean
        fun next()
        fun prev()
    }

    companion object {
        private const val HIDE_DELAY = 5000

        /**
         * One handler on the background looper is shared by all pages. Each page removes only its
         * own runnable.
         */
        private val sHandler = Handler(SpacesApp.mBackgroundThread.looper)

        /**
         * The picture travels in the arguments with the flags, so a recreated page keeps it; the
         * listener is set directly.
         */
        @JvmStatic
        fun create(
            picture: PictureModel?,
            listener: ActionBarStateListener,
            continueTransition: Boolean,
            actionBarHidden: Boolean,
            fromNativePage: Boolean,
        ): PictureFullViewFragment {
            val fragment = PictureFullViewFragment()
            fragment.actionBarStateListener = WeakReference(listener)
            val args = Bundle()
            args.putParcelable("picture", picture)
            args.putBoolean("continue_transition", continueTransition)
            args.putBoolean("action_bar_hidden", actionBarHidden)
            args.putBoolean("from_native_file", fromNativePage)
            fragment.arguments = args
            return fragment
        }
    }
}
