package com.mt.app.spaces.interfaces

import com.mt.app.spaces.models.files.MusicTrackModel

/**
 * The music player service; AudioServiceGetter picks the implementation for the API level.
 */
interface IAudioService {
    fun onAppEnter()

    fun setList(mPlayList: ArrayList<MusicTrackModel>)

    fun play(audio: MusicTrackModel)

    /**
     * stopService also takes the player out of the foreground; a plain pause keeps its
     * notification.
     */
    fun pause(audio: MusicTrackModel, stopService: Boolean = false)

    fun forceStop()

    /**
     * progress is in seconds; only the playing track is moved.
     */
    fun setPosition(audio: MusicTrackModel, progress: Int)

    fun repeat(): Boolean

    fun toggleRepeat()

    fun isPlaying(audio: MusicTrackModel): Boolean
}
