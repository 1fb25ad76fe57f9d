/*
 * Shows one video full-screen inside a gallery, wrapping a Playback instance that renders onto a
 * SurfaceView and reports back through the PlayerStateListener callbacks. Those callbacks drive
 * setState, which keeps the integer state, play button, spinner and seek bar in step, while
 * setDuration mirrors position and total into the time labels and seek bar. The hosting gallery
 * calls galleryStart and galleryStop as the page gains or loses focus, and receives navigation,
 * play and action-bar events through a weakly held FullViewActionListener. Controls auto-hide
 * after a delay on a shared background Handler, and resolution choice is persisted in shared
 * preferences so every page starts at the same quality.
 */
package com.mt.app.spaces.activities.video_player.fragments

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AnimationTools
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.classes.media.Playback
import com.mt.app.spaces.infos.ActionBarInfo
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.ActionBarView
import com.mt.app.spaces.views.base.ButtonView

import java.lang.ref.WeakReference

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

class VideoFullViewFragment : Fragment(), Playback.PlayerStateListener {
    /**
     * The video being shown, set by create or read from the "video" argument in onCreate; when it
     * is null or has no resolutions the activity is finished.
     */
    var video: VideoModel? = null
        private set
    /**
     * Index into video.resolutions of the stream currently loaded, kept within range by
     * getRightResolution.
     */
    var mCurrentResolution = 0
    /**
     * Page index of this fragment, passed back unchanged to the listener in onResume and onPause.
     */
    var position = 0

    // -1 stopped, 0 loading, 1 playing, 2 paused
    private var mState = -1
    /**
     * Last known playback position and total length, in the player's units; the seek bar works in
     * steps of 1000 of these units.
     */
    private var mPosition: Long = 0
    private var mTotal: Long = 0
    private var mSurface: SurfaceView? = null
    private var backwardGestureDetector: GestureDetectorCompat? = null
    private var forwardGestureDetector: GestureDetectorCompat? = null
    private var mFastBackward: ButtonView? = null
    private var mFastForward: ButtonView? = null
    private var mPrevVideo: ImageButton? = null
    private var mNextVideo: ImageButton? = null
    private var mPlayButton: ImageButton? = null
    private var mSeekBar: SeekBar? = null
    private var mResSelector: TextView? = null
    private var mCurTimeView: TextView? = null
    private var mAllTimeView: TextView? = null
    /**
     * True while controls are on screen; hideControls and showControls test it so repeated calls
     * do nothing.
     */
    private var mShowControls = true
    private var mPlayer: Playback? = null
    private var mActionBarView: ActionBarView? = null
    private var mBottomBar: RelativeLayout? = null
    private var mProgressBar: ProgressBar? = null
    private var mCoverView: ImageView? = null
    /**
     * When set by galleryStart, playback must not auto-start and the cover image stays visible
     * over the surface.
     */
    private var globalStop = false
    /**
     * Becomes true at the first onPlayerReady and is never cleared, so the auto-hide timer only
     * runs once a video has loaded.
     */
    private var mPrepared = false
    /**
     * Unlike mPrepared, cleared whenever the player is released or re-initialised, so start only
     * plays a player that is ready right now.
     */
    private var playerReady = false
    /**
     * True while this page is the gallery's current one; onPlayerReady only auto-plays when it is
     * set.
     */
    private var galleryPrimary = false
    /**
     * Held weakly, so the listener is only reached while something else keeps it alive; every use
     * goes through get() and tolerates null.
     */
    private var fullViewActionBarListener: WeakReference<FullViewActionListener> = WeakReference(null)

    /**
     * Posted on sHandler by runHideTimer and removed by cancelLoads, onPlaybackCompleted and each
     * timer restart.
     */
    private val hideControlsRunnable = Runnable {
        hideControls()
    }

    /**
     * Makes this page the active one: applies the control visibility the gallery asks for, then
     * either reloads at the stored resolution (onPlayerReady will then auto-play because
     * galleryPrimary is set) or starts the already loaded stream.
     */
    fun galleryStart(actionBarHidden: Boolean, globalStop: Boolean, afterHide: Boolean = false) {
        galleryPrimary = true
        this.globalStop = globalStop
        // afterHide suppresses showing the cover when playback is stopped globally.
        if (globalStop && !afterHide) mCoverView?.visibility = View.VISIBLE
        if (actionBarHidden) {
            // hidden = true hides even before the video has loaded and skips the actionBarHide
            // callback.
            hideControls(hidden = true)
        } else {
            showControls()
        }
        val rightRes = getRightResolution(
            SpacesApp.instance.sharedPreferences.getInt(
                "current_resolution",
                0,
            ),
        )
        if (mCurrentResolution != rightRes) {
            changeResolution(rightRes)
        } else {
            start(actionBarHidden, globalStop)
        }
    }

