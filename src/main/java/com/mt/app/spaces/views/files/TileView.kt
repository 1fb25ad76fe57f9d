/*
 * Builds a grid tile that shows either a picture or a video attachment, with an optional
 * description and, when showStats is true, comment and like counters. The init block inflates the
 * layout, looks up the child views, and in stats mode adds the frame, margins and counter icons.
 * setModel switches between the picture container and the video view and fills in the text. The
 * setSizeByScreen overloads size the tile as a square fraction of the real screen width.
 * blurPicture and unblurPicture reload the current image with or without blur.
 */
package com.mt.app.spaces.views.files

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.interfaces.BlockView
import com.mt.app.spaces.models.files.ModelForTile
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.base.RoundCountView

class TileView @JvmOverloads constructor(context: Context, private val showStats: Boolean = false) : BaseFileView(context), BlockView {
    private var mModel: ModelForTile? = null
    private lateinit var mPicture: AppCompatImageView
    private lateinit var mPictureContainer: FrameLayout
    private lateinit var mPictureAdult: RoundCountView
    private lateinit var mVideo: VideoAttachmentView
    private lateinit var mDescrView: TextView
    /**
     * Set by withoutDescr(). It is read only in setModel, so it must be set before the model is.
     */
    private var withoutDescr = false
    private var mCommentsView: TextView? = null
    private var mLikesView: TextView? = null

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.tile_view, this, true)
        mPicture = findViewById<View>(R.id.picture) as AppCompatImageView
        mPictureContainer = findViewById<View>(R.id.picture_container) as FrameLayout
        mPictureAdult = findViewById<View>(R.id.picture_adult) as RoundCountView
        mVideo = findViewById<View>(R.id.video) as VideoAttachmentView
        mVideo.smallDuration()
        mVideo.hidePlay()
        mVideo.externalSize()
        mDescrView = findViewById<View>(R.id.descr) as TextView
        // With stats on, the tile gets a framed background and 2dp outer margins. The picture and
        // video get 3dp margins on the top and sides, and the stats row is made visible.
        if (this.showStats) {
            val all = findViewById<View>(R.id.all) as LinearLayout
            all.background = SpacesApp.d(R.drawable.button_view_state_around)
            var paramsAll = all.layoutParams as LinearLayout.LayoutParams
            paramsAll.setMargins(Toolkit.dpToPx(2), Toolkit.dpToPx(2), Toolkit.dpToPx(2), Toolkit.dpToPx(2))
            all.layoutParams = paramsAll
            paramsAll = mPictureContainer.layoutParams as LinearLayout.LayoutParams
            paramsAll.setMargins(Toolkit.dpToPx(3), Toolkit.dpToPx(3), Toolkit.dpToPx(3), 0)
            mPictureContainer.layoutParams = paramsAll
            paramsAll = mVideo.layoutParams as LinearLayout.LayoutParams
            paramsAll.setMargins(Toolkit.dpToPx(3), Toolkit.dpToPx(3), Toolkit.dpToPx(3), 0)
            mVideo.layoutParams = paramsAll
            (findViewById<View>(R.id.stats_layout) as RelativeLayout).visibility = VISIBLE
            mCommentsView = findViewById<View>(R.id.comments) as TextView
            var drawable = SpacesApp.d(R.drawable.ic_comments)
            // setCompoundDrawables draws with the drawable's own bounds, so 16dp bounds are set
            // first.
            drawable.mutate().setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
            mCommentsView!!.setCompoundDrawables(drawable, null, null, null)
            mLikesView = findViewById<View>(R.id.likes) as TextView
            drawable = SpacesApp.d(R.drawable.ic_vote_up)
            drawable.mutate().setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
            mLikesView!!.setCompoundDrawables(drawable, null, null, null)
        }
    }

    fun blurPicture(model: ModelForTile) {
        // For video tiles, this sets the video view's hidden flag and reloads its image. Other
        // tiles reload tileLink through the blurred loader on the UI thread, so tileLink must be
        // non-null.
        if (model is AttachModel.VideoAttachModel) {
            mVideo.hidden(true)
            mVideo.invalidateImage()
        } else
            SpacesApp.runUI { SpacesApp.loadBlurredPictureInView(model.tileLink!!, mPicture) }
    }

    override fun changed(): Boolean {
        return false
    }

    override fun getObjectHeight(): Double {
        // Falls back to 200 when there is no model or the dimension is 0. getRatio always reports
        // 1.0, so the tile counts as square.
        return if (mModel != null) (if (mModel!!.height != 0) mModel!!.height else 200).toDouble() else 200.0
    }

    override fun getObjectWidth(): Double {
        return if (mModel != null) (if (mModel!!.width != 0) mModel!!.width else 200).toDouble() else 200.0
    }

    override fun getRatio(): Double {
        return 1.0
    }

    fun setModel(model: ModelForTile) {
        mModel = model
        val isVideo = model is AttachModel.VideoAttachModel
        // Picture and video tiles share this view: one container is shown and the other hidden.
        // The video view is made non-clickable, so it does not consume taps itself. model.video
        // must be non-null.
        if (isVideo) {
            mPictureContainer.visibility = GONE
            model as AttachModel.VideoAttachModel
            val video = model.video
            mVideo.setVideo(video!!)
            mVideo.visibility = VISIBLE
            mVideo.isClickable = false
            mVideo.invalidateImage()
            mVideo.contentDescription = model.name
        } else {
            // Hidden models load blurred, as in blurPicture. tileLink must be non-null. The adult
            // badge follows isAdult.
            if (model.hidden)
                SpacesApp.loadBlurredPictureInView(model.tileLink!!, mPicture)
            else
                SpacesApp.loadPictureInView(model.tileLink!!, mPicture)
            mPictureContainer.visibility = VISIBLE
            mVideo.visibility = GONE
            if (model.isAdult)
                mPictureAdult.visibility = VISIBLE
            else
                mPictureAdult.visibility = GONE
            // Only picture attachments get an accessibility description here; other non-video
            // models keep the image view's previous one.
            if (model is AttachModel.PictureAttachModel) mPicture.contentDescription = model.name
        }
        // The description is shown only when it is non-empty and withoutDescr() was not called.
        // Otherwise it is removed from the layout.
        if (!TextUtils.isEmpty(model.descr) && !withoutDescr) {
            val descr = Toolkit.prepareTextForView(model.descr!!, mDescrView)
            mDescrView.text = descr
            mDescrView.visibility = VISIBLE
        } else mDescrView.visibility = GONE
        if (showStats) {
            // Zero counts use INVISIBLE rather than GONE, so each counter keeps its place in the
            // stats row.
            if (model.commentsCnt > 0) {
                mCommentsView?.text = model.commentsCnt.toString()
                mCommentsView?.visibility = VISIBLE
                mCommentsView?.contentDescription = SpacesApp.s(R.string.comments_is, model.commentsCnt)
            } else mCommentsView?.visibility = INVISIBLE
            if (model.likesCnt > 0) {
                mLikesView?.text = model.likesCnt.toString()
                mLikesView?.visibility = VISIBLE
                mLikesView?.contentDescription = SpacesApp.s(R.string.vote_for_is, model.likesCnt)
            } else mLikesView?.visibility = INVISIBLE
        }
        // The video height is rescaled to the model's aspect, using the width already in the
        // layout params. For example, width 360 with a 1920x1080 model gives 360*1080/1920 = 202.
        // setSizeByScreen should run before setModel so that this width is set.
        if (isVideo && mModel!!.height != 0 && mModel!!.width != 0) {
            val lp = mVideo.layoutParams
            val paramsVideo = if (lp is LinearLayout.LayoutParams) lp else null
            if (paramsVideo != null) {
                paramsVideo.height = (paramsVideo.width * (mModel!!.height.toDouble() / mModel!!.width)).toInt()
                mVideo.layoutParams = paramsVideo
            }
        }
    }

    /**
     * Shrinks the ratio so that ceil(1/ratio) tiles plus count+1 margins fill the screen width.
     * With ratio 0.25, margin 8px and a width of 1080, count is 4 and the ratio becomes 0.25 -
     * 8*5/4/1080 ≈ 0.2407, about 260px per tile, and 4*260 + 5*8 = 1080.
     */
    fun setSizeByScreen(ratio: Double, marginPx: Int) {
        val screenSize = Toolkit.realScreenSize
        val count = kotlin.math.ceil((1 / ratio)).toInt().toDouble()
        setSizeByScreen(ratio - marginPx * (1.0 + count) / count / screenSize.x, false)
    }

    fun setSizeByScreen(ratio: Double, checkSize: Boolean) {
        val screenSize = Toolkit.realScreenSize
        // With checkSize, i is how many 120dp tiles fit across the screen. If more fit than
        // ceil(1/ratio), the picture uses 1/i instead. For example, 1080px at 3x density gives i =
        // 3, so a ratio of 0.5 becomes 1/3, or 360px. The video view always keeps the given ratio.
        var i = if (checkSize) kotlin.math.ceil(screenSize.x.toFloat() / Toolkit.dpToPx(120)).toInt() else 0
        val r = if (checkSize && i > kotlin.math.ceil(1.div(ratio)).toInt())
            1.0/i
        else
            ratio
        val params = LinearLayout.LayoutParams((screenSize.x * r.toFloat()).toInt(), (screenSize.x * r.toFloat()).toInt())
        // New params replace the old ones, so the existing margins are copied over. The casts need
        // both containers' params to be LinearLayout.LayoutParams.
        val margins = mPictureContainer.layoutParams
        val paramsW = margins as LinearLayout.LayoutParams
        params.setMargins(paramsW.leftMargin, paramsW.topMargin, paramsW.rightMargin, paramsW.bottomMargin)
        mPictureContainer.layoutParams = params
        val par2 = LinearLayout.LayoutParams((screenSize.x * ratio.toFloat()).toInt(), (screenSize.x * ratio.toFloat()).toInt())
        val margins2 = mVideo.layoutParams
        val paramsW2 = margins2 as LinearLayout.LayoutParams
        par2.setMargins(paramsW2.leftMargin, paramsW2.topMargin, paramsW2.rightMargin, paramsW2.bottomMargin)
        mVideo.layoutParams = par2
    }

    fun unblurPicture(model: ModelForTile) {
        // This mirrors blurPicture: video tiles clear the hidden flag and reload, and picture
        // tiles reload tileLink unblurred on the UI thread.
        if (model is AttachModel.VideoAttachModel) {
            mVideo.hidden(false)
            mVideo.invalidateImage()
        } else
            SpacesApp.runUI { SpacesApp.loadPictureInView(model.tileLink!!, mPicture) }
    }

    fun withoutDescr() {
        withoutDescr = true
    }
}
