/*
 * Holds an ordered list of music tracks, either fixed (const) or paged from a remote API, and
 * forwards playback to a shared audio service. Tracks come from the embedded JSON list at
 * construction, from addTrack, or from load, which builds query parameters from the options and
 * appends each returned widget as a track. Shuffling keeps a copy of the unshuffled order so that
 * restoreNatural can bring it back. All instances share one service binding kept in the companion:
 * playTrack binds on first use and hands the track and list to the connection, which starts
 * playback once the service connects, and later calls go straight to the service.
 */
package com.mt.app.spaces.models

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcelable

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.interfaces.IAudioService
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.MusicModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.SiteTrackModel
import com.mt.app.spaces.utils.AudioServiceGetter

import java.lang.ref.WeakReference
import java.util.Random

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PlaylistModel : BaseModel {
    /**
     * Values of mType: only API lists fetch more tracks in load, and shuffle never loads before
     * shuffling a CONST list.
     */
    object Type {
        const val CONST = "const"
        const val API   = "api"
    }

    object Contract: BaseModel.Contract() {
        const val ID = "uniqId"

        const val LIST    = "playlist"
        const val TYPE    = "type"
        const val OPTIONS = "options"
    }

    /**
     * Bound to the JSON key uniqId; playlists built through empty get a random value below 1000000
     * instead.
     */
    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    /**
     * Raw JSON array string of tracks, parsed by updateTracks into SiteTrackModel entries.
     */
    @ModelField(json = Contract.LIST)
    private var mList: String? = null

    @ModelField(json = Contract.TYPE)
    private var mType: String? = null

    @ModelField(json = Contract.OPTIONS)
    var options: PlaylistOptionsModel? = null

    /**
     * tracks is the order used for playback and display; naturalTracks holds the unshuffled copy
     * while shuffled and is null otherwise.
     */
    private var tracks = ArrayList<MusicTrackModel>()
    private var naturalTracks: ArrayList<MusicTrackModel>? = null

    /**
     * Set once an API page adds no tracks; it removes the extra adapter slot and stops shuffle
     * from loading first.
     */
    private var noMoreTracks: Boolean = false

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<PlaylistModel>()

        /**
         * Page sizes sent as L: LOAD_LIMIT for ordinary loads, SHUFFLE_LOAD_LIMIT when shuffle
         * fetches more tracks first.
         */
        var LOAD_LIMIT = 10
        var SHUFFLE_LOAD_LIMIT = 100

        /**
         * A weak reference does not keep the service alive, so every caller handles get()
         * returning null.
         */
        var serviceRef = WeakReference<IAudioService>(null)
            private set
        private var mAudioBound = false
        private var mConnection: AudioServiceConnection = AudioServiceConnection()

        /**
         * Builds a new CONST playlist each time it is read, with a random id.
         */
        val empty: PlaylistModel
            get() {
                val result = PlaylistModel()
                result.mType = Type.CONST
                result.outerId = PJModel.sRandom.nextInt(1000000)
                return result
            }

        /**
         * Unbinds only if a bind succeeded, then clears the reference and the flag so that the
         * next playTrack binds again.
         */
        fun stopService() {
            if (mAudioBound) {
                SpacesApp.instance.unbindService(mConnection)
            }

            serviceRef = WeakReference(null)
            mAudioBound = false
        }

        @JvmStatic
        fun getWithTrack(trackModel: MusicTrackModel): PlaylistModel {
            val result = empty

            result.addTrack(0, trackModel)

            return result
        }

        fun getWithTrackList(tracks: List<MusicTrackModel>): PlaylistModel {
            val result = empty

            for (track in tracks) {
                result.addTrack(track)
            }

            return result
        }
    }

    constructor()

    constructor(attributes: JSONObject) : super(attributes) {
        updateTracks()
    }

    /**
     * A malformed list is ignored, but tracks parsed before the error stay added; a null list
     * leaves tracks empty.
     */
    private fun updateTracks() {
        if (mList != null) {
            try {
                val tracksJSON = JSONArray(mList)

                val count = tracksJSON.length()
                for (i in 0 until count) {
                    tracks.add(SiteTrackModel(tracksJSON.getJSONObject(i)))
                }
            } catch (ignored: JSONException) { }
        }
    }

    fun addTrack(position: Int, track: MusicTrackModel) {
        tracks.add(position, track)
    }

    fun addTrack(track: MusicTrackModel) {
        tracks.add(track)
    }

    /**
     * Returns false while no service is connected; with a service connected, a null track throws.
     */
    fun isPlaying(trackModel: MusicTrackModel?): Boolean {
        val service = serviceRef.get()

        return if (service != null) {
            service.isPlaying(trackModel!!)
        }
        else {
            false
        }
    }

    /**
     * Matches by equals and returns -1 when the track is absent.
     */
    fun trackPosition(trackModel: MusicTrackModel?): Int = tracks.indexOf(trackModel)

    val count: Int get() = tracks.size
    /**
     * One extra slot while more tracks may load, e.g. 10 tracks give 11 until noMoreTracks is set.
     */
    val countForAdapter: Int get() = tracks.size + (if (noMoreTracks) 0 else 1)

    /**
     * Out-of-range positions yield null rather than throwing.
     */
    fun getTrack(position: Int): MusicTrackModel? =
            if (tracks.size > position && position >= 0) tracks[position]
            else null

    var isShuffled: Boolean = false
    /**
     * An API list that may still grow first loads up to SHUFFLE_LOAD_LIMIT more tracks and
     * shuffles in load's callback; otherwise it shuffles at once. The natural order is saved only
     * on the first shuffle, so reshuffling keeps the original order.
     */
    fun shuffle() {
        if (!noMoreTracks && Type.CONST != mType) {
            load(object : Command() { override fun execute() {
                if (!isShuffled) {
                    naturalTracks = ArrayList(tracks)
                }

                tracks.shuffle(Random(System.currentTimeMillis()))
                AudioCenter.getInstance().onShuffle()
                isShuffled = true
            } }, SHUFFLE_LOAD_LIMIT)
        }
        else {
            if (!isShuffled) {
                naturalTracks = ArrayList(tracks)
            }

            tracks.shuffle(Random(System.currentTimeMillis()))
            AudioCenter.getInstance().onShuffle()
            isShuffled = true
        }
    }

    /**
     * Tracks loaded while shuffled that the saved order lacks are appended to its end, so none are
     * dropped; does nothing when not shuffled.
     */
    fun restoreNatural() {
        naturalTracks?.let {
            for (track in tracks) {
                if (!it.contains(track)) it.add(track)
            }
            tracks = it
            naturalTracks = null
            isShuffled = false
        }
    }

    @JvmOverloads
    fun load(onLoad: Command, loadLimit: Int = LOAD_LIMIT) {
        when (mType) {
            Type.API -> {
                val params = ApiParams()
                try {
                    var method: String? = null

                    val paramsJson = options!!.paramsObj()
                    // Array values are joined with commas, the method key becomes the API method
                    // name, and every other value is sent as a string; e.g. {ids:[1,2]} becomes
                    // ids=1,2.
                    for (key in paramsJson.keys()) {
                        val value = paramsJson.optJSONArray(key)
                        if (value != null) {
                            val sb = StringBuilder()

                            val countSub = value.length()
                            for (j in 0 until countSub) {
                                if (j != 0) sb.append(",")
                                sb.append(value.getString(j))
                            }

                            params.put(key, sb.toString())
                        }
                        else if ("method" == key) {
                            method = paramsJson.getString(key)
                        }
                        else {
                            params.put(key, paramsJson.getString(key) as Any)
                        }
                    }

                    params.put("Mode", 6)
                    // The offset continues after the tracks already held: option offset 20 with 10
                    // tracks asks from 30.
                    params.put("O", options!!.offset + tracks.size)
                    params.put("L", loadLimit)

                    // Without a method key nothing is requested and onLoad never runs.
                    if (method != null) {
                        ApiQuery.post(ApiQuery.getAction("api/" + options!!.prefix), method, params)
                                .onSuccess { _, response ->
                                    val widgets = response.getJSONArray("widgets")

                                    val lastCount = tracks.size
                                    for (i in 0 until widgets.length()) {
                                        tracks.add(MusicModel(widgets.getJSONObject(i)))
                                    }

                                    // A page that adds nothing marks the end of the list.
                                    if (lastCount == tracks.size) {
                                        noMoreTracks = true
                                    }

                                    onLoad.execute()

                                    // Server-supplied plainParams are merged into the stored
                                    // params after onLoad, so they apply to the next request.
                                    if (response.has("plainParams") && !response.isNull("plainParams")) {
                                        val newParams = options!!.paramsObj()

                                        val plainParams = response.getJSONObject("plainParams")

                                        for (key in plainParams.keys()) {
                                            newParams.put(key, plainParams.getString(key))
                                        }

                                        options!!.params = newParams.toString()
                                    }
                                }
                                .onFailure { _, _ -> }
                                .execute()
                    }
                } catch (ignored: JSONException) { }

            }

            else -> { }
        }
    }

    fun noMoreTracks() = noMoreTracks

    /**
     * Tracks in state 0 or 1 are skipped here; pause only acts in those same states.
     */
    fun playTrack(position: Int) {
        val track = getTrack(position) ?: return

        if (track.state == 0 || track.state == 1) {
            return
        }

        // The first call stores the track and list in the connection and binds, and playback
        // starts in onServiceConnected. If bindService returns false the flag stays false and the
        // next call tries again.
        if (!mAudioBound) {
            mConnection.setAudio(track)
            mConnection.setList(tracks)

            val playIntent = Intent(SpacesApp.instance, AudioServiceGetter.getServiceClass())
            if (SpacesApp.instance.bindService(playIntent, mConnection, Context.BIND_AUTO_CREATE)) {
                mAudioBound = true
            }
        }
        else {
            // Already bound: replaces the service's list and plays directly; both calls do nothing
            // if the service has disconnected.
            serviceRef.get()?.setList(tracks)
            serviceRef.get()?.play(track)
        }

        track.show()
    }

    fun pause(trackModel: MusicTrackModel) {
        if (trackModel.state != 1 && trackModel.state != 0) {
            return
        }

        if (mAudioBound) {
            serviceRef.get()?.pause(trackModel)
        }
    }

    fun setPosition(trackModel: MusicTrackModel?, progress: Int) {
        // A null track throws only when a service is connected.
        serviceRef.get()?.setPosition(trackModel!!, progress)
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * One instance is shared by all playlists; it holds the track and list from the latest
     * playTrack that bound, and plays them once connected.
     */
    class AudioServiceConnection : ServiceConnection {
        private var mTrack: MusicTrackModel? = null
        private var mTracks = ArrayList<MusicTrackModel>()

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as AudioServiceGetter.AudioBinder
            // Replaces the companion's serviceRef, which every playlist reads.
            serviceRef = WeakReference(binder.getService())
            if (mTrack != null) {
                serviceRef.get()?.setList(mTracks)
                serviceRef.get()?.play(mTrack!!)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only clears the reference; mAudioBound stays true, so playTrack takes the bound
            // branch and its calls do nothing until the service reconnects.
            serviceRef = WeakReference(null)
        }

        fun setAudio(mAudio: MusicTrackModel) {
            mTrack = mAudio
        }

        fun setList(mTracks: ArrayList<MusicTrackModel>) {
            this.mTracks = mTracks
        }
    }
}