    /**
     * Clamps a wanted resolution index into the video's list. With three resolutions, 5 becomes 2
     * and -1 becomes 0.
     */
    private fun getRightResolution(needRes: Int): Int {
        val size = video?.resolutions?.size ?: Integer.MAX_VALUE
        val chosen = if (needRes >= size) video!!.resolutions.size - 1 else needRes
        return if (chosen < 0) 0 else chosen
    }

    /**
     * Called when another page takes over: stops and rewinds playback, resets the UI to stopped,
     * and cancels the cover load and pending hide timer.
     */
    fun galleryStop() {
        galleryPrimary = false
        stop()
        setState(-1)
        cancelLoads()
    }

    /**
     * Counts as playing while actually playing, or while loading unless playback is globally
     * stopped.
     */
    fun isPlayed(): Boolean {
        return mState == 1 || (mState == 0 && !globalStop)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Only falls back to the argument when create did not already set the field.
            if (video == null) video = it.getParcelable("video")
        }
        if (video == null || video?.resolutions?.size == 0) {
            requireActivity().finish()
            return
        }
        // Starts at the resolution saved by showResSelector, clamped to what this video offers.
        mCurrentResolution = getRightResolution(
            SpacesApp.instance.sharedPreferences.getInt(
                "current_resolution",
                0,
            ),
        )
        if (mCurrentResolution < 0) {
            Log.e("ERROR", "IMPOSSIBLE RESOLUTION")
            requireActivity().finish()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val v = inflater.inflate(R.layout.fragment_video_full_view, container, false) as RelativeLayout
        // Without a video, or if the resolution lookup below throws, the bare layout is returned
        // and no player is created, so later player calls see mPlayer as null.
        val video = video ?: return v

        val res: Uri?
        try {
            res = video.resolutions[getRightResolution(mCurrentResolution)].uri
        } catch (e: Exception) {
            Log.e("ERROR", "UNREAL EXCEPTION $e ")
            return v
        }
        mTotal = video.duration
        mCurTimeView = v.findViewById(R.id.cur_video_time)
        mAllTimeView = v.findViewById(R.id.all_video_time)
        mSurface = v.findViewById(R.id.surface)
        // Puts the video surface above the window's other surfaces but under regular views, so the
        // controls drawn over it remain visible.
        mSurface!!.setZOrderMediaOverlay(true)

        mPlayButton = v.findViewById(R.id.play)
        mPlayButton!!.setOnClickListener {
            runHideTimer()
            playPause()
        }
        mPlayButton!!.contentDescription = SpacesApp.s(R.string.audio_player_play)
        // The player renders into the surface holder and reports back through this fragment; init
        // starts loading the stream URI of the chosen resolution.
        mPlayer = Playback(requireActivity(), mSurface!!.holder)
        mPlayer!!.setListener(this)
        mPlayer!!.init(res.toString())
        v.findViewById<FrameLayout>(R.id.video_overlay)
            .setOnClickListener { toggleControls() }
        // Each rewind button gets its own detector: single taps toggle controls, double taps move
        // by REWIND_SECONDS backward or forward.
        val fastBackwardDetector = SwipeDetector(-REWIND_SECONDS)
        backwardGestureDetector = GestureDetectorCompat(requireContext(), fastBackwardDetector)
        backwardGestureDetector!!.setOnDoubleTapListener(fastBackwardDetector)
        val fastFwdDetector = SwipeDetector(REWIND_SECONDS)
        forwardGestureDetector = GestureDetectorCompat(requireContext(), fastFwdDetector)
        forwardGestureDetector!!.setOnDoubleTapListener(fastFwdDetector)
        mFastBackward = v.findViewById(R.id.fast_backward)
        mFastBackward!!.alpha = 0f
        mFastBackward!!.setTextColorUno(R.color.colorWhite)
        mFastBackward!!.background = SpacDrawableUtils.getCircleBackground(R.color.action_bar_dark_semi_transparent)
        // When the detector handles a touch, the button is flashed with the seconds skipped in the
        // current run, the opposite direction's count is reset, and its own count resets when the
        // fade finishes. Returning true consumes every touch, so taps on the button never reach
        // the overlay beneath.
        mFastBackward!!.setOnTouchListener(
            View.OnTouchListener { v1: View?, event: MotionEvent ->
                if (backwardGestureDetector != null && backwardGestureDetector!!.onTouchEvent(event) && v1 != null) {
                    v1.alpha = 1f
                    fastFwdDetector.secondsInRow = 0
                    mFastBackward?.text =
                        SpacesApp.s(R.string.seconds_count, fastBackwardDetector.secondsInRow)
                    AnimationTools.vanish(v1) { fastBackwardDetector.secondsInRow = 0 }
                }
                true
            },
        )
        mFastForward = v.findViewById(R.id.fast_forward)
        mFastForward!!.alpha = 0f
        mFastForward!!.setTextColorUno(R.color.colorWhite)
        mFastForward!!.background = SpacDrawableUtils.getCircleBackground(R.color.action_bar_dark_semi_transparent)
        mFastForward!!.setOnTouchListener(
            View.OnTouchListener { v1: View?, event: MotionEvent ->
                if (forwardGestureDetector != null && forwardGestureDetector!!.onTouchEvent(event) && v1 != null) {
                    v1.alpha = 1f
                    fastBackwardDetector.secondsInRow = 0
                    mFastForward?.text =
                        SpacesApp.s(R.string.seconds_count, fastFwdDetector.secondsInRow)
                    AnimationTools.vanish(v1) { fastFwdDetector.secondsInRow = 0 }
                }
                true
            },
        )
        mPrevVideo = v.findViewById(R.id.prev_video)
        mPrevVideo!!.setOnClickListener {
            // Navigation is delegated to the gallery listener on the UI thread; nothing happens if
            // the listener is gone.
            SpacesApp.runUI {
                fullViewActionBarListener.get()?.prevVideo()
            }
        }
        mNextVideo = v.findViewById(R.id.next_video)
        mNextVideo!!.setOnClickListener {
            SpacesApp.runUI {
                fullViewActionBarListener.get()?.nextVideo()
            }
        }
        mProgressBar = v.findViewById(R.id.progressBar)
        mSeekBar = v.findViewById(R.id.seekBar)
        mSeekBar!!.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean,
                ) {
                    // Ignores programmatic progress changes and changes while loading. Progress is
                    // in seek bar steps, so progress 30 seeks to 30000; the seek bar is not
                    // rewritten, to avoid fighting the user's drag.
                    if (mState != 0 && fromUser) {
                        runHideTimer()
                        mPlayer?.seek(progress * 1000)
                        mPosition = (progress * 1000).toLong()
                        setDuration(updateSeekBar = false)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            },
        )
        // Fills the time labels and seek bar range from video.duration before the player reports
        // anything.
        setDuration()
        mBottomBar = v.findViewById(R.id.video_bottombar)

