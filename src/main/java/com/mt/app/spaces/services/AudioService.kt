/*
 * Runs a bound Android service that plays tracks from a private list with ExoPlayer and mirrors
 * the current track into a MediaSessionCompat and a PlayerNotificationManager notification.
 * Callers hand it the list with setList, then drive it through play, pause, setPosition and
 * toggleRepeat. Presses on the session or notification buttons are routed to AudioCenter rather
 * than handled here directly. Player callbacks in onPlaybackStateChanged finish loading, start
 * playback and handle end of track. While a prepared track plays, a Handler loop pushes position
 * updates to the track model every 200 ms, and forceStop tears the whole service down.
 */
package com.mt.app.spaces.services

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.NotificationUtil
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.interfaces.IAudioService
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.notification.UnitedNotificationBuilder
import com.mt.app.spaces.utils.AudioServiceGetter
import java.util.Timer

class AudioService : Service(), Player.Listener, IAudioService {

    // region 0. Instance

    companion object {
        /**
         * Read-only view of currentInstance through property delegation; onCreate is the only
         * place in this class that assigns it.
         */
        val instance: AudioService? by ::currentInstance

        private var currentInstance: AudioService? = null

        /**
         * Notification id handed to the notification manager builder in onCreate.
         */
        private const val NOT_IT = 682390432

        /**
         * These action names are shared by the notification actions, the session custom actions
         * and onCustomActionProcess, so each string must match in all three places.
         */
        private const val PLAY = "Play"
        private const val PAUSE = "Pause"
        private const val FWD = "Fwd"
        private const val PREV = "Prev"
        private const val REMOVE = "Remove"
        private const val PUSH_REPEAT = "PushRepeat"
        private const val POP_REPEAT = "PopRepeat"
    }

    // endregion

    // region 1. Media player
    // region 1.0. Base

    private val mList = ArrayList<MusicTrackModel>()

    /**
     * Changed only through toggleRepeat; read when a track ends and when the repeat button's icon
     * and action name are chosen.
     */
    var repeat = false
        private set

    /**
     * The loaded track; it is compared by identity (===) everywhere, so an equal but different
     * model object counts as another track.
     */
    private var mPlayingAudio: MusicTrackModel? = null
    private var mPlayer: ExoPlayer? = null
    /**
     * Must run after mPlayer is built: WAKE_MODE_NETWORK keeps CPU and Wi-Fi locks during
     * playback, and registering the service as listener is what delivers onPlaybackStateChanged
     * and onPlayerError.
     */
    private fun initMediaPlayer() {
        mPlayer?.apply {
            setWakeMode(C.WAKE_MODE_NETWORK)
            addListener(this@AudioService)
        }
    }

    /**
     * Index of mPlayingAudio in mList, set in play from mList.indexOf.
     */
    private var mPosition = 0
    /**
     * True from STATE_READY until a track ends without repeat; play checks it to resume the loaded
     * track instead of loading it again.
     */
    private var mPrepared = false
    private val musicBind: IBinder = AudioBinder()

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * mKeeper runs on that thread.
     */
    private val mHandler = Handler()
    /**
     * Reposts itself every 200 ms until removed; the removal in STATE_READY, in play when
     * switching tracks and in onDestroy keeps at most one loop alive.
     */
    private val mKeeper: Runnable = object : Runnable {
        override fun run() {
            mediaPlayerMonitor()
            mHandler.postDelayed(this, 200)
        }
    }

    /**
     * Position and duration are only sent when the player is prepared and reports playing, so the
     * non-null assertions rely on isPlaying having been read from a live player.
     */
    private fun mediaPlayerMonitor() {
        val isPlaying = try {
            mPlayer?.isPlaying ?: false
        } catch (ignored: Exception) {
            false
        }
        if (mPrepared && isPlaying) {
            mPlayingAudio?.onTimeChangedListener(
                mPlayer!!.currentPosition.toInt(),
                mPlayer!!.duration.toInt()
            )
        }
    }

    private var mSession: MediaSessionCompat? = null

