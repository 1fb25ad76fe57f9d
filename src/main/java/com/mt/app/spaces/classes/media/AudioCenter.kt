/*
 * Keeps the music player's playlist and current track index, drives playback through PlaylistModel
 * and the audio service, and reports each player event to the web page in MainActivity by running
 * JavaScript that calls SpacesApp hooks with a playlist id and a track position. Every event
 * method first asks trackInfoForJS for that pair, so the page can be told about the track in terms
 * of the playlist it is showing. Events are dropped while JS is disabled or the playlist is
 * shuffled. Pause messages that cannot reach MainActivity are queued and replayed by
 * onActivityResume. Both play methods call onPause for the old track before moving
 * currentTrackPosition, and then call onPlay.
 */
package com.mt.app.spaces.classes.media

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.interfaces.ShuffleObserver
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.utils.AudioServiceGetter
import com.mt.app.spaces.views.AudioCenterExtendedView
import java.lang.ref.WeakReference
import java.util.LinkedList

class AudioCenter {

    /**
     * Playlist the player works on; assigned through setPlayerPlaylist, which also clears the
     * shuffle flag, and set to null by forceStop.
     */
    private var mPlayerPlaylist: PlaylistModel? = null

    /**
     * Playlist shown on the current page; used to translate positions for JS and as the source
     * playlist in play(playlistId, trackPosition).
     */
    var pagePlaylist: PlaylistModel? = null
    /**
     * Index into mPlayerPlaylist; -1 means no track, and the event methods send nothing while it
     * is -1.
     */
    var currentTrackPosition = -1; private set
    var isExtended = false
        set(extend) {
            disableJS(false)
            field = extend
        }
    /**
     * Set while next() waits for more tracks to load, so a second load is not started.
     */
    var loading = false

    private var jsDisabled = false
    private var mIsShuffled = false

    /**
     * Runs the script on the UI thread, and only when the last activity is a MainActivity.
     */
    private fun makeJSRequest(request: String){
        if(!jsDisabled) {
            SpacesApp.runUI {
                (SpacesApp.instance.lastActivity as? MainActivity)?.run {
                    evaluateJS(null, request)
                }
            }
        }
    }

    /**
     * When the page shows another playlist, the position is looked up in it. Example: page id 7,
     * player id 3, current index 2 gives (7, page index of that track), which is -1 when the track
     * is absent; callers then skip. Otherwise the result is (3, 2).
     */
    private fun trackInfoForJS(): Pair<Int, Int> {
        val p = pagePlaylist
        if (p != null) {
            if (p.outerId != mPlayerPlaylist!!.outerId) {
                return Pair(
                    p.outerId,
                    p.trackPosition(mPlayerPlaylist!!.getTrack(currentTrackPosition))
                )
            }
        }

        return Pair(mPlayerPlaylist!!.outerId, currentTrackPosition)
    }

    private fun onPlay(){
        if (mPlayerPlaylist != null && !mIsShuffled) {
            val (playlist, pos) = trackInfoForJS()
            if (playlist > 0 && pos >= 0) {

                makeJSRequest("window.SpacesApp && SpacesApp.onMusicPlay && SpacesApp.onMusicPlay($playlist, $pos);void(0);")
            }
        }
    }

    fun onPause(){
        if (currentTrackPosition != -1 && mPlayerPlaylist != null && !mIsShuffled) {
            val (playlist, pos) = trackInfoForJS()
            if (playlist > 0 && pos >= 0) {
                val r = "window.SpacesApp && SpacesApp.onMusicPause && SpacesApp.onMusicPause($playlist, $pos);void(0);"
                makeJSRequest(r)
                // Not delivered now, so keep it for onActivityResume.
                if (jsDisabled || SpacesApp.instance.lastActivity !is MainActivity) pauseRequests.add(r)
            }
        }
    }

    fun onBuffering(buffered: Int){
        if (currentTrackPosition != -1 && mPlayerPlaylist != null && !mIsShuffled) {
            val (playlist, pos) = trackInfoForJS()
            if (playlist > 0 && pos >= 0) {
                makeJSRequest("window.SpacesApp && SpacesApp.onMusicBuffer && SpacesApp.onMusicBuffer($playlist, $pos, $buffered);void(0);")

                val track = mPlayerPlaylist!!.getTrack(currentTrackPosition)
                // A fully buffered track whose state is not 1 also reports load end.
                if(buffered == 100 && track != null && track.state != 1){
                    onMusicLoadEnd()
                }
            }
        }
    }

