/*
 * Shows one audio attachment as a row with a seek bar, play button and duration text. The NORMAL,
 * EXTENDED and MINIMIZED types choose the layout and how many extra widgets get wired: MINIMIZED
 * has no title, cover or counters. setModel binds a track and must run before setPosition,
 * setTotal or setState, since those reach setDuration, which dereferences mMusicModel. After that,
 * playback code pushes position, total, buffer and state through the IMusicView overrides.
 * Dragging the seek bar sends the new position to AudioCenter and updates only the text.
 */
package com.mt.app.spaces.views.files

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.main.commands.DownloadCommand
import com.mt.app.spaces.classes.PermissionUtils
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.models.files.MusicModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.CorneredImageView

/**
 * mType is fixed at construction because it picks the inflated layout and decides which optional
 * views exist.
 */
class MusicView @JvmOverloads constructor(context: Context?, private val mType: Int = TYPE.NORMAL) : BaseFileView(context!!), View.OnClickListener, SeekBar.OnSeekBarChangeListener, IMusicView {
    object TYPE {
        const val NORMAL = 0
        const val EXTENDED = 1
        const val MINIMIZED = 2
    }

    private val mSeekBar: SeekBar
    val playButton: AppCompatImageView
    private val mDownloadButton: AppCompatImageView
    val mCopyButton: AppCompatImageView
    private val mDurationView: TextView
    /**
     * Title, cover and counter views stay null for MINIMIZED, whose layout is not searched for
     * them, so every use is gated on mType.
     */
    private var mTitleView: TextView? = null
    private var mCoverView: CorneredImageView? = null
    private var mViewsView: TextView? = null
    private var mCommentsView: TextView? = null
    private var mSharesView: TextView? = null
    /**
     * copy2meState and copiedFileId track whether this track was copied to the user's files; -1
     * means no copy id is known yet.
     */
    var copy2meState = false
    var copiedFileId = -1
    private val mAll: ViewGroup

    private var mMusicModel: MusicTrackModel? = null
    /**
     * mPosition and mTotal use the units passed to setPosition and setTotal; the seek bar counts
     * in thousandths of them.
     */
    private var mPosition: Long = 0
    private var mTotal: Long = 0

