/*
 * Expanded audio-player panel that mirrors one MusicTrackModel and sends the user's taps and
 * seek-bar drags to AudioCenter. Callers push playback data in through setTrack, setState,
 * setPosition, setTotal and setBuffered. These update the cached audio, mPosition and mTotal, and
 * setDuration turns them into the time label and seek-bar values on the UI thread. The seek bar
 * counts in thousandths of the cached values, so every transfer between the two divides or
 * multiplies by 1000. Until setTrack has given a non-null track, onClick ignores every button.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.interfaces.ShuffleObserver
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.utils.AudioServiceGetter

/**
 * Inflates audio_center_extended into itself and also acts as the click, seek-bar and shuffle
 * listener for its own child views.
 */
class AudioCenterExtendedView : RelativeLayout, View.OnClickListener, SeekBar.OnSeekBarChangeListener, ShuffleObserver {
    private val mArtistView: TextView
    private val mTitleView: TextView
    private val mPlaylistButton: ImageView
    private val mRepeatButton: ImageView
    private val mShuffleButton: ImageView

    private val mPlayButton: ImageView
    private val mDurationView: TextView
    private val mSeekBar: SeekBar
    private val mProgressView: ProgressBar
    private val mCover: ImageView

    /**
     * Cached playback position and track length, in the units Toolkit.microsecondsToString
     * expects; setDuration reads both.
     */
    private var mPosition: Long = 0
    private var mTotal: Long = 0

    /**
     * The track currently shown; it is replaced only through setTrack.
     */
    var audio: MusicTrackModel? = null
        private set