    fun onMusicLoadStart(){
        if (currentTrackPosition != -1 && mPlayerPlaylist != null && !mIsShuffled) {
            val (playlist, pos) = trackInfoForJS()
            if (playlist > 0 && pos >= 0) {
                makeJSRequest("window.SpacesApp && SpacesApp.onMusicLoadStart && SpacesApp.onMusicLoadStart($playlist, $pos);void(0);")
            }
        }
    }

    fun onMusicLoadEnd(){
        if (currentTrackPosition != -1 && mPlayerPlaylist != null && !mIsShuffled) {
            val (playlist, pos) = trackInfoForJS()
            if (playlist > 0 && pos >= 0) {
                makeJSRequest("window.SpacesApp && SpacesApp.onMusicLoadEnd && SpacesApp.onMusicLoadEnd($playlist, $pos);void(0);")
            }
        }
    }

    fun onTimeChanged(cur: Int, total: Int){
        if (currentTrackPosition != -1 && mPlayerPlaylist != null && !mIsShuffled) {
            val (playlist, pos) = trackInfoForJS()
            if (playlist > 0 && pos >= 0) {
                // Times go out in whole seconds: cur 65432 and total 180900 become 65 and 180.
                makeJSRequest("window.SpacesApp && SpacesApp.onMusicTimeUpdate && SpacesApp.onMusicTimeUpdate($playlist, $pos,${cur / 1000},${total / 1000});void(0);")
            }
        }
    }

    /**
     * Restarts from index 0 of the reordered playlist on the UI thread, then notifies the activity
     * and the observers. Observers that have been garbage collected are removed through the
     * iterator while it walks the list.
     */
    fun onShuffle(){
        SpacesApp.runUI {
            currentTrackPosition = 0
            play(mPlayerPlaylist!!.outerId, 0)
            onPlay()
            SpacesApp.instance.currentActivity?.onPlayerShuffle()
            val i = shuffleObservers.iterator()
            while (i.hasNext()) {
                val o = i.next().get()
                if (o != null) {
                    o.onShuffle()
                } else {
                    i.remove()
                }
            }
        }
    }

    /**
     * After a page loads, resends the play state for a track in state 0 or 1 so the new page shows
     * it.
     */
    fun onLoadWebViewPage() {
        if (mPlayerPlaylist != null) {
            val track = mPlayerPlaylist!!.getTrack(currentTrackPosition)
            if (track != null && (track.state == 1 || track.state == 0)) {
                instance.onPlay()
            }
        }
    }

    fun getPlayerPlaylist() : PlaylistModel?{
        return mPlayerPlaylist
    }

    fun setPlayerPlaylist(playlist: PlaylistModel?){
        mPlayerPlaylist = playlist
        mIsShuffled = false
        // Hands the new playlist to the last activity.
        SpacesApp.instance.lastActivity?.setPlaylist(mPlayerPlaylist!!)
    }

    fun addTrackToPagePlaylist(position: Int, track: MusicTrackModel?){
        // A position equal to count is allowed, which appends the track at the end.
        if(pagePlaylist != null && pagePlaylist!!.count >= position){
            pagePlaylist?.addTrack(position, track!!)
        }
    }

    /**
     * Re-enabling replays the current state: states 0 and 1 send play, 2 and -1 send pause, and
     * any other state sends nothing.
     */
    fun disableJS(disable: Boolean) {
        jsDisabled = disable
        if(!jsDisabled){
            if (currentTrackPosition != -1 && mPlayerPlaylist != null) {
                val track = mPlayerPlaylist!!.getTrack(currentTrackPosition)
                if (track != null) {
                    when (track.state) {
                        0 -> instance.onPlay()
                        1 -> instance.onPlay()
                        2 -> instance.onPause()
                        -1 -> instance.onPause()
                    }
                }
            }
        }
    }

