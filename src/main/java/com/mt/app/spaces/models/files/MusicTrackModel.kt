/*
 * Abstract base for a playable track, which supplies its duration, url, cover, artist and title
 * through its subclasses. Changes to the state property are passed to the last activity's audio
 * views and to the AudioCenter singleton, each state choosing which calls are made. The album
 * cover is loaded at most once at a time through Picasso, and callers wait in a queue until the
 * bitmap or a fallback icon is ready. Playback time and buffering callbacks update the activity's
 * extended audio view and notify AudioCenter.
 */
package com.mt.app.spaces.models.files

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.text.TextUtils

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.PJModel
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import kotlin.Unit

import org.json.JSONObject

@Suppress("unused")
abstract class MusicTrackModel : BaseModel {
    companion object {

        const val STATE_STOP = -1
        const val STATE_PENDING = 0
        const val STATE_PLAY = 1
        const val STATE_PAUSE = 2

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<MusicTrackModel>()
    }

    /**
     * Starts at -1, which equals STATE_STOP.
     */
    protected var mState: Int = -1
    private var mTarget: Target? = null
    /**
     * Callbacks waiting for a cover load that is still in progress; they are cleared after each
     * success or failure.
     */
    private val mListeners = ArrayList<Function1<Bitmap, Unit>>()
    private var mAlbumPicture: Bitmap? = null
    /**
     * Stops a second request while one is in progress; only a failure resets it, because after a
     * success the cached bitmap answers every call.
     */
    private var mLoading: Boolean = false

    abstract val duration: Long

    fun coverLoaded(): Boolean {
        return mAlbumPicture != null
    }

    fun getCover(): Bitmap? = mAlbumPicture

    constructor(json: JSONObject) : super(json)

    constructor()

    abstract fun getArtist(): String

    abstract fun getTitle(): String

    abstract val url: String?

    abstract val cover: String?

    open var state: Int
        get() = mState
        set(value) {
            // Setting the current value does nothing. mState changes even with no activity, but
            // the views and AudioCenter are told only when an activity exists. PENDING starts the
            // load indicator and shows the track. PLAY ends the load indicator after PENDING and
            // otherwise shows the track. PAUSE and STOP both stop it.
            val oldState = mState
            if (value == oldState)
                return
            mState = value
            val currentActivity = SpacesApp.getInstance().lastActivity
            if (currentActivity != null) {
                if (currentActivity.getAudioCenterExtendedView() != null) {
                    currentActivity.getAudioCenterExtendedView()!!.setState(mState)
                }
                when (mState) {
                    STATE_PENDING -> {
                        AudioCenter.getInstance().onMusicLoadStart()
                        currentActivity.setTrack(this)
                    }
                    STATE_PLAY -> {
                        if (oldState == STATE_PENDING) {
                            AudioCenter.getInstance().onMusicLoadEnd()
                        } else {
                            currentActivity.setTrack(this)
                        }
                    }
                    STATE_PAUSE, STATE_STOP -> currentActivity.stopTrack()
                }
            }
        }

    fun onStateChanged(state: Int) {
        this.state = state
    }

    /**
     * A cached bitmap is delivered at once; otherwise the callback is queued and only the first
     * caller starts a load. An empty cover URL delivers the fallback icon synchronously and caches
     * it. On failure, queued callbacks get the fallback, which is not cached, and mLoading is
     * reset so a later call retries. The Target is kept in a field because Picasso holds Targets
     * only weakly.
     */
    @Synchronized
    fun getAlbumPictureBitmap(function: (Bitmap) -> Unit) {
        if (mAlbumPicture != null) {
            function(mAlbumPicture!!)
            return
        }
        mListeners.add(function)
        if (!mLoading) {
            mLoading = true
            mTarget = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    mAlbumPicture = bitmap
                                    ?: BitmapFactory.decodeResource(SpacesApp.getInstance().resources, R.drawable.ic_music_none)

                    for (listener in mListeners) {
                        listener(mAlbumPicture!!)
                    }
                    mListeners.clear()
                }

                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                    mLoading = false
                    val fallback = BitmapFactory.decodeResource(SpacesApp.getInstance().resources, R.drawable.ic_music_none)
                    val pending = ArrayList(mListeners)
                    mListeners.clear()
                    for (listener in pending) {
                        listener(fallback)
                    }
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }
            }
            val url = cover
            if (TextUtils.isEmpty(url)) {
                mTarget!!.onBitmapLoaded(null, null)
                return
            }
            SpacesApp.loadPictureWithCommand(url!!, mTarget)
        }
    }

    /**
     * Uses lastActivity; the extended view is updated only while this track is playing, and
     * AudioCenter is notified only when an activity exists.
     */
    open fun onTimeChangedListener(cur: Int, total: Int) {
        val currentActivity = SpacesApp.getInstance().lastActivity
        if (currentActivity != null) {
            if (currentActivity.getAudioCenterExtendedView() != null && AudioCenter.getInstance().isPlaying(this)) {
                currentActivity.getAudioCenterExtendedView()!!.setTotal(total)
                currentActivity.getAudioCenterExtendedView()!!.setPosition(cur)
            }
            AudioCenter.getInstance().onTimeChanged(cur, total)
        }
    }

    /**
     * Uses currentActivity rather than lastActivity. The math narrows duration to Int first, so
     * duration 200000 at 25 percent gives 50000.
     */
    open fun onBufferingUpdate(percent: Int) {
        val currentActivity = SpacesApp.getInstance().currentActivity
        if (currentActivity != null) {
            if (currentActivity.getAudioCenterExtendedView() != null && duration != 0L) {
                currentActivity.getAudioCenterExtendedView()!!.setBuffered(duration.toInt() * percent / 100)
            }
            AudioCenter.getInstance().onBuffering(percent)
        }
    }

    /**
     * Shows this track in the extended audio view, if there is one, and in the activity itself.
     */
    fun show() {
        val currentActivity = SpacesApp.getInstance().lastActivity
        if (currentActivity != null) {
            if (currentActivity.getAudioCenterExtendedView() != null) {
                currentActivity.getAudioCenterExtendedView()!!.setTrack(this)
            }
            currentActivity.setTrack(this)
        }
    }
}