    /**
     * All three constructors run the same setup: inflate, bind and tint the views, reset to the
     * idle state, then register for shuffle callbacks.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.audio_center_extended, this, true)

        mTitleView = findViewById(R.id.title)
        mTitleView.setTextColor(SpacesApp.c(R.color.colorBlack))

        mArtistView = findViewById(R.id.content)
        mArtistView.setTextColor(SpacesApp.c(R.color.colorBlack))

        mPlayButton = findViewById(R.id.btnPlay)
        mPlayButton.setOnClickListener(this)

        findViewById<ImageView>(R.id.btnPrev).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnFwd).setOnClickListener(this)

        mRepeatButton = findViewById(R.id.btnRepeat)
        mRepeatButton.setOnClickListener(this)

        findViewById<ImageView>(R.id.btnRemove).setOnClickListener(this)

        mShuffleButton = findViewById(R.id.btnShuffle)
        mShuffleButton.setOnClickListener(this)

        mPlaylistButton = findViewById(R.id.btnPlaylist)
        mPlaylistButton.setOnClickListener(this)

        mSeekBar = findViewById(R.id.seekBar)
        mSeekBar.setOnSeekBarChangeListener(this)
        // SRC_ATOP tints only the drawable's opaque pixels, so the bar keeps its shape but takes
        // the app's progress colour.
        mSeekBar.progressDrawable.colorFilter = PorterDuffColorFilter(
            SpacesApp.c(R.color.audio_progress_bar), PorterDuff.Mode.SRC_ATOP
        )

        mProgressView = findViewById(R.id.progressBar)
        mProgressView.progressDrawable.colorFilter = PorterDuffColorFilter(
            SpacesApp.c(R.color.audio_progress_bar), PorterDuff.Mode.SRC_ATOP
        )
        mProgressView.indeterminateDrawable.colorFilter = PorterDuffColorFilter(
            SpacesApp.c(R.color.audio_progress_bar), PorterDuff.Mode.SRC_ATOP
        )

        mDurationView = findViewById(R.id.duration)
        mDurationView.setTextColor(SpacesApp.c(R.color.audio_progress_bar))

        mCover = findViewById(R.id.cover)

        // At this point audio is still null, so setDuration clears the label, and setState(-1)
        // zeroes the position, shows the play icon and disables the seek bar.
        setDuration()
        setState(-1)

        // Registration is what lets onShuffle re-enable the shuffle button after a tap has
        // disabled it.
        AudioCenter.instance.addShuffleObserver(this)
    }

    /**
     * Same setup as the single-argument constructor, for inflation from XML attributes.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.audio_center_extended, this, true)

        mTitleView = findViewById(R.id.title)
        mTitleView.setTextColor(SpacesApp.c(R.color.colorBlack))

        mArtistView = findViewById(R.id.content)
        mArtistView.setTextColor(SpacesApp.c(R.color.colorBlack))

        mPlayButton = findViewById(R.id.btnPlay)
        mPlayButton.setOnClickListener(this)

        findViewById<ImageView>(R.id.btnPrev).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnFwd).setOnClickListener(this)

        mRepeatButton = findViewById(R.id.btnRepeat)
        mRepeatButton.setOnClickListener(this)

        findViewById<ImageView>(R.id.btnRemove).setOnClickListener(this)

        mShuffleButton = findViewById(R.id.btnShuffle)
        mShuffleButton.setOnClickListener(this)

        mPlaylistButton = findViewById(R.id.btnPlaylist)
        mPlaylistButton.setOnClickListener(this)

        mSeekBar = findViewById(R.id.seekBar)
        mSeekBar.setOnSeekBarChangeListener(this)
        mSeekBar.progressDrawable.colorFilter = PorterDuffColorFilter(
            SpacesApp.c(R.color.audio_progress_bar), PorterDuff.Mode.SRC_ATOP
        )

        mProgressView = findViewById(R.id.progressBar)
        mProgressView.progressDrawable.colorFilter = PorterDuffColorFilter(
            SpacesApp.c(R.color.audio_progress_bar), PorterDuff.Mode.SRC_ATOP
        )
        mProgressView.indeterminateDrawable.colorFilter = PorterDuffColorFilter(
            SpacesApp.c(R.color.audio_progress_bar), PorterDuff.Mode.SRC_ATOP
        )

        mDurationView = findViewById(R.id.duration)
        mDurationView.setTextColor(SpacesApp.c(R.color.audio_progress_bar))

        mCover = findViewById(R.id.cover)

        setDuration()
        setState(-1)

        AudioCenter.instance.addShuffleObserver(this)
    }

    /**
     * Same setup as the single-argument constructor, with a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.audio_center_extended, this, true)

        mTitleView = findViewById(R.id.title)
        mTitleView.setTextColor(SpacesApp.c(R.color.colorBlack))

        mArtistView = findViewById(R.id.content)
        mArtistView.setTextColor(SpacesApp.c(R.color.colorBlack))

        mPlayButton = findViewById(R.id.btnPlay)
        mPlayButton.setOnClickListener(this)

        findViewById<ImageView>(R.id.btnPrev).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnFwd).setOnClickListener(this)

        mRepeatButton = findViewById(R.id.btnRepeat)
        mRepeatButton.setOnClickListener(this)

        findViewById<ImageView>(R.id.btnRemove).setOnClickListener(this)

        mShuffleButton = findViewById(R.id.btnShuffle)
        mShuffleButton.setOnClickListener(this)

        mPlaylistButton = findViewById(R.id.btnPlaylist)
        mPlaylistButton.setOnClickListener(this)

        mSeekBar = findViewById(R.id.seekBar)
        mSeekBar.setOnSeekBarChangeListener(this)
        mSeekBar.progressDrawable.colorFilter = PorterDuffColorFilter(
            SpacesApp.c(R.color.audio_progress_bar), PorterDuff.Mode.SRC_ATOP
        )

        mProgressView = findViewById(R.id.progressBar)
        mProgressView.progressDrawable.colorFilter = PorterDuffColorFilter(
            SpacesApp.c(R.color.audio_progress_bar), PorterDuff.Mode.SRC_ATOP
        )
        mProgressView.indeterminateDrawable.colorFilter = PorterDuffColorFilter(
            SpacesApp.c(R.color.audio_progress_bar), PorterDuff.Mode.SRC_ATOP
        )

        mDurationView = findViewById(R.id.duration)
        mDurationView.setTextColor(SpacesApp.c(R.color.audio_progress_bar))

        mCover = findViewById(R.id.cover)

        setDuration()
        setState(-1)

        AudioCenter.instance.addShuffleObserver(this)
    }

    private fun setArtist(text: CharSequence): AudioCenterExtendedView {
        mArtistView.text = text
        return this
    }

    /**
     * Default refresh that redraws both the label and the seek bar.
     */
    private fun setDuration() {
        setDuration(true)
    }