    /**
     * Replays queued pause scripts in the order they were added, then empties the queue so none is
     * sent twice.
     */
    fun onActivityResume() {
        val activity = SpacesApp.instance.currentActivity
        if (activity is MainActivity && pauseRequests.size > 0) {
            for (r in pauseRequests) {
                activity.evaluateJS(null, r)
            }
            pauseRequests.clear()
        }
    }


    /**
     * If the track is in the player playlist, playback moves to its index; otherwise the player
     * playlist is replaced by one built from that track, and index 0 is played.
     */
    fun play(trackModel: MusicTrackModel?) {
        onPause()
        if (mPlayerPlaylist != null) {
            val pos = mPlayerPlaylist!!.trackPosition(trackModel)
            if (pos > -1) {
                currentTrackPosition = pos
                mPlayerPlaylist!!.playTrack(pos)
            } else {
                setPlayerPlaylist(PlaylistModel.getWithTrack(trackModel!!))
                currentTrackPosition = 0
                mPlayerPlaylist!!.playTrack(0)
            }
        } else {
            setPlayerPlaylist(PlaylistModel.getWithTrack(trackModel!!))
            currentTrackPosition = 0
            mPlayerPlaylist!!.playTrack(0)
        }
        onPlay()
    }


    /**
     * Chooses the target playlist. With no player playlist, the page playlist is adopted whatever
     * the id. A matching player id plays in place. A matching page id switches to the page
     * playlist. Any other id plays nothing. A position at or past count skips both playTrack and
     * onPlay; for example, count 5 with position 5 does nothing.
     */
    fun play(playlistId: Int, trackPosition: Int) {
        onPause()
        if(mPlayerPlaylist==null && pagePlaylist==null){
            // Nothing to play from, but onPause above has already been sent.
            return
        }
        var needToCallPlay = true
        if (mPlayerPlaylist == null) {
            setPlayerPlaylist(pagePlaylist)
            if (mPlayerPlaylist!!.count > trackPosition) {
                currentTrackPosition = trackPosition
                mPlayerPlaylist!!.playTrack(trackPosition)
            } else {
                needToCallPlay = false
            }
        }else{
            if (playlistId == mPlayerPlaylist!!.outerId) {
                if (mPlayerPlaylist!!.count > trackPosition) {
                    currentTrackPosition = trackPosition
                    mPlayerPlaylist!!.playTrack(trackPosition)

                    if (pagePlaylist != null) {
                        mPlayerPlaylist!!.getTrack(trackPosition)
                    }
                } else {
                    needToCallPlay = false
                }
            } else if (pagePlaylist != null && playlistId == pagePlaylist!!.outerId) {
                setPlayerPlaylist(pagePlaylist)
                if (mPlayerPlaylist!!.count > trackPosition) {
                    currentTrackPosition = trackPosition
                    mPlayerPlaylist!!.playTrack(trackPosition)
                } else {
                    needToCallPlay = false
                }
            } else {
                needToCallPlay = false
            }
        }

        if(needToCallPlay) onPlay()
    }

    /**
     * Pauses the given track in the player playlist and tells the page only when a current track
     * is set.
     */
    fun pause(trackModel: MusicTrackModel?){
        if (mPlayerPlaylist != null) {
            mPlayerPlaylist!!.pause(trackModel!!)
        }

        if (mPlayerPlaylist != null && currentTrackPosition > -1) {
            onPause()
        }
    }

    /**
     * Pauses whatever track sits at the current index, if any.
     */
    fun pause() {
        if (mPlayerPlaylist != null) {
            val track = mPlayerPlaylist!!.getTrack(currentTrackPosition)
            if (track != null) {
                pause(track)
            }
        }
    }

    fun setPosition(trackModel: MusicTrackModel?, seconds: Int) {
        mPlayerPlaylist?.setPosition(trackModel, seconds)
    }

    /**
     * Seeks the current track; ignored when no track is selected.
     */
    fun setPosition(seconds: Int){
        if (currentTrackPosition != -1 && mPlayerPlaylist != null) {
            mPlayerPlaylist!!.setPosition(getCurrentTrack(), seconds)
        }
    }

