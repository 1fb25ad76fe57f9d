/*
 * Plays one track at a time from a playlist through a single MediaPlayer and keeps a media-style
 * foreground notification in step with it. Clients bind through AudioBinder and drive it via
 * IAudioService: setList first, then play, pause, setPosition and toggleRepeat. Notification
 * buttons come back as intents to onStartCommand and are forwarded to AudioCenter. Track state is
 * pushed into MusicTrackModel as -1 (dropped or finished), 0 (preparing), 1 (started) or 2
 * (paused), and a handler loop started in onPrepared reports progress every 200 ms. mPlayer,
 * mPlayingAudio and mPrepared are shared state that play, onPrepared, onUnbind and stopRunnable
 * reset together.
 */
package com.mt.app.spaces.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.interfaces.IAudioService
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.notification.UnitedNotificationBuilder
import com.mt.app.spaces.utils.AudioServiceGetter
import java.util.Locale
import java.util.Timer

class AudioServiceLT30 : Service(), IAudioService, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Copy of the playlist given to setList; play ignores any track that is not in it.
     */
    private val mList = ArrayList<MusicTrackModel>()
    private var mPlayer: MediaPlayer? = null
    private var mPlayingAudio: MusicTrackModel? = null
    /**
     * True only from onPrepared until the next reset, unbind or destroy; play uses it to choose
     * between resuming and reloading.
     */
    private var mPrepared = false
    private val musicBind: IBinder = AudioBinder()
    private var repeat = false
    private var mPosition = 0
    private val mHandler = Handler()
    /**
     * Reposts itself every 200 ms once started; onPrepared removes any pending copy before
     * posting, so only one loop runs at a time.
     */
    private val mKeeper: Runnable = object : Runnable {
        override fun run() {
            mediaPlayerMonitor()
            mHandler.postDelayed(this, 200)
        }
    }
    /**
     * Tears down playback: it removes the notification, marks the track -1, clears the current
     * track and stops the service; forceStop runs it, and so does onNotificationChanged when there
     * is no track.
     */
    private var stopRunnable = Runnable {
        stopForeground(true)

        if (mPlayingAudio != null) {
            mPlayingAudio!!.state = -1
        }

        mPlayingAudio = null
        serviceStopTimer = null

        var isPlaying = false

        // MediaPlayer.isPlaying throws IllegalStateException in some player states, so any failure
        // counts as not playing.
        try {
            isPlaying = mPlayer?.isPlaying ?: false
        } catch (_: Exception) {
        }

        if (isPlaying) {
            if (mPlayer != null) {
                mPlayer!!.reset()
            }
        }

        stopSelf()
    }
    private var serviceStopTimer: Timer? = null

    /**
     * Requires mPlayingAudio to be non-null. All five service PendingIntents share request code 0,
     * but their intent actions differ, so each one is distinct and onStartCommand can tell them
     * apart.
     */
    private fun _getBuilder(): NotificationCompat.Builder {
        val pendingIntent = PendingIntent.getService(this, 0, Intent(this, AudioServiceLT30::class.java).also { it.action = PLAY_PAUSE }, PendingIntent.FLAG_IMMUTABLE)
        val pendingfwdIntent = PendingIntent.getService(this, 0, Intent(this, AudioServiceLT30::class.java).also { it.action = FWD }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
        val pendingPrevIntent = PendingIntent.getService(this, 0, Intent(this, AudioServiceLT30::class.java).also { it.action = PREV }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
        val pendingRepeatIntent = PendingIntent.getService(this, 0, Intent(this, AudioServiceLT30::class.java).also { it.action = REPEAT }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
        val pendingRemoveIntent = PendingIntent.getService(this, 0, Intent(this, AudioServiceLT30::class.java).also { it.action = REMOVE }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)

        var icoPlay: Int = R.drawable.ic_audioplayer_play
        var icoBG: Int = R.drawable.ic_audioplayer_play

        // The action button shows play while the track is dropped (-1) or paused (2) and pause
        // while it is preparing (0) or started (1); the small icon shows the opposite image.
        if (mPlayingAudio != null) {
            when (mPlayingAudio!!.state) {
                -1, 2 -> {
                    icoPlay = R.drawable.ic_audioplayer_play
                    icoBG = R.drawable.ic_audioplayer_pause
                }
                0, 1 -> {
                    icoPlay = R.drawable.ic_audioplayer_pause
                    icoBG = R.drawable.ic_audioplayer_play
                }
                else -> {
                    icoPlay = R.drawable.ic_audioplayer_play
                    icoBG = R.drawable.ic_audioplayer_play
                }
            }
        }

        // Tapping the notification opens MainActivity with the url and type extras;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 11001.
        val mainIntent = Intent(this, MainActivity::class.java)
        val mBundle = Bundle()
        mBundle.putString("url", Const.domain)
        mBundle.putInt("type", 2)
        mainIntent.putExtras(mBundle)
        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val pendingMainIntent = PendingIntent.getActivity(this, 11001, mainIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // From Android O onward a notification needs a channel, so the audio channel is prepared
        // before the builder uses its id.
        val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UnitedNotificationBuilder.prepareAudioChannel(this)
            NotificationCompat.Builder(this, UnitedNotificationBuilder.AUDIO_CHANNEL_ID)
        } else {
            NotificationCompat.Builder(this)
        }

        builder
            .setSmallIcon(icoBG)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentTitle(mPlayingAudio!!.getTitle())
            .setContentText(mPlayingAudio!!.getArtist())
            .setContentIntent(pendingMainIntent)
            .addAction(icoPlay, SpacesApp.s(R.string.audio_player_play), pendingIntent)
            .addAction(R.drawable.ic_audioplayer_prev, SpacesApp.s(R.string.audio_player_prev), pendingPrevIntent)
            .addAction(R.drawable.ic_audioplayer_next, SpacesApp.s(R.string.audio_player_next), pendingfwdIntent)
            .addAction(if (repeat) R.drawable.ic_audioplayer_repeat_pushed else R.drawable.ic_audioplayer_repeat, SpacesApp.s(R.string.audio_player_repeat), pendingRepeatIntent)
            .addAction(R.drawable.ic_audioplayer_remove, SpacesApp.s(R.string.audio_player_close), pendingRemoveIntent)

        // If the cover is not available yet, it is fetched asynchronously and the callback
        // rebuilds the whole notification through onNotificationChanged.
        if (mPlayingAudio!!.coverLoaded()) {
            builder.setLargeIcon(mPlayingAudio!!.getCover())
        } else {
            mPlayingAudio!!.getAlbumPictureBitmap {
                onNotificationChanged()
            }
        }

        return builder
    }

    /**
     * Null when no track is set, which makes onNotificationChanged stop the service. Compact view
     * shows actions 0 to 2 (play/pause, prev, next); if building with MediaStyle fails, a plain
     * notification is built instead.
     */
    private val notification: Notification?
        get() {
            if (mPlayingAudio == null) {
                return null
            }

            var out: Notification

            try {
                val builder = _getBuilder()
                val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
                val isHuawei = manufacturer.contains("huawei")

                builder.setStyle(androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2))
                out = builder.build()
            } catch (ignore: Exception) {
                out = _getBuilder().build()
            }

            // Clears the default sound, vibration and light flags so updates stay silent.
            out.defaults = 0

            return out
        }

    /**
     * Has to run for every new MediaPlayer (onCreate and onUnbind), because listeners and stream
     * type do not carry over. The partial wake lock keeps the CPU awake while playback runs.
     */
    private fun initMediaPlayer() {
        if (mPlayer == null) return

        mPlayer!!.apply {
            setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            setOnPreparedListener(this@AudioServiceLT30)
            setOnCompletionListener(this@AudioServiceLT30)
            setOnErrorListener(this@AudioServiceLT30)
            setOnBufferingUpdateListener(this@AudioServiceLT30)
            setOnInfoListener(this@AudioServiceLT30)
            setOnSeekCompleteListener(this@AudioServiceLT30)
            setOnCompletionListener(this@AudioServiceLT30)
        }
    }

    /**
     * Forwards position and duration, both in milliseconds, only while the player is prepared and
     * playing.
     */
    private fun mediaPlayerMonitor() {
        var isPlaying = false

        try {
            isPlaying = mPlayer?.isPlaying ?: false
        } catch (ignore: Exception) {
        }

        if (mPrepared && isPlaying && mPlayingAudio != null) {
            mPlayingAudio!!.onTimeChangedListener(mPlayer!!.currentPosition, mPlayer!!.duration)
        }
    }

    /**
     * Last buffering percent forwarded, so repeated callbacks with the same value are dropped.
     */
    private var oldPercent = -1

    /**
     * Calling startForeground again with the same id NOT_IT replaces the shown notification.
     */
    private fun onNotificationChanged() {
        notification?.let {
            startForeground(NOT_IT, it)
        } ?: run {
            forceStop()
        }
    }

    /**
     * Cancels a pending serviceStopTimer; play and onPrepared call it once playback proceeds.
     */
    private fun stopStopTimer() {
        if (serviceStopTimer != null) {
            serviceStopTimer!!.cancel()
            serviceStopTimer = null
        }
    }

    override fun forceStop() {
        stopRunnable.run()
    }

    fun getDuration(): Int {
        return mPlayer!!.duration
    }

    /**
     * Matches by identity, so an equal but different MusicTrackModel instance reports false.
     */
    override fun isPlaying(audio: MusicTrackModel): Boolean {
        var isPlaying = false

        try {
            isPlaying = mPlayer?.isPlaying ?: false
        } catch (ignore: Exception) {
        }

        return mPlayingAudio === audio && isPlaying
    }

    override fun onAppEnter() {
        onNotificationChanged()
    }

    override fun onBind(intent: Intent): IBinder {
        return musicBind
    }

    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        if (mPlayingAudio != null && oldPercent != percent) {
            mPlayingAudio!!.onBufferingUpdate(percent)
            oldPercent = percent
        }
    }

    /**
     * With repeat on, the same track restarts from 0. Otherwise the track is marked -1, the
     * notification is removed and AudioCenter chooses what plays next.
     */
    override fun onCompletion(mp: MediaPlayer) {
        if (repeat) {
            mPlayer!!.seekTo(0)
            mPlayer!!.start()
        } else {
            if (mPlayingAudio != null) {
                mPlayingAudio!!.onStateChanged(-1)
            }

            stopForeground(true)
            AudioCenter.getInstance().next()
        }
    }

    /**
     * Publishes this instance through the companion and creates the one MediaPlayer that play
     * reuses.
     */
    override fun onCreate() {
        instance = this
        mPlayer = MediaPlayer()
        mPosition = 0
        initMediaPlayer()
    }

    /**
     * Stops the progress loop, releases the player and removes the notification.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacks(mKeeper)
        mPlayer?.release()
        mPlayer = null
        mPrepared = false

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
        manager!!.cancel(NOT_IT)
    }

    override fun onError(
            mp: MediaPlayer,
            what: Int,
            extra: Int
    ): Boolean {
        // -38 is reported for a call made in the wrong player state
        return when (what) {
            -38 -> true
            else -> false
        }
    }

    /**
     * Returning false means no info event is treated as handled here.
     */
    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        return false
    }

    /**
     * Starts playback only if the track is still in state 0; a pause during preparation sets state
     * 2, so the prepared track then stays paused.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mPrepared = true
        stopStopTimer()

        if (mPlayingAudio != null) {
            if (mPlayingAudio!!.state == 0) {
                mp.start()
                mPlayingAudio!!.onStateChanged(1)
            }

            mHandler.removeCallbacks(mKeeper)
            mHandler.postDelayed(mKeeper, 200)
        }

        onNotificationChanged()
    }

    override fun onSeekComplete(mp: MediaPlayer) {}

    /**
     * Notification buttons arrive here. Each action goes through AudioCenter instead of this
     * service's own methods; REMOVE also hides the track views of the last activity.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && !TextUtils.isEmpty(intent.action)) {
            if (intent.action == PLAY_PAUSE) {
                if (mPlayingAudio != null) {
                    AudioCenter.getInstance().toggle(mPlayingAudio!!)
                }
            } else if (intent.action == FWD) {
                AudioCenter.getInstance().next()
            } else if (intent.action == PREV) {
                AudioCenter.getInstance().prev()
            } else if (intent.action == REPEAT) {
                AudioCenter.getInstance().repeatToggle()
            } else if (intent.action == REMOVE) {
                AudioCenter.getInstance().forceStop()
                val mAct: AppActivity? = SpacesApp.getInstance().lastActivity

                if (mAct != null) {
                    mAct.hideTrackViews()
                }
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Releases the player on unbind and creates a fresh one. Returning false means onRebind will
     * not be called.
     */
    override fun onUnbind(intent: Intent): Boolean {
        // Assumes onDestroy has not yet released the player.
        mPlayer!!.stop()
        mPlayer!!.release()
        mPlayer = MediaPlayer()
        initMediaPlayer()
        mPrepared = false
        mPlayingAudio = null

        return false
    }

    /**
     * Audio focus is given up whether or not the track matches. The player is paused only when
     * this is the current track and it is playing.
     */
    override fun pause(audio: MusicTrackModel, stopService: Boolean) {
        Toolkit.abandonAudioFocus(this)

        if (mPlayingAudio === audio) {
            var isPlaying = false

            try {
                isPlaying = mPlayer?.isPlaying ?: false
            } catch (ignore: Exception) {
            }

            if (isPlaying) {
                if (mPlayer != null) {
                    mPlayer!!.pause()
                }
            }

            if (mPlayingAudio != null) {
                mPlayingAudio!!.onStateChanged(2)
            }
        }

        // stopService only removes the foreground notification; the service itself keeps running.
        if (stopService) {
            stopForeground(true)
        } else {
            onNotificationChanged()
        }
    }

    /**
     * Resumes when the same track is already prepared. Otherwise it reloads: for example, play(A)
     * while B plays sets B to -1, stops the loop, resets the player, loads A with prepareAsync and
     * sets A to 0, then onPrepared starts A and sets it to 1.
     */
    override fun play(audio: MusicTrackModel) {
        Toolkit.requestAudioFocus(this)

        if (mPrepared && audio === mPlayingAudio) {
            mPlayer!!.start()
            stopStopTimer()

            if (mPlayingAudio != null) {
                mPlayingAudio!!.onStateChanged(1)
            }
        } else {
            if (mPlayingAudio !== audio) {
                if (mPlayingAudio != null) {
                    mPlayingAudio!!.onStateChanged(-1)
                    mHandler.removeCallbacks(mKeeper)
                }
            }

            mPrepared = false
            mPlayer!!.reset()

            // An unknown track returns here, after the reset and before show and the notification
            // update.
            if (!mList.contains(audio)) return

            mPosition = mList.indexOf(audio)
            mPlayingAudio = audio

            val trackUri = Uri.parse(audio.url)

            try {
                mPlayer!!.setDataSource(trackUri.toString())
                // prepareAsync returns at once; playback starts later in onPrepared, not here.
                mPlayer!!.prepareAsync()

                if (mPlayingAudio != null) {
                    mPlayingAudio!!.onStateChanged(0)
                }
            } catch (e: Exception) {
                Log.e("MUSIC SERVICE", "Error setting data source", e)
            }
        }

        if (mPlayingAudio != null) {
            mPlayingAudio!!.show()
        }

        onNotificationChanged()
    }

    override fun repeat(): Boolean {
        return repeat
    }

    override fun setList(mPlayList: ArrayList<MusicTrackModel>) {
        mList.clear()
        mList.addAll(mPlayList)
    }

    /**
     * progress is in seconds and is converted to milliseconds, for example 90 becomes 90000; other
     * tracks are ignored.
     */
    override fun setPosition(audio: MusicTrackModel, progress: Int) {
        if (mPlayingAudio === audio) {
            mPlayer!!.seekTo(progress * 1000)
        }
    }

    /**
     * Rebuilds the notification so the repeat button switches to the pushed icon.
     */
    override fun toggleRepeat() {
        repeat = !repeat
        onNotificationChanged()
    }

    /**
     * Lets bound clients reach this service as IAudioService.
     */
    inner class AudioBinder : AudioServiceGetter.AudioBinder() {
        override fun getService(): IAudioService {
            return this@AudioServiceLT30
        }
    }

    companion object {
        /**
         * Notification id shared by startForeground and the cancel in onDestroy.
         */
        private const val NOT_IT = 682_390_432
        private const val PLAY_PAUSE = "PlayPause"
        private const val FWD = "Fwd"
        private const val PREV = "Prev"
        private const val REPEAT = "Repeat"
        private const val REMOVE = "Remove"

        /**
         * Set in onCreate.
         */
        var instance: AudioServiceLT30? = null
            private set
    }
}