    /**
     * Posts through SpacesApp.runUI, so it can be called from any thread. With a track in state 1
     * or 2 the label shows the elapsed position; in any other state it shows the total length.
     */
    private fun setDuration(updateSeekBar: Boolean) {
        SpacesApp.runUI {
            audio?.let {
                // States 1 and 2 show the current position, others the total length
                mDurationView.text =
                    if (it.state == 1 || it.state == 2) {
                        Toolkit.microsecondsToString(mPosition)
                    } else {
                        Toolkit.microsecondsToString(mTotal)
                    }
            } ?: run {
                mDurationView.text = ""
            }
            mDurationView.invalidate()
            // Callers pass false while the user is dragging, so the bar under the finger is not
            // reset. Example: mTotal 180000000 and mPosition 45000000 give max 180000 and progress
            // 45000.
            if (updateSeekBar) {
                mSeekBar.max = (mTotal / 1000).toInt()
                mSeekBar.progress = (mPosition / 1000).toInt()
            }
        }
    }

    override fun onClick(view: View) {
        // A tap with no track does nothing, including the remove and playlist buttons.
        val audio = this.audio ?: return

        when (view.id) {
            R.id.btnPrev -> AudioCenter.instance.prev()

            R.id.btnPlay -> AudioCenter.instance.toggle(audio)

            R.id.btnFwd -> AudioCenter.instance.next()

            R.id.btnRepeat -> AudioCenter.instance.repeatToggle()

            // Closes the extended panel: hides the activity's audio container, clears
            // AudioCenter.isExtended and shows the drawer again. Nothing happens if there is no
            // last activity or it has no container.
            R.id.btnRemove -> {
                SpacesApp.instance.lastActivity?.let {
                    it.audioContainer?.let { container ->
                        container.visibility = GONE
                        AudioCenter.instance.isExtended = false

                        it.drawer?.visibility = VISIBLE
                    }
                }
            }

            R.id.btnShuffle -> {
                // Disabling the button blocks repeated taps until AudioCenter reports back through
                // onShuffle.
                mShuffleButton.isEnabled = false
                AudioCenter.instance.shuffle()
            }

            // togglePlaylist's result selects the arrow icon and its description. The true branch
            // saves MainActivity's position and the false branch restores it.
            R.id.btnPlaylist ->
                SpacesApp.instance.lastActivity?.let { activity ->
                    if (activity.togglePlaylist()) {
                        mPlaylistButton.setImageResource(R.drawable.ic_arrow_down)
                        mPlaylistButton.contentDescription = SpacesApp.s(R.string.show_playlist)
                        if (activity is MainActivity) {
                            activity.savePosition()
                        }
                    } else {
                        mPlaylistButton.setImageResource(R.drawable.ic_arrow_up)
                        mPlaylistButton.contentDescription = SpacesApp.s(R.string.hide_playlist)
                        if (activity is MainActivity) {
                            activity.restorePosition()
                        }
                    }
                }
        }
    }

    /**
     * Only drags by the user reach AudioCenter. The progress values that setDuration writes arrive
     * here with fromUser false and are ignored, so they are not sent back as seeks. Example:
     * dragging to 45000 seeks there and sets mPosition to 45000000.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        audio?.let {
            if (fromUser) {
                AudioCenter.instance.setPosition(it, progress)
                mPosition = progress.toLong() * 1000
                // Passing false updates only the label, leaving the bar the user is moving alone.
                setDuration(false)
            }
        }
    }

    override fun onShuffle() {
        // Re-enables the shuffle button 300 ms after the shuffle completes, through the app's
        // shared handler.
        SpacesApp.instance.handler.postDelayed({ mShuffleButton.isEnabled = true }, 300)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    /**
     * Divides by 1000 to match the seek bar's scale, the same way setDuration scales mPosition.
     */
    fun setBuffered(p: Int) {
        mSeekBar.secondaryProgress = p / 1000
    }

