/*
 * Wraps an Android MediaPlayer that plays a URL or a content/file Uri onto an optional
 * SurfaceHolder, and forwards player events to a weakly held PlayerStateListener. init creates the
 * player and starts asynchronous preparation; positions requested before preparation finishes are
 * kept in seekTo and applied in onPlayerPrepared. play, pause and stopAndRelease call the player
 * on a background thread through SpacesApp.runBackground, then notify the listener on the UI
 * thread. A main-looper handler reports the playback position every 200 ms while the player is
 * playing. Surface callbacks attach and detach the display; if a surface is created while playing,
 * the player is rebuilt from the stored data source and resumes at the saved position.
 */
package com.mt.app.spaces.classes.media

import android.content.Context
import android.graphics.Point
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.SurfaceHolder
import android.webkit.URLUtil
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import java.lang.ref.WeakReference

class Playback(context: Context, surfaceHolder: SurfaceHolder?) : SurfaceHolder.Callback {

    companion object {
        /**
         * Matched against the what code given to the info listener in initHWPlayer.
         */
        private const val END_OF_BUFFER = 701
        private const val PLAYBACK_RESUMED = 702
    }

    interface PlayerStateListener {
        fun onError(value: Int)
        fun onUpdatePlaybackPosition(position: Int, total: Int)
        fun onUpdateBuffered(value: Int)
        fun onPlaybackPlay()
        fun onPlaybackPause()
        fun onPlaybackCompleted()
        fun onPlayerReady(width: Int, height: Int)
        fun onStartPlayer()
        fun onSeekComplete()
        fun onEndOfBuffer()
        fun onPlaybackResumed()
    }

    /**
     * Self-rescheduling poll: a tick that finds the Playback collected or player null returns
     * before rescheduling, which ends the loop for good, so the player must be set before the
     * first tick is handled.
     */
    private class CHandler(looper: Looper, playback: Playback) : Handler(looper) {
        private val mPlayback: WeakReference<Playback> = WeakReference(playback)
        override fun handleMessage(msg: Message) {
            val playback: Playback = mPlayback.get() ?: return
            val player = playback.player ?: return
            val listener = playback.listenerRef.get()
            if (listener != null) {
                val pl = player
                SpacesApp.runBackground {
                    var playing = false
                    try {
                        playing = pl.isPlaying
                    } catch (ignored: Exception) {
                    }
                    if (playing) {
                        // Reading the position or duration can throw if the player has been
                        // released meanwhile; that tick then reports nothing.
                        val p = try { pl.currentPosition } catch (ignored: Exception) { return@runBackground }
                        val d = try { pl.duration } catch (ignored: Exception) { return@runBackground }
                        SpacesApp.runUI {
                                try {
                                    listener.onUpdatePlaybackPosition(p, d)
                                } catch (e: Exception) {
                                    Log.e("ERROR", "Problem with player listener $e")
                                }
                        }
                    }
                }
            }
            // Schedules the next tick, giving roughly five position updates per second.
            sendEmptyMessageDelayed(0, 200)
        }
    }

    private val contextRef: WeakReference<Context> = WeakReference(context)
    /**
     * Held weakly, so the caller must keep its own strong reference or events stop arriving.
     */
    private var listenerRef: WeakReference<PlayerStateListener?> = WeakReference(null)
    private var player: MediaPlayer? = null
    private var holder: SurfaceHolder?
    private var dataSource: String? = null
    /**
     * Last buffered percentage passed to the listener, used to filter large jumps.
     */
    private var prevBufPercent = 0
    /**
     * Pending position in milliseconds to apply once prepared; 0 means none.
     */
    private var seekTo = 0
    private var mPrepared = false
    private var surfaceReady = false
    /**
     * Set by the error listener and never cleared, so videoSize stays 0x0 afterwards.
     */
    private var haveError = false


    init {
        this.holder = surfaceHolder
        // A null surfaceHolder throws here, so callers must pass one despite the nullable type.
        holder!!.addCallback(this)
        CHandler(Looper.getMainLooper(), this).sendEmptyMessage(0)
    }