        mResSelector = v.findViewById(R.id.res)
        mResSelector!!.text = video.resolutions[mCurrentResolution].p
        mResSelector!!.setOnClickListener { showResSelector() }
        mCoverView = v.findViewById(R.id.cover)
        // Hidden videos show a blurred preview, and onPlayerReady never auto-plays them.
        if (video.hidden) {
            SpacesApp.loadBlurredPictureInView(video.previewPicture!!, mCoverView)
        } else {
            SpacesApp.loadPictureInView(video.previewPicture!!, mCoverView)
        }

        val actionBarView = v.findViewById<ActionBarView>(R.id.video_action_bar)
        // Captured by the comments click handlers below and replaced when fresher action bar info
        // arrives, so the click always uses the latest URL.
        var commentURL = ""
        // Posted so the root insets are attached by the time they are read; the isAdded check
        // skips a fragment already removed.
        actionBarView.post {
            if (!isAdded) return@post
            val insets = ViewCompat.getRootWindowInsets(v)
            val params = getActionBarParams(
                insets?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom
                    ?: 0,
            )
            actionBarView.layoutParams = params
        }
        mActionBarView = actionBarView
        // Re-applies the bottom margin each time navigation bar insets change, such as on
        // rotation.
        ViewCompat.setOnApplyWindowInsetsListener(v) { _: View?, insets: WindowInsetsCompat ->
            if (!isAdded) return@setOnApplyWindowInsetsListener insets
            mActionBarView!!.layoutParams =
                getActionBarParams(insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom)
            insets
        }
        val parentActionBarInfo = video.parentActionBarInfo
        // Info supplied by the parent screen is used as is; otherwise a local bundle is shown at
        // once and replaced by the server's fuller info when the request succeeds.
        if (parentActionBarInfo != null) {
            mActionBarView!!.setInfo(parentActionBarInfo)
            commentURL = parentActionBarInfo.getString("comment_url")!!
        } else {
            val info = Bundle()
            info.putInt("object_type", video.type)
            info.putInt("object_ext_type", video.extType)
            info.putInt("object_id", video.outerId)
            info.putString("comment_url", video.link)
            info.putInt("comments_cnt", video.commentsCnt)
            info.putString("add_url", video.saveLink)
            val abInfo = ActionBarInfo(info)
            mActionBarView!!.setInfo(abInfo)
            commentURL = abInfo.getString("comment_url")!!
            // Reuses the list's query params when present, adding this file's id and type.
            val queryParams = video.listParams ?: ApiParams()
            queryParams.put("Id", video.outerId)
            queryParams.put("Type", video.type)
            ApiQuery.post(ApiQuery.getAction("api/files"), "getActionBarInfo", queryParams)
                .onSuccess { _: Int, response: JSONObject ->
                    val currentVideo = this@VideoFullViewFragment.video
                    val infoForActionbar = Bundle()
                    infoForActionbar.putInt("object_type", currentVideo!!.type)
                    infoForActionbar.putInt("object_id", currentVideo.outerId)
                    val json = response.getJSONObject("info")
                    if (json.has("votingInfo")) {
                        val votingInfo = json.getJSONObject("votingInfo")
                        // Vote data is keyed by "<outerId>_<type>", so outer id 42 with type 6
                        // reads key "42_6".
                        val rateData =
                            votingInfo.getJSONObject(currentVideo.outerId.toString() + "_" + currentVideo.type)
                        infoForActionbar.putInt(
                            "dislikes",
                            rateData.getInt("dislikes_count"),
                        )
                        infoForActionbar.putInt("likes", rateData.getInt("likes_count"))
                        infoForActionbar.putBoolean(
                            "hide_dislike",
                            rateData.has("hide_dislike") &&
                                rateData.optInt(
                                    "hide_dislike",
                                    0,
                                ) > 0,
                        )
                        // A positive vote marks liked, a negative one disliked, and zero leaves
                        // both unset.
                        val rate = rateData.getInt("vote")
                        if (rate > 0) {
                            infoForActionbar.putBoolean("liked", true)
                        } else if (rate < 0) {
                            infoForActionbar.putBoolean("disliked", true)
                        }
                    }
                    infoForActionbar.putString(
                        "comment_url",
                        json.getString("URL"),
                    )
                    infoForActionbar.putInt(
                        "comments_cnt",
                        json.getInt("commentCnt"),
                    )
                    if (json.has("saveLink")) {
                        infoForActionbar.putString(
                            "add_url",
                            json.getString("saveLink"),
                        )
                    }
                    if (json.optInt("canShare", 0) > 0) {
                        infoForActionbar.putBoolean("canShare", true)
                        infoForActionbar.putString("url", json.getString("URL"))
                    }
                    // The action bar is updated on the UI thread; if the view is gone by then
                    // mActionBarView is null and only commentURL changes.
                    SpacesApp.runUI {
                        val abInfo1 = ActionBarInfo(infoForActionbar)
                        mActionBarView?.setInfo(abInfo1)
                        commentURL = abInfo1.getString("comment_url")!!
                    }
                }
                .onFailure { _, _ -> }
                .execute()
        }
        // Opened from a native file page, comments reopen that file's activity with this video on
        // top of a cleared stack; otherwise they follow commentURL. Both handlers then close this
        // screen.
        if (arguments != null && requireArguments().getBoolean("from_native_file", false)) {
            mActionBarView?.commentsOnClick { view: View ->
                val intent = Intent(view.context, FileActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtra("file_with_url", this@VideoFullViewFragment.video as Parcelable?)
                view.context.startActivity(intent)
                activity?.onBackPressed()
            }
        } else {
            mActionBarView?.commentsOnClick { view: View ->
                MainActivity.redirectOnClick(view, commentURL)
                activity?.onBackPressed()
            }
        }
        return v
    }