    init {
        val inflater = LayoutInflater.from(getContext())
        // The MINIMIZED layout is a different resource, but it must still provide seekBar, play,
        // download, copy2me, duration and all ids.
        if(mType == TYPE.MINIMIZED) {
            inflater.inflate(R.layout.music_view_minimized, this, true)
        } else {
            inflater.inflate(R.layout.music_view, this, true)
        }
        mSeekBar = findViewById(R.id.seekBar)
        mSeekBar.setOnSeekBarChangeListener(this)
        mSeekBar.secondaryProgress = 0
        // The padding gives the thumb 8dp at both ends so it is not clipped at 0 or max.
        mSeekBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        mSeekBar.setPadding(Toolkit.dpToPx(8), 0, Toolkit.dpToPx(8), 0)
        playButton = findViewById(R.id.play)
        mDownloadButton = findViewById(R.id.download)
        mCopyButton = findViewById(R.id.copy2me)
        mDurationView = findViewById(R.id.duration)
        if(mType != TYPE.MINIMIZED) {
            mTitleView = findViewById(R.id.title)
            mCoverView = findViewById(R.id.cover)
            mViewsView = findViewById(R.id.views)
            mCommentsView = findViewById(R.id.comments)
            mSharesView = findViewById(R.id.shares)
            if (mType == TYPE.EXTENDED) {
                mCoverView!!.visibility = View.VISIBLE
                val drawable = SpacesApp.d(R.drawable.ic_views)
                // setCompoundDrawables draws with the drawable's own bounds, so each icon gets
                // explicit 16dp bounds. mutate keeps these bounds and the gray filter off other
                // users of the same resource.
                drawable.mutate().setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
                mViewsView!!.setCompoundDrawables(drawable, null, null, null)
                val commentsDrawable = SpacesApp.d(R.drawable.ic_comments)
                commentsDrawable.mutate().setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
                mCommentsView!!.setCompoundDrawables(commentsDrawable, null, null, null)
                val sharedDrawable = SpacesApp.d(R.drawable.ic_shared)
                sharedDrawable.mutate().setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
                sharedDrawable.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.gray_icon), PorterDuff.Mode.SRC_ATOP)
                mSharesView!!.setCompoundDrawables(sharedDrawable, null, null, null)
                mDownloadButton.visibility = View.VISIBLE
                mCopyButton.visibility = View.VISIBLE
                val params = mDurationView.layoutParams as RelativeLayout.LayoutParams

                params.rightMargin = 0
                mDurationView.layoutParams = params
            } else {
                val params = mDurationView.layoutParams as RelativeLayout.LayoutParams
                // In NORMAL mode the duration is pinned to the right edge, and LEFT_OF is cleared
                // by setting its anchor to 0.
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                params.addRule(RelativeLayout.LEFT_OF, 0)
                mDurationView.layoutParams = params
            }
        }
        mAll = findViewById(R.id.all)
    }

    private fun setDuration() {
        setDuration(true)
    }

    /**
     * The text shows the total while the state is -1 (stopped) and the current position otherwise.
     * All work is posted through runUI, so callers may be off the main thread. With mTotal 180000
     * and mPosition 45000, the bar gets max 180 and progress 45.
     */
    private fun setDuration(withSeekBar: Boolean) {
        SpacesApp.runUI{
            if (mMusicModel!!.state == -1) {
                mDurationView.text = Toolkit.microsecondsToString(mTotal)
            } else {
                mDurationView.text = Toolkit.microsecondsToString(mPosition)
            }
            // The user-drag path passes false, so the bar the user is moving is not reset from the
            // rounded-down mPosition.
            if (withSeekBar) {
                mSeekBar.max = (mTotal / 1000).toInt()
                mSeekBar.progress = (mPosition / 1000).toInt()
            }
        }

    }

    override fun onClick(v: View) {
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user drags are forwarded; programmatic progress changes from setDuration arrive
        // with fromUser false and do not loop back into AudioCenter. Progress 45 becomes mPosition
        // 45000.
        if (fromUser && mMusicModel != null) {
            AudioCenter.instance.setPosition(mMusicModel!!, progress)
            mPosition = (progress * 1000).toLong()
            setDuration(false)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    fun setBackground(background: Int) {
        mAll.background = SpacesApp.d(background)
    }

    override fun setBackground(background: Drawable) {
        mAll.background = background
    }

    /**
     * position goes straight into secondaryProgress, so it must use the same scale as the bar's
     * max.
     */
    override fun setBuffered(position: Int) {
        mSeekBar.secondaryProgress = position
    }

    fun setModel(model: AttachModel.MusicAttachModel) {
        // The old view is detached and the copy state cleared only when a different track (by
        // outerId) is bound. Rebinding the same track keeps its copied/uncopied icon.
        if(mMusicModel != null) {
            if(mMusicModel!!.outerId != model.outerId) {
                if (mMusicModel is MusicModel) {
                    (mMusicModel as MusicModel).setView(null)
                }
                copy2meState = false
                copiedFileId = -1
                mCopyButton.setImageDrawable(SpacesApp.d(R.drawable.ic_plus))
            }
        }
        mMusicModel = model.audio
        mTotal = (mMusicModel!!.duration * 1000).toLong()
        if(mType != TYPE.MINIMIZED) {
            // This gives "Artist - Title" when an artist is present and just the title otherwise.
            mTitleView!!.text = if (TextUtils.isEmpty(mMusicModel!!.getArtist())) mMusicModel!!.getTitle() else ((if (!TextUtils.isEmpty(mMusicModel!!.getArtist())) mMusicModel!!.getArtist() + " - " else "") + mMusicModel!!.getTitle())
        }
        if(mType == TYPE.EXTENDED) {
            val filename = (if (TextUtils.isEmpty(mMusicModel!!.getArtist())) "" else mMusicModel!!.getArtist() + " - ") + mMusicModel!!.getTitle() + "." + model.ext
            val sb = SpannableString(filename)
            val c = SpacesApp.c(R.color.channel)
            // colour the extension together with its leading dot
            sb.setSpan(ForegroundColorSpan(c), sb.length - model.ext!!.length - 1, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            mTitleView!!.text = sb
            val picture = if(mMusicModel is MusicModel) (mMusicModel as MusicModel).previewPictureModel else null
            if(picture != null) {
                SpacesApp.loadPictureInView(picture.URL!!, mCoverView)
            } else {
                mCoverView!!.setImageDrawable(null)
                mMusicModel!!.getAlbumPictureBitmap { bitmap: Bitmap? ->
                    if(bitmap != null && mMusicModel === model.audio) {
                        mCoverView!!.setImageBitmap(bitmap)
                    }
                }
            }
            // The views counter hides with INVISIBLE and keeps its space, while comments and
            // shares use GONE and collapse.
            if(model.audio!!.downloadsCnt > 0) {
                mViewsView?.text = model.audio!!.downloadsCnt.toString()
                mViewsView?.contentDescription = SpacesApp.s(R.string.views_is, model.audio!!.downloadsCnt)
                mViewsView?.visibility = View.VISIBLE
            } else {
                mViewsView?.visibility = View.INVISIBLE
            }
            if(model.audio!!.commentsCnt > 0) {
                mCommentsView?.text = model.audio!!.commentsCnt.toString()
                mCommentsView?.contentDescription = SpacesApp.s(R.string.comment_is, model.audio!!.commentsCnt)
                mCommentsView?.visibility = View.VISIBLE
            } else {
                mCommentsView?.visibility = View.GONE
            }
            if(model.audio!!.sharesCnt > 0) {
                mSharesView!!.text = model.audio!!.sharesCnt.toString()
                mSharesView?.contentDescription = SpacesApp.s(R.string.share_is, model.audio!!.sharesCnt)
                mSharesView!!.visibility = View.VISIBLE
            } else {
                mSharesView!!.visibility = View.GONE
            }
            mDownloadButton.setOnClickListener {
                val audio = model.audio
                if(audio != null) {
                    // The download runs as a DownloadCommand after the storage write permission
                    // check, with request code 2. The context is assumed to be an AppActivity.
                    PermissionUtils.doWithPermissionCheck(context as AppActivity, 2, listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), DownloadCommand(context as AppActivity, Uri.parse(audio.downloadURL)))
                }
            }
            // Only type 6 attachments get the copy toggle. The first tap copies and stores the
            // returned file id; the next tap deletes that id and restores the plus icon.
            if(model.type == 6) {
                mCopyButton.setOnClickListener {
                    if(copy2meState) {
                        FilesController.delete(6, copiedFileId, object : Command() {
                            override fun execute() {
                                SpacesApp.runUI {
                                    mCopyButton.setImageDrawable(SpacesApp.d(R.drawable.ic_plus))
                                    copy2meState = false
                                }
                            }
                        })
                    } else {
                        FilesController.copy2me(0, 0, model.type, model.audio!!.outerId, "", false, { fileId: Int, _: String ->
                            SpacesApp.runUI {
                                mCopyButton.setImageDrawable(SpacesApp.d(R.drawable.ic_ok))
                                copy2meState = true
                                copiedFileId = fileId
                            }
                        })
                    }
                }
                // Dropping ALIGN_PARENT_RIGHT lets the download button sit beside the visible copy
                // button. The else branch pins it right again, because a recycled view may keep
                // the rule from an earlier model.
                val params = mDownloadButton.layoutParams as RelativeLayout.LayoutParams
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                mDownloadButton.layoutParams = params
                mCopyButton.visibility = View.VISIBLE
            } else {
                val params = mDownloadButton.layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                mDownloadButton.layoutParams = params
                mCopyButton.visibility = View.GONE
            }

        }
        // Duration and play state are refreshed for every type, so a reused view shows the new
        // track's values at once.
        setDuration()
        setState(mMusicModel!!.state)
        setOnClickListener {
            // Tapping the row opens FileActivity only when the attachment has a non-empty URL.
            if (!TextUtils.isEmpty(model.URL)) {
                FileActivity.start(context, model, null)
            }
        }
    }

    override fun setPosition(l: Int): MusicView {
        // Unchanged values return early, so repeated player ticks do not post UI work. Returning
        // this allows chained calls.
        if (mPosition == l.toLong()) {
            return this
        }
        mPosition = l.toLong()
        setDuration()
        return this
    }

    /**
     * -1 resets the position to 0, clears buffering and shows the play icon. 0 and 1 show pause,
     * and 2 shows play. Any other value keeps the current icon, but the bar is enabled.
     */
    override fun setState(mState: Int) {
        when (mState) {
            -1 -> {
                mPosition = 0
                setDuration()
                mSeekBar.secondaryProgress = 0
                playButton.setImageResource(R.drawable.ic_audioplayer_play)
                playButton.contentDescription = SpacesApp.s(R.string.audio_player_play)
            }
            0, 1 -> {
                playButton.setImageResource(R.drawable.ic_audioplayer_pause)
                playButton.contentDescription = SpacesApp.s(R.string.audio_player_stop)
            }
            2 -> {
                playButton.setImageResource(R.drawable.ic_audioplayer_play)
                playButton.contentDescription = SpacesApp.s(R.string.audio_player_play)
            }
        }
        // When stopped, the bar is disabled and its thumb made fully transparent, so only the
        // empty track shows.
        if (mState == -1) {
            mSeekBar.isEnabled = false
            mSeekBar.thumb.mutate().alpha = 0
        } else {
            mSeekBar.isEnabled = true
            mSeekBar.thumb.mutate().alpha = 255
        }
    }

    override fun setTotal(l: Int): MusicView {
        // A changed total redraws both the text and the bar's max through setDuration.
        if (mTotal == l.toLong()) {
            return this
        }
        mTotal = l.toLong()
        setDuration()
        return this
    }

    /**
     * This only reveals the button; its click listener is set in setModel for EXTENDED views.
     */
    fun showDownload() {
        mDownloadButton.visibility = View.VISIBLE
    }
}