    /**
     * At the last index, more tracks are loaded and playback advances only if the count grew.
     * Example: count 10, index 9 starts a load; if count becomes 20, index 10 plays on the UI
     * thread. The loading flag is reset inside the callback, whether or not playback advanced.
     */
    fun next() {
        if (mPlayerPlaylist == null) return
        if (currentTrackPosition < mPlayerPlaylist!!.count - 1) {
            play(mPlayerPlaylist!!.outerId, currentTrackPosition + 1)
        } else if (!loading) {
            loading = true
            mPlayerPlaylist!!.load(object : Command() {
                override fun execute() {
                    if (currentTrackPosition < mPlayerPlaylist!!.count - 1) {
                        SpacesApp.runUI {
                            play(mPlayerPlaylist!!.outerId, currentTrackPosition + 1)
                        }
                    }
                    loading = false
                }
            })
        }
    }

    /**
     * Index 0 has no previous track, so nothing happens there.
     */
    fun prev() {
        if (mPlayerPlaylist != null && currentTrackPosition >= 1) {
            play(mPlayerPlaylist!!.outerId, currentTrackPosition - 1)
        }
    }

    fun getCurrentTrack(): MusicTrackModel? {
        return if (mPlayerPlaylist == null || currentTrackPosition < 0) null else mPlayerPlaylist!!.getTrack(currentTrackPosition)
    }

    /**
     * Restores the original order and then finds the same track's new index, so the current track
     * stays selected.
     */
    fun restoreNatural() {
        if (mPlayerPlaylist != null) {
            val track = getCurrentTrack()
            mPlayerPlaylist!!.restoreNatural()
            if (track != null) currentTrackPosition = mPlayerPlaylist!!.trackPosition(track)
            SpacesApp.instance.currentActivity?.onPlayerShuffle()
            mIsShuffled = false
        }
    }

    /**
     * Stops the service, sends a final pause to the page, restores the page playlist order and
     * forgets the player playlist and index.
     */
    fun forceStop() {
        AudioServiceGetter.get()?.forceStop()
        if (mPlayerPlaylist != null && currentTrackPosition > -1) {
            onPause()
        }
        pagePlaylist?.restoreNatural()
        mPlayerPlaylist = null
        currentTrackPosition = -1
    }

    /**
     * Pauses the current track through the service before reordering, so no track keeps playing
     * while the order changes.
     */
    fun shuffle() {
        if (mPlayerPlaylist != null && currentTrackPosition > -1) {
            onPause()
            AudioServiceGetter.get()?.pause(mPlayerPlaylist!!.getTrack(currentTrackPosition)!!, true)
        }
        if (mPlayerPlaylist != null){
            mIsShuffled = true
            mPlayerPlaylist!!.shuffle()
        }
    }

    /**
     * Repeat is toggled both in the service and in the extended view of the last activity, if it
     * has one.
     */
    fun repeatToggle() {
        AudioServiceGetter.get()?.toggleRepeat()
        val v : AudioCenterExtendedView? = (SpacesApp.instance.lastActivity as? AppActivity)?.audioCenterExtendedView
        v?.toggleRepeat()
    }

    /**
     * States 0 and 1 pause the track, 2 and -1 play it, and any other state does nothing.
     */
    fun toggle(trackModel: MusicTrackModel?) {
        when (trackModel!!.state) {
            0 -> pause(trackModel)
            1 -> pause(trackModel)
            2 -> play(trackModel)
            -1 -> play(trackModel)
        }
    }

    fun toggle() {
        if (currentTrackPosition > -1) {
            toggle(mPlayerPlaylist!!.getTrack(currentTrackPosition))
        }
    }

    fun isPlaying(track: MusicTrackModel?): Boolean {
        return mPlayerPlaylist?.isPlaying(track) ?: false
    }

    companion object {

        /**
         * Backing field for instance, created on first access.
         */
        private var center: AudioCenter? = null

        @JvmName("obtainInstance")
        fun getInstance() = instance

        // Pause notifications, replayed to the page when the main activity resumes
        var pauseRequests = ArrayList<String>()

        val instance: AudioCenter
            @JvmStatic
            get() {
                if (center == null) {
                    center = AudioCenter()
                }
                return center!!
            }
    }

    /**
     * Observers are held weakly, so registering one does not keep it alive; dead entries are
     * removed in onShuffle.
     */
    private val shuffleObservers = LinkedList<WeakReference<ShuffleObserver>>()

    fun addShuffleObserver(observer: ShuffleObserver){
        shuffleObservers.add(WeakReference(observer))
    }
}