    /**
     * Builds bottom action bar params: the theme's actionBarSize converted to pixels, or
     * wrap-content if the attribute does not resolve, placed below the seek bar area and lifted by
     * the navigation bar inset.
     */
    private fun getActionBarParams(bottomInset: Int): RelativeLayout.LayoutParams {
        var actionBarSize = android.R.attr.actionBarSize
        var params: RelativeLayout.LayoutParams
        val tv = TypedValue()
        if (requireActivity().theme.resolveAttribute(actionBarSize, tv, true)) {
            actionBarSize =
                TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
            params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionBarSize)
        } else {
            params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        params.addRule(RelativeLayout.BELOW, R.id.seekBarWrapper)
        params.bottomMargin = bottomInset
        return params
    }

    /**
     * Drops every view reference so callbacks arriving later hit null checks, and releases the
     * player with the listener detached first so no more state callbacks arrive.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        cancelLoads()
        mActionBarView = null
        mBottomBar = null
        mCurTimeView = null
        mAllTimeView = null
        mCoverView = null
        mProgressBar = null
        mPlayButton = null
        mSeekBar = null
        mResSelector = null
        mSurface = null
        forwardGestureDetector = null
        backwardGestureDetector = null
        mFastBackward = null
        mFastForward = null
        mPrevVideo = null
        mNextVideo = null
        if (mPlayer != null) {
            playerReady = false
            mPlayer!!.setListener(null)
            mPlayer!!.stopAndRelease(null)
        }
        mPlayer = null
    }

    /**
     * Tells the gallery this page became visible, together with its page index.
     */
    override fun onResume() {
        super.onResume()
        fullViewActionBarListener.get()?.onFragmentResume(this, position)
    }