    /**
     * An unchanged position returns early, so repeated identical updates post no UI work.
     */
    fun setPosition(position: Int): AudioCenterExtendedView {
        if (mPosition == position.toLong()) {
            return this
        }

        mPosition = position.toLong()

        setDuration()
        return this
    }

    /**
     * -1 is the idle reset. 0 and 1 show the pause icon, and 2 shows the play icon. Any other
     * value changes only the seek bar's enabled state and visibility below.
     */
    fun setState(state: Int) {
        SpacesApp.runUI {
            when (state) {
                -1 -> {
                    mPosition = 0
                    setDuration(true)
                    mSeekBar.secondaryProgress = 0
                    mPlayButton.setImageResource(R.drawable.ic_audioplayer_play)
                    mPlayButton.contentDescription = SpacesApp.s(R.string.audio_player_play)
                }

                0,
                1 -> {
                    mPlayButton.setImageResource(R.drawable.ic_audioplayer_pause)
                    mPlayButton.contentDescription = SpacesApp.s(R.string.audio_player_stop)
                }

                2 -> {
                    mPlayButton.setImageResource(R.drawable.ic_audioplayer_play)
                    mPlayButton.contentDescription = SpacesApp.s(R.string.audio_player_play)
                }
            }

            // The bar is disabled only in the idle state. In state 0 a spinner replaces the seek
            // bar, and every other state shows the seek bar and hides the spinner.
            mSeekBar.isEnabled = state != -1
            mSeekBar.visibility = if (state == 0) INVISIBLE else VISIBLE
            mProgressView.visibility = if (state == 0) VISIBLE else INVISIBLE
        }
    }

    fun setTitle(t: CharSequence?): AudioCenterExtendedView {
        mTitleView.text = t

        return this
    }

    /**
     * An unchanged total returns early, the same as in setPosition.
     */
    fun setTotal(total: Int): AudioCenterExtendedView {
        if (mTotal == total.toLong()) {
            return this
        }

        mTotal = total.toLong()

        setDuration()
        return this
    }

    /**
     * Passing the current track again only refreshes its state. A different track replaces audio
     * and reloads its labels, length and cover. A null track clears audio but leaves the old
     * labels and cover on screen.
     */
    fun setTrack(a: MusicTrackModel?) {
        if (a == audio) {
            a?.let { setState(it.state) }
            return
        }

        audio = a

        a?.let {
            // Scales the track's duration by 1000. Example: a duration of 180 gives mTotal 180000,
            // and the seek bar max becomes 180.
            mTotal = (it.duration * 1000).toLong()

            setArtist(it.getArtist())
            setTitle(it.getTitle())
            setDuration()
            setState(it.state)

            // The cover arrives through a callback, so it can appear after the other fields have
            // already been filled in.
            it.getAlbumPictureBitmap { cover ->
                mCover.setImageBitmap(cover)
            }
        }
    }

    fun toggleRepeat() {
        // The icon follows repeat()'s return value. If the service getter returns null, the result
        // is not true, so the button shows the unpushed repeat icon.
        val ass = AudioServiceGetter.get()

        if (ass?.repeat() == true) {
            mRepeatButton.setImageResource(R.drawable.ic_audioplayer_repeat_pushed)
            mRepeatButton.contentDescription = SpacesApp.s(R.string.audio_player_repeat_off)
        } else {
            mRepeatButton.setImageResource(R.drawable.ic_audioplayer_repeat)
            mRepeatButton.contentDescription = SpacesApp.s(R.string.audio_player_repeat_on)
        }
    }
}