    /**
     * Shared dispatcher for notification and media session custom actions. An empty action is
     * ignored, and PLAY and PAUSE both toggle the current track, doing nothing when no track is
     * loaded. PUSH_REPEAT and POP_REPEAT both just toggle repeat in AudioCenter, and unknown names
     * fall through with no effect.
     */
    private fun onCustomActionProcess(action: String) {
        when {
            TextUtils.isEmpty(action) -> {
                // do nothing
            }
            (action == PLAY || action == PAUSE) && mPlayingAudio != null -> {
                mPlayingAudio?.apply {
                    AudioCenter.instance.toggle(this)
                }
            }
            action == FWD -> {
                AudioCenter.instance.next()
            }
            action == PREV -> {
                AudioCenter.instance.prev()
            }
            action == REMOVE -> {
                AudioCenter.instance.forceStop()
                SpacesApp.instance.lastActivity?.hideTrackViews()
            }
            action == PUSH_REPEAT || action == POP_REPEAT -> {
                AudioCenter.instance.repeatToggle()
            }
        }
    }

    /**
     * Rebuilds the session's playback state from the track's state number: 1 reports playing,
     * while -1, 0 and 2 report paused, always at the player's current position and speed 1.
     * Without a loaded track the service stops itself instead.
     */
    private fun onNotificationChanged() {
        if (mPlayingAudio != null) {
            mSession?.apply {
                val stateBuilder = PlaybackStateCompat.Builder()
                when (mPlayingAudio?.state) {
                    -1, 0 -> {
                        stateBuilder.setState(
                            PlaybackStateCompat.STATE_PAUSED,
                            mPlayer!!.currentPosition,
                            1F
                        )
                    }
                    1 -> {
                        stateBuilder.setState(
                            PlaybackStateCompat.STATE_PLAYING,
                            mPlayer!!.currentPosition,
                            1F
                        )
                    }
                    2 -> {
                        stateBuilder.setState(
                            PlaybackStateCompat.STATE_PAUSED,
                            mPlayer!!.currentPosition,
                            1F
                        )
                    }
                }
                stateBuilder.setActions(
                    PlaybackStateCompat.ACTION_SEEK_TO
                        .or(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                        .or(PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                        .or(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                )
                // The repeat button carries POP_REPEAT when repeat is on and PUSH_REPEAT when off;
                // both names toggle repeat in onCustomActionProcess.
                val r = repeat
                stateBuilder.addCustomAction(
                    PlaybackStateCompat.CustomAction.Builder(
                        if (r) POP_REPEAT else PUSH_REPEAT,
                        getString(R.string.audio_player_repeat_on),
                        if (r) R.drawable.ic_audioplayer_repeat_pushed else R.drawable.ic_audioplayer_repeat
                    ).build()
                )
                stateBuilder.addCustomAction(
                    PlaybackStateCompat.CustomAction.Builder(
                        REMOVE,
                        getString(R.string.audio_player_close),
                        R.drawable.ic_audioplayer_remove
                    ).build()
                )
                setPlaybackState(stateBuilder.build())
            }
            // Makes the notification re-read getCustomActions so its play/pause and repeat icons
            // match the new state.
            notificationManager?.invalidate()
        } else {
            forceStop()
        }
    }
    // endregion

    // region 1.1. notifier

    private var notificationManager: PlayerNotificationManager? = null

    /**
     * Notification manager whose only change is which actions appear in the collapsed
     * notification.
     */
    @SuppressLint("RestrictedApi")
    inner class SpacPlayerNotificationManager(
        context: Context,
        channelId: String,
        notificationId: Int,
        mediaDescriptionAdapter: PlayerNotificationManager.MediaDescriptionAdapter,
        notificationListener: PlayerNotificationManager.NotificationListener?,
        customActionReceiver: PlayerNotificationManager.CustomActionReceiver?,
        smallIconResourceId: Int,
        playActionIconResourceId: Int,
        pauseActionIconResourceId: Int,
        stopActionIconResourceId: Int,
        rewindActionIconResourceId: Int,
        fastForwardActionIconResourceId: Int,
        previousActionIconResourceId: Int,
        nextActionIconResourceId: Int,
        groupKey: String?
    ) : PlayerNotificationManager(
        context,
        channelId,
        notificationId,
        mediaDescriptionAdapter,
        notificationListener,
        customActionReceiver,
        smallIconResourceId,
        playActionIconResourceId,
        pauseActionIconResourceId,
        stopActionIconResourceId,
        rewindActionIconResourceId,
        fastForwardActionIconResourceId,
        previousActionIconResourceId,
        nextActionIconResourceId,
        groupKey
    ) {
        /**
         * Indices point into the notification's action list. onCreate disables every built-in
         * button, so that list starts with getCustomActions' order and 0, 1, 2 select play/pause,
         * previous and next.
         */
        override fun getActionIndicesForCompactView(
            actionNames: MutableList<String>, player: Player
        ): IntArray {
            return intArrayOf(0, 1, 2)
        }
    }

    /**
     * Repeats the base builder's build() but returns SpacPlayerNotificationManager. The channel is
     * created here only if a channel name resource was set; onCreate sets none and prepares the
     * audio channel through UnitedNotificationBuilder.
     */
    inner class SpacPlayerNotificationManagerBuilder(
        context: Context,
        notificationId: Int,
        channelId: String
    ) : PlayerNotificationManager.Builder(context, notificationId, channelId) {
        override fun build(): PlayerNotificationManager {
            if (channelNameResourceId != 0) {
                NotificationUtil.createNotificationChannel(
                    context, channelId,
                    channelNameResourceId, channelDescriptionResourceId, channelImportance
                )
            }
            return SpacPlayerNotificationManager(
                context, channelId, notificationId, mediaDescriptionAdapter, notificationListener,
                customActionReceiver, smallIconResourceId, playActionIconResourceId,
                pauseActionIconResourceId, stopActionIconResourceId, rewindActionIconResourceId,
                fastForwardActionIconResourceId, previousActionIconResourceId,
                nextActionIconResourceId, groupKey
            )
        }
    }

    /**
     * One distinct request code per action keeps each broadcast PendingIntent separate from the
     * others.
     */
    object REQUEST_CODE {
        const val PLAY = 1
        const val PAUSE = 2
        const val FWD = 3
        const val PREV = 4
        const val REMOVE = 5
        const val PUSH_REPEAT = 6
        const val POP_REPEAT = 7
    }

    inner class ActionReceiver : PlayerNotificationManager.CustomActionReceiver {
        /**
         * Builds a broadcast identified only by its action name, always immutable, with addFlags
         * OR-ed in. FLAG_CANCEL_CURRENT replaces any existing PendingIntent for that request code.
         */
        private fun _createAction(
            actionRequestCode: Int, icon: Int, actionName: String,
            title: String, addFlags: Int
        ): NotificationCompat.Action {
            val intent = Intent()
            intent.action = actionName
            val pendingIntent = PendingIntent.getBroadcast(
                this@AudioService,
                actionRequestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE.or(addFlags)
            )
            return NotificationCompat.Action.Builder(icon, title, pendingIntent).build()
        }

        /**
         * Map keys are the names that getCustomActions returns and onCustomAction later receives,
         * so every name used there needs an entry here.
         */
        override fun createCustomActions(
            context: Context,
            instanceId: Int
        ): MutableMap<String, NotificationCompat.Action> {
            val act = mutableMapOf<String, NotificationCompat.Action>()
            act[PLAY] = _createAction(
                REQUEST_CODE.PLAY,
                R.drawable.ic_audioplayer_play,
                PLAY,
                SpacesApp.s(R.string.audio_player_play),
                0
            )
            act[PAUSE] = _createAction(
                REQUEST_CODE.PAUSE,
                R.drawable.ic_audioplayer_pause,
                PAUSE,
                SpacesApp.s(R.string.audio_player_stop),
                0
            )
            act[FWD] = _createAction(
                REQUEST_CODE.FWD,
                R.drawable.ic_audioplayer_next,
                FWD,
                SpacesApp.s(R.string.audio_player_next),
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            act[PREV] = _createAction(
                REQUEST_CODE.PREV,
                R.drawable.ic_audioplayer_prev,
                PREV,
                SpacesApp.s(R.string.audio_player_prev),
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            act[REMOVE] = _createAction(
                REQUEST_CODE.REMOVE,
                R.drawable.ic_audioplayer_remove,
                REMOVE,
                SpacesApp.s(R.string.audio_player_close),
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            act[PUSH_REPEAT] = _createAction(
                REQUEST_CODE.PUSH_REPEAT,
                R.drawable.ic_audioplayer_repeat,
                PUSH_REPEAT,
                SpacesApp.s(R.string.audio_player_repeat_on),
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            act[POP_REPEAT] = _createAction(
                REQUEST_CODE.POP_REPEAT,
                R.drawable.ic_audioplayer_repeat_pushed,
                POP_REPEAT,
                SpacesApp.s(R.string.audio_player_repeat_off),
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            return act
        }

        /**
         * The order matters because the compact view shows indices 0 to 2. Track state 1 or 0
         * (playing or still preparing) shows PAUSE, and any other state or no track shows PLAY.
         */
        override fun getCustomActions(player: Player): MutableList<String> {
            return mutableListOf(
                when (mPlayingAudio?.state) {
                    1, 0 -> {
                        PAUSE
                    }
                    -1, 2 -> PLAY
                    else -> {
                        PLAY
                    }
                },
                PREV,
                FWD,
                if (repeat) POP_REPEAT else PUSH_REPEAT,
                REMOVE,
            )
        }

        /**
         * Notification presses take the same path as session custom actions.
         */
        override fun onCustomAction(player: Player, action: String, intent: Intent) {
            this@AudioService.onCustomActionProcess(action)
        }
    }

    // endregion

    private var serviceStopTimer: Timer? = null

    /**
     * Every client gets the same binder, whose getService returns this service.
     */
    override fun onBind(intent: Intent): IBinder {
        return musicBind
    }

    /**
     * Stops playback and forgets the track when the last client unbinds; returning false means
     * onRebind will not be called later.
     */
    override fun onUnbind(intent: Intent): Boolean {
        mPlayer?.stop()
        mPlayingAudio = null
        return false
    }

    /**
     * Order matters: the player and its listener come first, then the session whose token and
     * callbacks the notification needs, then the channel, and the notification manager is attached
     * to the player last.
     */
    override fun onCreate() {
        currentInstance = this
        val ctx: Context = this
        mPlayer = ExoPlayer.Builder(ctx).build()
        mPosition = 0
        initMediaPlayer()
        mSession = MediaSessionCompat(ctx, "PlayerService")
        mSession?.apply {
            isActive = true
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onSeekTo(pos: Long) {
                    mPlayer?.apply {
                        seekTo(pos)
                    }
                }

                // Play and pause from the session both toggle, so AudioCenter decides the
                // resulting state.
                override fun onPlay() {
                    AudioCenter.instance.toggle(mPlayingAudio)
                }

                override fun onPause() {
                    AudioCenter.instance.toggle(mPlayingAudio)
                }

                override fun onSkipToNext() {
                    AudioCenter.instance.next()
                }

                override fun onSkipToPrevious() {
                    AudioCenter.instance.prev()
                }

                override fun onCustomAction(action: String, extras: Bundle?) {
                    onCustomActionProcess(action)
                }
            })
        }
        // Notification channels exist only from Android O, so older versions skip channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UnitedNotificationBuilder.prepareAudioChannel(ctx)
        }
        notificationManager = with(
            SpacPlayerNotificationManagerBuilder(
                ctx, NOT_IT,
                UnitedNotificationBuilder.AUDIO_CHANNEL_ID
            )
        ) {
            setCustomActionReceiver(ActionReceiver())
            build()
        }
        // All built-in transport buttons are turned off so the notification shows only the custom
        // actions from ActionReceiver.
        notificationManager?.apply {
            setMediaSessionToken(mSession!!.sessionToken)
            setSmallIcon(R.drawable.ic_audioplayer_play)
            setUseRewindAction(false)
            setUseFastForwardAction(false)
            setUseNextAction(false)
            setUsePlayPauseActions(false)
            setUsePreviousAction(false)
            setPriority(NotificationCompat.PRIORITY_LOW)
            setPlayer(mPlayer!!)
        }
    }

    /**
     * Detaches the notification and stops the position loop before releasing the session and
     * player they reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        notificationManager?.setPlayer(null)
        mHandler.removeCallbacks(mKeeper)
        mSession?.release()
        mPlayer?.release()
    }

    /**
     * Only refreshes the notification so it reflects the current track and state.
     */
    override fun onAppEnter() {
        notificationManager?.invalidate()
    }

    // endregion

    // region 2. Audio porcessing

    override fun setList(mPlayList: ArrayList<MusicTrackModel>) {
        // Copies the items, so later changes to the caller's list do not affect which tracks play
        // accepts.
        mList.clear()
        mList.addAll(mPlayList)
    }

    /**
     * Last reported buffering percentage, used to skip repeats: buffering callbacks at 40, 40 and
     * 55 report only 40 and 55. It starts at -1 so the first value always reports.
     */
    private var oldPercent: Int = -1

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_BUFFERING -> {
                val percent = mPlayer!!.bufferedPercentage
                if (mPlayingAudio != null && oldPercent != percent) {
                    mPlayingAudio?.onBufferingUpdate(percent)
                    oldPercent = percent
                }
            }

            // play leaves a newly loaded track in state 0. Readiness starts playback and moves it
            // to 1, then restarts the position loop, removing it first so two loops never run.
            Player.STATE_READY -> {
                mPrepared = true
                stopStopTimer()
                mPlayingAudio?.apply {
                    if (this.state == 0) {
                        mPlayer?.play()
                        mPlayingAudio?.onStateChanged(1)
                    }
                    mHandler.removeCallbacks(mKeeper)
                    mHandler.postDelayed(mKeeper, 200)
                }
                onNotificationChanged()
            }

            // With repeat on, the same item restarts from 0. Otherwise the track is marked -1, the
            // foreground notification is removed and AudioCenter picks the next track.
            Player.STATE_ENDED -> {
                if (repeat) {
                    mPlayer?.seekTo(0)
                    mPlayer?.play()
                } else {
                    mPrepared = false
                    mPlayingAudio?.onStateChanged(-1)
                    stopForeground(true)
                    AudioCenter.instance.next()
                }
            }
        }
    }

    /**
     * Playback errors are ignored here, so a failed track leaves its state unchanged.
     */
    override fun onPlayerError(error: PlaybackException) {
    }

    /**
     * Audio focus is given up even when audio is not the loaded track, but only the loaded track
     * is paused and set to state 2. stopService drops foreground status and the notification;
     * otherwise the notification is refreshed.
     */
    override fun pause(audio: MusicTrackModel, stopService: Boolean) {
        Toolkit.abandonAudioFocus(this@AudioService)
        if (mPlayingAudio === audio) {
            val isPlaying = try {
                mPlayer?.isPlaying ?: false
            } catch (ignored: Exception) {
                false
            }
            if (isPlaying) mPlayer?.pause()
            mPlayingAudio?.apply {
                onStateChanged(2)
            }
        }
        if (stopService) {
            stopForeground(true)
        } else {
            onNotificationChanged()
        }
    }

    /**
     * With a prepared player and the same track, playback simply resumes and the state becomes 1.
     * Any other case loads the track, provided it is in mList.
     */
    override fun play(audio: MusicTrackModel) {
        Toolkit.requestAudioFocus(this@AudioService)
        if (mPrepared && audio === mPlayingAudio) {
            mPlayer?.play()
            stopStopTimer()
            mPlayingAudio?.apply {
                onStateChanged(1)
            }
        } else {
            // The previous track is marked -1 and its position loop stopped before the list check.
            // A track missing from mList therefore leaves the old track stopped but still loaded.
            if (mPlayingAudio !== audio && mPlayingAudio != null) {
                mPlayingAudio?.apply {
                    onStateChanged(-1)
                }
                mHandler.removeCallbacks(mKeeper)
            }
            if (!mList.contains(audio)) {
                return
            }
            mPosition = mList.indexOf(audio)
            mPlayingAudio = audio
            // Duration is the model's value times 1000, the same seconds-to-milliseconds step
            // setPosition uses: 215 becomes 215000.
            mSession?.apply {
                setMetadata(
                    MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mPlayingAudio!!.getTitle())
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mPlayingAudio!!.getArtist())
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mPlayingAudio!!.duration * 1000)
                        .build()
                )
            }
            // Publishes the metadata again once the album bitmap arrives, this time with the art
            // included.
            mPlayingAudio?.apply {
                getAlbumPictureBitmap {
                    mSession?.apply {
                        setMetadata(
                            MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getTitle())
                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtist())
                                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration * 1000)
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it)
                                .build()
                        )
                    }
                }
            }
            // setMediaItem plus prepare starts loading; state 0 marks the track as loading until
            // STATE_READY starts it. A parse or setup failure is only logged.
            val uri = Uri.parse(mPlayingAudio!!.url)
            try {
                val item = MediaItem.fromUri(uri)
                mPlayer?.setMediaItem(item)
                mPlayer?.prepare()
                mPlayingAudio?.apply {
                    onStateChanged(0)
                }
            } catch (e: Exception) {
                Log.e("MUSIC SERVICE", "Error setting data source", e)
            }
        }
        // Runs on both the resume and load paths, so the track is shown and the notification
        // refreshed either way.
        mPlayingAudio?.apply {
            show()
        }
        onNotificationChanged()
    }

    /**
     * Runs the stop logic directly instead of posting it; stopRunnable itself moves the work to
     * the UI thread.
     */
    override fun forceStop() {
        stopRunnable.run()
    }

    /**
     * On the UI thread: detaches the notification, marks the track -1 and forgets it. It releases
     * the player only if it reports playing, then stops the service and notifies PlaylistModel.
     */
    private var stopRunnable: Runnable = Runnable {
        SpacesApp.runUI {
            notificationManager?.setPlayer(null)
            mPlayingAudio?.state = -1
            mPlayingAudio = null
            serviceStopTimer = null
            val isPlaying = try {
                mPlayer?.isPlaying ?: false
            } catch (ignored: Exception) {
                false
            }
            if (isPlaying) mPlayer?.release()
            stopSelf()
            PlaylistModel.stopService()
        }
    }

    /**
     * Cancels any pending service stop timer; called when a track becomes ready and when playback
     * resumes.
     */
    private fun stopStopTimer() {
        if (serviceStopTimer != null) {
            serviceStopTimer?.cancel()
            serviceStopTimer = null
        }
    }

    /**
     * Progress is in seconds, so 30 seeks to 30000 ms. Seeks for any track but the loaded one are
     * ignored.
     */
    override fun setPosition(audio: MusicTrackModel, progress: Int) {
        if (mPlayingAudio === audio) {
            mPlayer?.seekTo(progress * 1000L)
        }
    }

    /**
     * Milliseconds from the player narrowed to Int, or 0 when there is no player.
     */
    val duration: Int
        get() {
            return mPlayer?.duration?.toInt() ?: 0
        }

    override fun repeat(): Boolean {
        return repeat
    }

    /**
     * Refreshes the notification so the repeat button swaps its icon and action name.
     */
    override fun toggleRepeat() {
        repeat = !repeat
        onNotificationChanged()
    }

    /**
     * True only for the loaded track (by identity) while the player reports playing; errors from
     * the player read as not playing.
     */
    override fun isPlaying(audio: MusicTrackModel): Boolean {
        val isPlaying = try {
            mPlayer?.isPlaying ?: false
        } catch (ignored: Exception) {
            false
        }

        return mPlayingAudio === audio && isPlaying
    }

    // endregion

    // region 3. Audio service

    inner class AudioBinder : AudioServiceGetter.AudioBinder() {
        /**
         * Lets bound clients reach this service through the IAudioService interface.
         */
        override fun getService(): IAudioService {
            return this@AudioService
        }
    }

    // endregion
}