    override fun onPause() {
        super.onPause()
        fullViewActionBarListener.get()?.onFragmentStop(this, position)
    }

    /**
     * Also releases the player for a fragment destroyed without its view being destroyed; after
     * onDestroyView mPlayer is already null and this does nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mPlayer != null) {
            playerReady = false
            mPlayer!!.setListener(null)
            mPlayer!!.stopAndRelease(null)
        }
        mPlayer = null
    }

    /**
     * Seeks to a new position from a double tap; landing exactly at the end marks the state as
     * paused so onPlaybackCompleted keeps it paused.
     */
    private fun updatePosition(position: Long, total: Long) {
        mPosition = position
        if (position == mTotal) setState(2)
        mPlayer?.seek(position.toInt())
        if (total != mTotal) mTotal = total
        setDuration()
    }

    /**
     * Swaps the stream: updates the label, then releases the current player and, once release
     * finishes, re-inits it with the new link on the UI thread and restores the saved position.
     * playerReady stays false until the new onPlayerReady.
     */
    private fun changeResolution(which: Int) {
        if (video == null) return
        mCurrentResolution = which
        val res = video!!.resolutions[which]
        mResSelector?.text = res.p
        // Read before release, since position callbacks stop after the player is torn down.
        val currentPosition = mPosition.toInt()
        playerReady = false
        if (mPlayer == null) {
            return
        }
        mPlayer!!.stopAndRelease(
            object : Command() {
                override fun execute() {
                    SpacesApp.runUI {
                        if (mPlayer != null) {
                            mPlayer!!.init(res.link)
                            mPlayer!!.setCurrentPosition(currentPosition)
                        }
                    }
                }
            },
        )
    }

    /**
     * Re-lays out the surface for a new configuration and re-applies the last requested bar
     * dimming for it.
     */
    fun resize(configuration: Configuration?) {
        val size = if (mPlayer != null) mPlayer!!.videoSize else Point()
        // The bitwise or is nonzero when either dimension is, so a player that has not reported a
        // size yet (0 by 0) leaves the layout alone.
        if (0 != size.x or size.y) {
            if (mSurface != null) mSurface!!.post { changeSize(size.x, size.y, configuration) }
        }
        dimStatusBar(lastDim, configuration)
    }

    /**
     * Remembers the last requested dim state so resize can apply it again after a configuration
     * change.
     */
    private var lastDim = false
    /**
     * Hides system bars only in landscape and shows them only in portrait; a request in the other
     * orientation changes nothing except lastDim.
     */
    private fun dimStatusBar(dim: Boolean, configuration: Configuration? = null) {
        lastDim = dim
        SpacesApp.runUI {
            val activity = activity ?: return@runUI
            if (dim) {
                if ((configuration ?: activity.resources.configuration).orientation !=
                    Configuration.ORIENTATION_LANDSCAPE
                ) {
                    return@runUI
                }
                val surface = mSurface ?: return@runUI
                val controller = ViewCompat.getWindowInsetsController(surface) ?: return@runUI
                controller.hide(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.statusBars())
            } else {
                if ((configuration ?: activity.resources.configuration).orientation !=
                    Configuration.ORIENTATION_PORTRAIT
                ) {
                    return@runUI
                }
                val surface = mSurface ?: return@runUI
                val controller = ViewCompat.getWindowInsetsController(surface) ?: return@runUI
                controller.show(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.statusBars())
            }
        }
    }

