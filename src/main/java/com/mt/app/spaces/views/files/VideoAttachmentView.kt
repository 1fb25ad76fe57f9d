/*
 * Shows a video preview tile (cover picture, duration label, adult badge and play icon) for either
 * a VideoModel or an ExternalVideoModel, and opens the matching player on click. A setter binds
 * the model, and onMeasure then sizes the tile from the model's site-unit dimensions and an aspect
 * ratio. onLayout starts loading the cover while nothing is loading or loaded, passing this view
 * as the Picasso callback. onSuccess then records the bitmap's real ratio and, if it differs from
 * the measured one, flags the change and asks for a new layout. The next onMeasure uses that ratio
 * and clears the flag.
 */
package com.mt.app.spaces.views.files

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.YoutubeVideoActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.interfaces.AttachmentViewInterface
import com.mt.app.spaces.interfaces.BlockView
import com.mt.app.spaces.interfaces.ListCompiler
import com.mt.app.spaces.models.files.ExternalVideoModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.RoundCountView
import com.squareup.picasso.Callback
import kotlin.math.abs

class VideoAttachmentView : RelativeLayout, View.OnClickListener, BlockView, AttachmentViewInterface, Callback {
    /**
     * Fallback ratio, used only when neither the loaded bitmap nor the model gives usable
     * dimensions; the setters overwrite it.
     */
    private var mRatio = 16.0 / 9
    /**
     * Width over height of the size last set in onMeasure, compared against the bitmap ratio in
     * onSuccess.
     */
    private var measuredRatio = 0.0
    /**
     * Stays 0 until a cover bitmap loads, so getRatio falls back to the model dimensions first.
     */
    private var realBitmapRatio = 0.0

    /**
     * Prefers the loaded bitmap, then the model's width over height (e.g. 640x480 gives 1.33),
     * then mRatio when either side is 0.
     */
    override fun getRatio(): Double = if (realBitmapRatio > 0.0)
        realBitmapRatio
    else {
        val height = mVideo?.height ?: mExternalVideo?.height ?: 0
        val width  = mVideo?.width  ?: mExternalVideo?.width  ?: 0
        if (width == 0 || height == 0) mRatio else width.toDouble() / height
    }

    private var mCover: CorneredImageView? = null
    private var mPlay: AppCompatImageView? = null
    private var mLoading = false
    private var mLoaded = false
    private var mAdultView: RoundCountView? = null
    private var mDuration: TextView? = null
    private var mVideo: VideoModel? = null
    private var mList: ArrayList<VideoModel> = arrayListOf()
    private var mListCompiler: ListCompiler<VideoModel>? = null
    private var mPositionInList = 0
    private var mExternalVideo: ExternalVideoModel? = null
    private var mNativeVideo = false
    private var mExternalSize = false

    /**
     * Set when the loaded cover's shape no longer matches the measured size, and cleared at the
     * start of every measure pass.
     */
    private var isChanged = false

