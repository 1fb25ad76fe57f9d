/*
 * Shows a playlist's music tracks in a vertical RecyclerView and marks the row that the shared
 * audio player is on. setPlaylist builds a fresh Adapter and Loader for the model. The Loader asks
 * the model for more tracks and announces the newly appended range to the adapter on the UI
 * thread. Rows read AudioCenter's current track position to pick their background and icon, while
 * setPosition and onClick refresh the old and new highlighted rows. setPlaylist and onViewCreated
 * dereference mView, so both need the view to have been created first.
 */
package com.mt.app.spaces.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.WrapContentLinearLayoutManager
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.loaders.RecyclerViewLoader
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.files.MusicTrackModel

class PlaylistFragment : Fragment() {
    private var playlist: PlaylistModel? = null
    private var mAdapter: Adapter? = null
    private var mLoader: Loader? = null
    private var mView: RecyclerView? = null
    /**
     * The holder last drawn as playing, kept so onClick can repaint it as idle without rebinding
     * the whole list.
     */
    private var playedHolder: ViewHolder? = null
    /**
     * -1 means no row has been marked yet; setPosition uses the previous value to know which row
     * to refresh.
     */
    private var playedPosition = -1

    fun havePlaylist(): Boolean {
        return playlist != null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.vertical_recycler_view_support, container, false) as RecyclerView
        // The list starts hidden; nothing in this class changes its visibility.
        mView!!.visibility = View.GONE
        mView!!.setHasFixedSize(true)
        mView!!.setItemViewCacheSize(20)
        mView!!.isDrawingCacheEnabled = true
        mView!!.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mView = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The layout manager is only set in onViewCreated, so scroll state is saved only once it
        // exists.
        if (mView?.layoutManager != null) {
            outState.putParcelable(LIST_STATE_KEY, mView!!.layoutManager!!.onSaveInstanceState())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mView!!.layoutManager = WrapContentLinearLayoutManager(activity)
    }

    fun redrawList() {
        if (mAdapter != null) mAdapter!!.notifyDataSetChanged()
    }

    fun setPlaylist(playlist: PlaylistModel) {
        // The same outerId keeps the current adapter and loader, so repeating the call does not
        // reset the list.
        if (this.playlist != null && this.playlist!!.outerId == playlist.outerId) return
        // Without an activity there is no context for the adapter, so the call is ignored and the
        // old playlist stays.
        if (activity == null) return
        if (mLoader != null) mLoader!!.destroy()
        this.playlist = playlist
        mAdapter = Adapter(requireActivity(), this.playlist!!)
        mLoader = Loader(mAdapter!!, this.playlist!!)
        mView!!.adapter = mAdapter
        mLoader!!.setListView(mView!!)
    }

    fun setPosition(position: Int) {
        // Moving from 3 to 5 notifies rows 3 and 5 so both rebind; calling again with 5 does
        // nothing. The rebind itself reads AudioCenter's position, not playedPosition.
        if (playedPosition == position) return
        val previousPosition = playedPosition
        playedPosition = position
        if (previousPosition != -1) {
            mAdapter?.notifyItemChanged(previousPosition)
        }
        mAdapter?.notifyItemChanged(position)
    }