    /**
     * Scales the surface to the largest size with the video's aspect ratio that fits the screen,
     * and sizes the cover to match.
     */
    private fun changeSize(width: Int, height: Int, config: Configuration? = null) {
        if (activity == null) return
        var deviceWidth = requireActivity().window.decorView.width
        var deviceHeight = requireActivity().window.decorView.height
        var deviceRatio = deviceWidth.toFloat() / deviceHeight
        val vidRatio = width / height.toFloat()
        // The decor view may not have rotated yet. Afterwards deviceHeight holds the screen's
        // horizontal extent, deviceWidth its vertical one, and deviceRatio is horizontal over
        // vertical. A portrait 1080 by 1920 decor with no config swaps to deviceWidth 1920,
        // deviceHeight 1080, ratio 0.5625.
        if (config?.orientation == Configuration.ORIENTATION_LANDSCAPE && deviceRatio < 1 ||
            config?.orientation == Configuration.ORIENTATION_PORTRAIT && deviceRatio > 1
        ) {
            deviceRatio = 1f / deviceRatio
        } else {
            val temp = deviceHeight
            deviceHeight = deviceWidth
            deviceWidth = temp
        }
        mSurface?.let {
            val params = it.layoutParams as FrameLayout.LayoutParams
            // A wider video fills the horizontal extent; otherwise it fills the vertical one. A
            // 16:9 video in that portrait example gets 1080 by 607.
            if (vidRatio > deviceRatio) {
                params.width = deviceHeight
                params.height = (deviceHeight / vidRatio).toInt()
            } else {
                params.width = (vidRatio * deviceWidth).toInt()
                params.height = deviceWidth
            }
            it.layoutParams = params
            // The first sizing reveals the surface and hides the cover unless playback is globally
            // stopped.
            if (it.visibility != View.VISIBLE) {
                it.visibility = View.VISIBLE
                if (!globalStop) mCoverView?.visibility = View.GONE
            }
            // The cover shares the surface's layout params so it overlays exactly the same area.
            mCoverView?.layoutParams = it.layoutParams
        }
    }

    private fun setActionBarStateListener(listener: FullViewActionListener) {
        fullViewActionBarListener = WeakReference(listener)
    }