    override fun changed() = isChanged

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        init()
    }

    constructor(context: Context, ratio: Double): super(context) {
        mRatio = ratio
        init()
    }

    constructor(context: Context, ratio: Double, video: VideoModel): super(context) {
        mRatio = ratio
        init()
        setVideo(video)
    }

    /**
     * Must run before any setter, because the child views the setters touch are only looked up
     * here.
     */
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.video_attachment, this, true)
        isClickable = false

        mCover = findViewById<CorneredImageView>(R.id.cover).apply {
            setRadius(0)
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = SpacesApp.s(R.string.video)
        }
        mAdultView = findViewById(R.id.video_adult)
        mPlay = findViewById(R.id.play)
        mDuration = findViewById(R.id.duration)
    }

    fun nativeVideo() { mNativeVideo = true }

    fun setPositionInList(positionInList: Int) {
        mPositionInList = positionInList
    }

    fun setList(list: ArrayList<VideoModel>) { mList = list }

    fun setListCompiler(compiler: ListCompiler<VideoModel>?) { mListCompiler = compiler }

    /**
     * Shrinks the duration badge to 2dp padding and small text, for compact tiles.
     */
    fun smallDuration() {
        mDuration!!.setPadding(Toolkit.dpToPx(2), Toolkit.dpToPx(2), Toolkit.dpToPx(2), Toolkit.dpToPx(2))
        mDuration!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.small_text_size).toFloat())
    }

    fun setExternalVideo(video: ExternalVideoModel?) {
        mExternalVideo = video
        // 4:3 becomes the fallback ratio for external videos whose dimensions are missing.
        mRatio = 4.0 / 3
        mDuration!!.text = Toolkit.microsecondsToString(mExternalVideo!!.duration)
        setOnClickListener(this)
        mAdultView!!.visibility = View.GONE
    }

    fun setVideo(video: VideoModel) {
        mVideo = video
        mRatio = 16.0 / 9
        mDuration!!.text = Toolkit.microsecondsToString(mVideo!!.duration)
        // The adult badge is shown or hidden on every bind, so a recycled view does not keep the
        // previous video's state.
        if (video.isAdult) mAdultView!!.visibility = View.VISIBLE else mAdultView!!.visibility = View.GONE
        setOnClickListener(this)
    }

    /**
     * For a portrait bitmap (ratio between 0.01 and 1) the model width is scaled down, e.g. 0.5
     * and 400 give 200. Otherwise the model width is used, or 200 when no model is set.
     */
    override fun getObjectWidth() = (if (mVideo != null) mVideo!!.width.toDouble() else if (mExternalVideo != null) mExternalVideo!!.width.toDouble() else null)
            .let { width ->
                if (realBitmapRatio < 1.0 && realBitmapRatio > 0.01) realBitmapRatio * (width ?: 0.0)
                else width ?: 200.0
            }

    /**
     * For a landscape bitmap the model height is divided by the ratio, e.g. 300 and 2.0 give 150.
     * Otherwise the model height is used, or 200 when no model is set.
     */
    override fun getObjectHeight() = (if (mVideo != null) mVideo!!.height.toDouble() else if (mExternalVideo != null) mExternalVideo!!.height.toDouble() else null)
            .let { height ->
                if (realBitmapRatio > 1.0) (height ?: 0.0) / realBitmapRatio
                else height ?: 200.0
            }

    override fun onSuccess() {
        mLoading = false
        mLoaded  = true
        realBitmapRatio = mCover!!.getBitmapRatio().toDouble()
        // A gap above 0.05 (e.g. measured 1.78 against bitmap 1.33) triggers a relayout, so the
        // tile takes the picture's real shape; smaller gaps are ignored.
        if (abs(realBitmapRatio - measuredRatio) > 0.05) {
            isChanged = true
            SpacesApp.runUI {
                requestLayout()
                invalidate()
            }
        }
    }

    override fun onError(e: Exception) {
        mLoading = false
        mLoaded  = false
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // Retries the cover load on each layout until a load succeeds.
        if (!mLoading && !mLoaded) {
            invalidateImage()
        }
    }

    fun externalSize() { mExternalSize = true }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        isChanged = false
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The third value is true whenever any model is set; only then is the size derived from
        // model data.
        val (height, width, external) = when {
            mVideo != null -> Triple(mVideo!!.height, mVideo!!.width, true)
            mExternalVideo != null -> Triple(mExternalVideo!!.height, mExternalVideo!!.width, true)
            else -> Triple(0, 0, false)
        }

        var realHeight = Toolkit.dpToPx(Toolkit.siteUnitsToDp(height))
        // width of the model itself, before it is derived from the height
        val sourceWidth = Toolkit.dpToPx(Toolkit.siteUnitsToDp(width))
        var realWidth: Int

        // With no model, or after externalSize(), the size chosen by super.onMeasure is kept.
        if (!external || mExternalSize) {
            realWidth = measuredWidth
            realHeight = measuredHeight
        } else {
            // With no width, it is derived from the height and ratio, then capped at the available
            // width. For example, 300px at 16:9 gives 533; against a 400px spec the height becomes
            // 225 and the width 400.
            if (sourceWidth == 0) {
                if (realHeight != 0 && getRatio() > 0) {
                    realWidth = (getRatio() * realHeight).toInt()
                    val measure = MeasureSpec.getSize(widthMeasureSpec)
                    if (realWidth > measure) {
                        realHeight = (realHeight * (measure.toDouble() / realWidth)).toInt()
                        realWidth = measure
                    }
                } else {
                    realWidth = measuredWidth
                }
            } else {
                realWidth = sourceWidth
            }
            // With no height, it is derived from the width and ratio, then capped at the available
            // height, with the width shrunk by the same factor.
            if (realHeight == 0) {
                if (sourceWidth != 0 && getRatio() > 0) {
                    realHeight = (sourceWidth / getRatio()).toInt()
                    val height2 = MeasureSpec.getSize(heightMeasureSpec)
                    if (realHeight > height2) {
                        realWidth = (realWidth * (height2.toDouble() / realHeight)).toInt()
                        realHeight = height2
                    }
                } else {
                    realHeight = measuredHeight
                }
            }
        }

        measuredRatio = (realWidth.toFloat() / realHeight).toDouble()
        setMeasuredDimension(realWidth, realHeight)
    }

    fun invalidateImage() { run {
        // VideoModel uses its tiny preview and external videos their full preview; with no link
        // nothing is loaded.
        val link = if (mVideo != null) mVideo!!.previewTinyPicture else if (mExternalVideo != null) mExternalVideo!!.previewPicture else null
        SpacesApp.runUI {
            if (!link.isNullOrEmpty())
                // Hidden videos get a blurred cover. Passing this as the callback routes the
                // result to onSuccess or onError.
                if (mVideo != null && mVideo!!.hidden) SpacesApp.loadBlurredPictureInView(link, mCover, this)
                else SpacesApp.loadPictureInView(link, mCover, this)
        }
    } }

    /**
     * Only updates the model flag; the cover changes on the next invalidateImage call.
     */
    fun hidden(hidden: Boolean) {
        if (mVideo != null) mVideo!!.hidden = hidden
    }

    fun hidePlay() { mPlay!!.visibility = View.GONE }

    override fun onClick(v: View) {
        val context = SpacesApp.context(v.context)
        if (mVideo != null) {
            // A compiler, when set, rebuilds the list on every click, replacing any list given
            // through setList.
            if (mListCompiler != null) mList = mListCompiler!!.compile()
            SpacesApp.instance.currentActivity?.showVideo(mList, mVideo!!, mNativeVideo)
        } else if (mExternalVideo != null) {
            Intent(context, YoutubeVideoActivity::class.java).apply {
                putExtra("external_video", mExternalVideo as Parcelable)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Starting an activity from a non-activity context requires a new task.
                if (context !is AppCompatActivity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(this)
            }
        }
    }
}