    /**
     * The item count follows playlist.count directly, so it grows as soon as the model holds more
     * tracks.
     */
    private inner class Adapter(mContext: Context, private val playlist: PlaylistModel) : RecyclerView.Adapter<ViewHolder>() {
        private val mLayoutInflater: LayoutInflater = LayoutInflater.from(mContext)

        override fun getItemCount(): Int {
            return if (playlist != null) playlist.count else 0
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Positions past the model's current count are left unbound.
            if (playlist.count > position) {
                val track = playlist.getTrack(position)
                holder.bind(track!!, position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(mLayoutInflater.inflate(R.layout.playlist_row, parent, false))
        }

    }

    /**
     * Feeds the list by asking the playlist model for more tracks until it reports noMoreTracks.
     */
    private class Loader(adapter: RecyclerView.Adapter<ViewHolder>, private val playlist: PlaylistModel?) : RecyclerViewLoader(adapter) {
        override fun createApi() {
            if (playlist != null) {
                val adapter = getAdapter() as RecyclerView.Adapter<ViewHolder>
                if (adapter.itemCount < playlist.count) {
                    adapter.notifyItemRangeInserted(adapter.itemCount, playlist.count - adapter.itemCount)
                } else if (!playlist.noMoreTracks()) {
                    // The count is captured before loading so the callback inserts only the
                    // appended range; 20 tracks growing to 35 inserts 15 items starting at 20.
                    val count = playlist.count
                    playlist.load(object : Command() {
                        override fun execute() {
                            // The adapter notification and the loading flag are posted to the UI
                            // thread, where RecyclerView expects them.
                            SpacesApp.runUI(Runnable {
                                adapter.notifyItemRangeInserted(count, playlist.count - count)
                                setLoading(false)
                            })
                        }

                    })
                }
            }
        }

    }

    private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private var track: MusicTrackModel? = null
        private val title: TextView
        private val content: TextView
        private val playButton: ImageView
        private val mainView: View

        init {
            title = itemView.findViewById(R.id.composition_title)
            title.setTextColor(SpacesApp.c(R.color.playlist_item_text_color))
            content = itemView.findViewById(R.id.composition_content)
            content.setTextColor(SpacesApp.c(R.color.playlist_item_text_color))
            playButton = itemView.findViewById(R.id.play_icon)
            mainView = itemView
            mainView.setOnClickListener(this)
        }

        fun bind(trackModel: MusicTrackModel, position: Int) {
            track = trackModel
            title.text = track!!.getArtist()
            content.text = SpacesApp.s(R.string.title_with_dash, track!!.getTitle())
            // A row counts as played when AudioCenter's current track position equals this row's
            // position. State -1 or 2 shows the untinted play icon, and any other state shows
            // pause.
            if (AudioCenter.getInstance()!!.currentTrackPosition == position) {
                mainView.background = SpacesApp.d(R.drawable.playlist_item_played)
                if (track!!.state == -1 || track!!.state == 2) {
                    playButton.setImageDrawable(playDrawablePlayed)
                } else {
                    playButton.setImageDrawable(pauseDrawable)
                }
                // Remembered so a later click can clear this row's highlight directly.
                playedHolder = this
            } else {
                mainView.background = SpacesApp.d(R.drawable.playlist_item_state)
                playButton.setImageDrawable(playDrawable)
            }
        }

        override fun onClick(v: View) {
            if (playedHolder != null) {
                playedHolder!!.mainView.background = SpacesApp.d(R.drawable.playlist_item_state)
                playedHolder!!.playButton.setImageDrawable(playDrawable)
            }
            // The icon is chosen from the state before toggle, so it is the opposite of what bind
            // would show for the same state.
            if (track!!.state == -1 || track!!.state == 2) {
                playButton.setImageDrawable(pauseDrawable)
            } else {
                playButton.setImageDrawable(playDrawablePlayed)
            }
            AudioCenter.getInstance()!!.toggle(track)
            mainView.background = SpacesApp.d(R.drawable.playlist_item_played)
            playedHolder = this
        }

    }

    companion object {
        private const val LIST_STATE_KEY = "list_state"
        /**
         * These icons are shared by every row and loaded once per process.
         */
        private val playDrawable: Drawable?
        private val playDrawablePlayed: Drawable?
        private val pauseDrawable: Drawable?

        init {
            playDrawable = SpacesApp.d(R.drawable.ic_audioplayer_play)
            // Icon for tracks that are not the current one is tinted with the list item colour
            playDrawable!!.mutate().colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.playlist_item_icon_color), PorterDuff.Mode.SRC_IN)
            // This is loaded separately and stays untinted, because playDrawable was mutated
            // before its colour filter was set.
            playDrawablePlayed = SpacesApp.d(R.drawable.ic_audioplayer_play)
            pauseDrawable = SpacesApp.d(R.drawable.ic_audioplayer_pause)
        }
    }
}