    /**
     * Does nothing if the state is unchanged. UI updates run on the UI thread and read mState
     * there, so they reflect the latest value when they run.
     */
    private fun setState(state: Int) {
        if (mState == state) return
        mState = state
        SpacesApp.runUI {
            when (mState) {
                2 -> {
                    mPlayButton?.setImageResource(R.drawable.ic_video_play)
                    mPlayButton?.contentDescription =
                        SpacesApp.s(R.string.audio_player_play)
                }

                1 -> {
                    // Entering playing restarts the auto-hide timer, reveals the surface over the
                    // cover and notifies the gallery.
                    runHideTimer()
                    mPlayButton?.setImageResource(R.drawable.ic_video_pause)
                    mPlayButton?.contentDescription =
                        SpacesApp.s(R.string.audio_player_stop)
                    mSurface?.visibility = View.VISIBLE
                    mCoverView?.visibility = View.GONE
                    fullViewActionBarListener.get()?.onVideoPlay()
                }

                0 -> {
                    mPlayButton?.setImageResource(R.drawable.ic_video_pause)
                    mPlayButton?.contentDescription =
                        SpacesApp.s(R.string.audio_player_stop)
                }

                -1 -> {
                    // Stopping resets position and buffered progress, so the seek bar shows the
                    // start again.
                    mPosition = 0
                    setDuration()
                    mSeekBar?.secondaryProgress = 0
                    mPlayButton?.setImageResource(R.drawable.ic_video_play)
                    mPlayButton?.contentDescription =
                        SpacesApp.s(R.string.audio_player_play)
                }
            }
            // Seeking is disabled while stopped, and the spinner shows only while loading.
            mSeekBar?.isEnabled = mState != -1
            mProgressBar?.visibility =
                if (mState == 0) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onStartPlayer() {
        setState(0)
    }

    override fun onPlaybackResumed() {}
    override fun onEndOfBuffer() {}
    override fun onSeekComplete() {}
    override fun onError(code: Int) {}
    /**
     * Keeps the paused state set when updatePosition jumped to the end; otherwise becomes stopped.
     * Controls stay visible with no hide timer.
     */
    override fun onPlaybackCompleted() {
        if (mState != 2) setState(-1)
        sHandler.removeCallbacks(hideControlsRunnable)
        showControls()
    }

    override fun onPlaybackPause() {
        setState(2)
    }

    /**
     * Only touches the UI when position or total actually changed.
     */
    override fun onUpdatePlaybackPosition(position: Int, total: Int) {
        if (mPosition != position.toLong() || mTotal != total.toLong()) {
            mPosition = position.toLong()
            if (total.toLong() != mTotal) mTotal = total.toLong()
            setDuration()
        }
    }

    /**
     * buffered is a percentage; with mTotal 120000 and buffered 50, secondary progress becomes 60.
     */
    override fun onUpdateBuffered(buffered: Int) {
        // the seek bar works in units of 1000 of mTotal
        mSeekBar?.secondaryProgress = (mTotal * buffered / 100 / 1000).toInt()
    }

    override fun onPlaybackPlay() {
        setState(1)
    }

    /**
     * Auto-plays only on the gallery's current page, in the foreground activity, without a global
     * stop and for a non-hidden video; every other case shows the stopped state. The surface is
     * then sized with no configuration, so no orientation correction applies.
     */
    override fun onPlayerReady(width: Int, height: Int) {
        mPrepared = true
        playerReady = true
        if (galleryPrimary && SpacesApp.isCurrentActivity(activity as AppActivity?) &&
            !globalStop &&
            video?.hidden != true
        ) {
            mPlayer?.play()
            setState(1)
        } else {
            setState(-1)
        }
        changeSize(width, height)
    }

    /**
     * Offers every resolution with the current one checked; a choice is saved as the default for
     * all videos, then loaded at once.
     */
    private fun showResSelector() {
        if (activity == null) return
        if (video == null) return
        val size = video!!.resolutions.size
        val strings = arrayOfNulls<String>(size)
        for (i in 0 until size) {
            strings[i] = video!!.resolutions[i].p
        }
        val adapter = ArrayAdapter<String?>(
            requireActivity(),
            R.layout.select_dialog_singlechoice,
            strings,
        )
        AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
            .setTitle(R.string.choose_resolution)
            .setSingleChoiceItems(
                adapter,
                mCurrentResolution,
            ) { dialog: DialogInterface, which: Int ->
                SpacesApp.instance.sharedPreferences.edit()
                    .putInt("current_resolution", which).apply()
                changeResolution(which)
                dialog.dismiss()
            }.show()
    }

    /**
     * Stopped or paused starts playback, playing pauses and notifies the gallery, and loading
     * ignores the tap.
     */
    private fun playPause() {
        when (mState) {
            -1, 2 -> mPlayer?.play()
            1 -> {
                mPlayer?.pause()
                fullViewActionBarListener.get()?.onVideoStop()
            }
        }
    }

    /**
     * Double taps move by a fixed signed number of seconds; secondsInRow sums the seconds actually
     * skipped in a run, which the button shows.
     */
    private inner class SwipeDetector(val seconds: Int) :
        GestureDetector.SimpleOnGestureListener(), GestureDetector.OnDoubleTapListener {
        var secondsInRow: Int = 0
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            toggleControls()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Clamped to the video's range, so the skipped amount can be less than seconds. From
            // position 5000 with seconds -10, newPos is 0 and secondsInRow grows by 5.
            val newPos = max(
                0L,
                min(mPosition + seconds * 1000, mTotal),
            )
            secondsInRow += abs(newPos - mPosition).toInt() / 1000
            SpacesApp.runUI { updatePosition(newPos, mTotal) }
            return true
        }
    }

    private fun setDuration() {
        setDuration(updateSeekBar = true)
    }

    /**
     * Writes time labels and enables a rewind button only when movement in its direction is
     * possible and nothing is loading. updateSeekBar false leaves the bar alone during a user
     * drag.
     */
    private fun setDuration(updateSeekBar: Boolean) {
        val pos = Toolkit.microsecondsToString(mPosition)
        val total = Toolkit.microsecondsToString(mTotal)
        mCurTimeView?.text = pos
        mAllTimeView?.text = total
        mFastBackward?.isEnabled = mPosition != 0L && mState != 0
        mFastForward?.isEnabled = mPosition != mTotal && mState != 0
        if (updateSeekBar) {
            mSeekBar?.let {
                // Seek bar max and progress are in steps of 1000 position units.
                it.max = (mTotal / 1000).toInt()
                it.progress = (mPosition / 1000).toInt()
            }
            mSeekBar?.contentDescription = SpacesApp.s(R.string.from_cnt_str, pos, total)
        }
    }

    /**
     * Restarts the auto-hide countdown of HIDE_DELAY; before the first video loads there is
     * nothing to hide.
     */
    private fun runHideTimer() {
        if (!mPrepared) return
        sHandler.removeCallbacks(hideControlsRunnable)
        sHandler.postDelayed(hideControlsRunnable, HIDE_DELAY.toLong())
    }

    /**
     * Runs only while controls are shown, and before the first load only if hidden is set. Views
     * are changed on the UI thread, while the flag and dimming happen right away.
     */
    private fun hideControls(hidden: Boolean = false) {
        if (mShowControls && (mPrepared || hidden)) {
            SpacesApp.runUI {
                if (!hidden) fullViewActionBarListener.get()?.actionBarHide()
                mBottomBar?.let { AnimationTools.applyOutAnimation(it) }
                (activity as AppActivity?)?.supportActionBar?.hide()
                mPlayButton?.visibility = View.GONE
                mPrevVideo?.visibility = View.GONE
                mNextVideo?.visibility = View.GONE
                mActionBarView?.visibility = View.GONE
            }
            dimStatusBar(true)
            mShowControls = false
        }
    }

    private fun toggleControls() {
        if (mShowControls) hideControls() else showControls()
    }

    /**
     * Restarts the hide timer unless playback is stopped, so controls stay up on a stopped video.
     */
    private fun showControls() {
        if (mShowControls) return
        mShowControls = true
        SpacesApp.runUI {
            fullViewActionBarListener.get()?.actionBarReveal()
            mBottomBar?.let { AnimationTools.applyInAnimation(it, null) }
            (activity as AppActivity?)?.supportActionBar?.show()
            mPlayButton?.visibility = View.VISIBLE
            mPrevVideo?.visibility = View.VISIBLE
            mNextVideo?.visibility = View.VISIBLE
            mActionBarView?.visibility = View.VISIBLE
        }
        dimStatusBar(false)
        if (mState != -1) runHideTimer()
    }

    /**
     * Cancels the cover image load and any pending auto-hide.
     */
    private fun cancelLoads() {
        mCoverView?.let { SpacesApp.cancelLoadPictureInView(it) }
        sHandler.removeCallbacks(hideControlsRunnable)
    }

    /**
     * Plays only if the current player is ready and playback is not globally stopped; otherwise
     * the call does nothing, and onPlayerReady decides later.
     */
    fun start(actionBarHidden: Boolean, globalStop: Boolean = false) {
        if (playerReady && !globalStop) {
            setState(1)
            mPlayer?.play()
            if (mBottomBar != null) {
                if (actionBarHidden) {
                    mBottomBar!!.visibility = View.GONE
                } else mBottomBar!!.visibility = View.VISIBLE
            }
        }
    }

    fun pause() {
        if (mState == 1) mPlayer?.pause()
    }

    /**
     * Pauses if playing and rewinds to the start.
     */
    fun stop() {
        pause()
        mPlayer?.setCurrentPosition(0)
    }

    /**
     * Implemented by the gallery host to handle navigation and to follow playback, page lifecycle
     * and control visibility.
     */
    interface FullViewActionListener {
        fun nextVideo()
        fun prevVideo()
        fun onVideoPlay()
        fun onVideoStop()
        fun onFragmentStop(fragment: VideoFullViewFragment, position: Int)
        fun onFragmentResume(fragment: VideoFullViewFragment, position: Int)
        fun actionBarReveal()
        fun actionBarHide()
    }

    companion object {
        private const val HIDE_DELAY = 5000
        private const val REWIND_SECONDS = 10

        /**
         * One handler on the app's background thread, shared by all instances; it only schedules
         * hideControlsRunnable, whose UI work goes through runUI.
         */
        private val sHandler = Handler(SpacesApp.mBackgroundThread.looper)

        @JvmStatic
        fun create(
            video: VideoModel?,
            listener: FullViewActionListener,
            continueTransition: Boolean,
            actionBarHidden: Boolean,
            fromNativePage: Boolean,
        ): VideoFullViewFragment {
            val fragment = VideoFullViewFragment()
            fragment.setActionBarStateListener(listener)
            fragment.video = video
            val args = Bundle()
            args.putBoolean("continue_transition", continueTransition)
            args.putBoolean("action_bar_hidden", actionBarHidden)
            args.putBoolean("from_native_file", fromNativePage)
            fragment.arguments = args
            return fragment
        }
    }
}