    private fun initHWPlayer(paramString: String?) {
        try {
            mPrepared = false
            val player = MediaPlayer()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            // Valid URLs go straight to MediaPlayer; anything else is parsed as a Uri and resolved
            // through the context. If the context is gone, this returns without storing the
            // player.
            if (URLUtil.isValidUrl(paramString)) {
                player.setDataSource(paramString)
            } else {
                val context = contextRef.get() ?: return
                player.setDataSource(context, Uri.parse(paramString))
            }
            player.setOnPreparedListener { onPlayerPrepared() }
            player.setOnBufferingUpdateListener { _, percent ->
                if (percent - prevBufPercent > 80) return@setOnBufferingUpdateListener
                val listener = listenerRef.get()
                listener?.onUpdateBuffered(percent)
                prevBufPercent = percent
            }
            player.setOnCompletionListener {
                val listener = listenerRef.get()
                listener?.onPlaybackCompleted()
            }
            // Returning true marks the error as handled, so MediaPlayer does not follow it with a
            // completion callback.
            player.setOnErrorListener { _, what, _ ->
                val listener = listenerRef.get()
                // Only the unknown-error code reaches the listener; other codes just set
                // haveError.
                if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                    listener?.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN)
                }
                haveError = true
                true
            }
            player.setOnInfoListener { _, what, _ ->
                val listener = listenerRef.get()
                if (what == END_OF_BUFFER && listener != null) {
                    listener.onEndOfBuffer()
                }
                if (what == PLAYBACK_RESUMED && listener != null) {
                    listener.onPlaybackResumed()
                }
                true
            }
            player.setOnSeekCompleteListener {
                val listener = listenerRef.get()
                listener?.onSeekComplete()
            }
            // Returns at once; onPlayerPrepared runs later, after this.player is assigned below.
            player.prepareAsync()
            this.player = player
            val listener = this.listenerRef.get()
            listener?.onStartPlayer()
        } catch (e: Exception) {
            e.printStackTrace()
            // Setup failures reach the listener as an unknown error, on the UI thread.
            SpacesApp.runUI {
                listenerRef.get()?.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN)
            }
        }
    }

    /**
     * Reports the video size, applies any pending seek and only then sets mPrepared; until then
     * setCurrentPosition keeps deferring into seekTo.
     */
    private fun onPlayerPrepared() {
        val player = this.player ?: return
        SpacesApp.runUI {
            val listener = listenerRef.get()
            listener?.onPlayerReady(player.videoWidth, player.videoHeight)
            if (seekTo > 0) {
                player.seekTo(seekTo)
                seekTo = 0
            }
            mPrepared = true
        }
    }

    val videoSize: Point
        get() {
            var r = Point()
            // Returns 0x0 when there is no player, after an error, or when the player's state
            // makes the size query throw.
            if (player == null || haveError) {
                return r
            }
            try {
                r.x = player!!.videoWidth
                r.y = player!!.videoHeight
            } catch (e: IllegalStateException) {
                r = Point()
            }
            return r
        }

    fun init(paramString: String?) {
        initHWPlayer(paramString)
        // Stored so that surfaceCreated can rebuild the player from the same source.
        dataSource = paramString
    }

    fun pause() {
        SpacesApp.runBackground {
                player?.pause()
                SpacesApp.runUI {
                    val context = contextRef.get()
                    // Gives up audio focus through Toolkit, then tells the listener.
                    context?.let { Toolkit.abandonAudioFocus(context) }
                    listenerRef.get()?.onPlaybackPause()
                }
        }
    }

    fun play() {
        SpacesApp.runBackground {
                player?.let {
                    it.start()
                    // The display is attached only while a surface exists; otherwise
                    // surfaceCreated attaches it later.
                    if (surfaceReady) it.setDisplay(holder)
                }
                SpacesApp.runUI {
                    val context = contextRef.get()
                    context?.let { Toolkit.requestAudioFocus(context) }
                    listenerRef.get()?.onPlaybackPlay()
                }
        }
    }

    /**
     * Seeks immediately, unlike setCurrentPosition, which defers until preparation completes.
     */
    fun seek(paramInt: Int) {
        player?.let {
            it.seekTo(paramInt)
        }
    }

    fun setCurrentPosition(p: Int) {
        player?.let {
            // Before preparation the position is stored and applied by onPlayerPrepared; with no
            // player at all, the call does nothing.
            if (mPrepared) {
                it.seekTo(p)
            } else {
                seekTo = p
            }
        }
    }

    fun setListener(paramPlayerStateListener: PlayerStateListener?) {
        listenerRef = WeakReference(paramPlayerStateListener)
    }

    fun stopAndRelease(afterRelease: Command?) {
        SpacesApp.runBackground {
                player?.let {
                    try {
                        // stop throws IllegalStateException from some player states; it is ignored
                        // so release still runs.
                        it.stop()
                    } catch (ignored: IllegalStateException) {
                    }
                    it.release()
                }
                // Clearing the player also ends the handler's polling loop on its next tick;
                // afterRelease runs on the background thread.
                player = null
                afterRelease?.execute()
        }
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        surfaceReady = true
        this.holder = surfaceHolder
        player?.let {
            SpacesApp.runBackground {
                    var playing = false
                    try {
                        playing = it.isPlaying
                    } catch (ignored: Exception) {
                    }
                    // Saves the position so the rebuilt player resumes there once prepared.
                    if (playing) seekTo = it.currentPosition
                    holder?.apply {
                        // an idle player only gets the new surface; a playing one is rebuilt from the data source
                        if (!playing) {
                            try {
                                it.setDisplay(this)
                            } catch (e: IllegalArgumentException) {
                                Log.e("ERROR", "PROBLEM WITH HOLDER $e")
                            }
                        } else {
                            // The old player is reset and released before initHWPlayer assigns a
                            // new one to this.player.
                            it.reset()
                            it.release()
                            initHWPlayer(dataSource)
                        }
                    }
            }
        }
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        surfaceReady = false
        this.holder = null
        player?.let {
            // Detaches the destroyed surface off the UI thread; play reattaches only after
            // surfaceCreated sets surfaceReady again.
            SpacesApp.runBackground { it.setDisplay(null) }
        }
    }
}
