/*
 * Shows search results as a recycler list of file, music and ad rows. onCreate reads the query,
 * list number and adult flag from the arguments, builds a SearchAdapter and a SearchController
 * that fills it, and starts the first load. Paging and refresh requests from the adapter or the
 * base fragment go through loadDataPage and refreshData to the controller. Ad rows are removed
 * when an ADS_OFF notification arrives. The AdsHub follows the fragment's pause, resume and view
 * destruction.
 */
package com.mt.app.spaces.activities.search.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AdsHub
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.controllers.SearchController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.list.FileListModel
import com.mt.app.spaces.views.AdsView
import com.mt.app.spaces.views.files.MusicView
import com.mt.app.spaces.views.files.list.FileListView

@Suppress("unused")
class SearchResultsFragment : RecyclerFragment(), Observation.OnActionListener {
    /**
     * Set in onCreate and fed the adapter there, so the controller is what fills mAdapter with
     * results.
     */
    private var mController: SearchController? = null
    private var mAdapter: SearchAdapter? = null
    private var query = ""
    private var searchList = 0
    private var adultBlock = false
    var adsHub: AdsHub? = null
    /**
     * Built anew on each read from the three fields, so it only carries the argument values if
     * read after onCreate parses them.
     */
    private val initParam: SearchController.InitParam
        get() = SearchController.InitParam(query, searchList, adultBlock)

    /**
     * Returns the adapter made in onCreate; calling this before onCreate makes the !! throw.
     */
    override fun createAdapter(): SearchAdapter {
        return mAdapter!!
    }

    override fun loadData() {
        if (mController != null) mController!!.loadData()
    }

    /**
     * Only ADS_OFF is handled; other ids are ignored. The removal is posted through runUI because
     * it changes the adapter's items.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            Observation.ADS_OFF -> SpacesApp.runUI {
                if (mController != null) mController!!.adapter
                    ?.removeItems { it is AdsModel }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps the controller and adapter across configuration changes, and
        // onCreate, with its initial load, is not run again for it.
        retainInstance = true
        Observation.getInstance().addListener(this, Observation.ADS_OFF)
        // Each key is read only when present, so missing keys leave the defaults "", 0 and false.
        if (arguments != null) {
            if (requireArguments().containsKey("query"))
                query = requireArguments().getString("query", "")
            if (requireArguments().containsKey("search_list"))
                searchList = requireArguments().getInt("search_list", 0)
            if (requireArguments().containsKey("adult_block"))
                adultBlock = requireArguments().getBoolean("adult_block")
        }
        // The adapter must exist before the controller, which takes it in its constructor;
        // initParam is read only after the arguments are parsed.
        mAdapter = SearchAdapter()
        mController = SearchController(mAdapter!!, initParam)
        mController!!.loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The controller is released here rather than in onDestroyView, so it lives as long as the
        // retained fragment.
        if (mController != null) mController!!.destroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The hub is tied to the view; after it is nulled, setupAds can create a new one.
        if (adsHub != null) adsHub!!.destroy()
        adsHub = null
    }

    override fun onPause() {
        super.onPause()
        if (adsHub != null) adsHub!!.pause()
    }

    override fun onResume() {
        super.onResume()
        if (adsHub != null) adsHub!!.resume()
    }

    /**
     * Clears the adapter's first-load flag, lets the controller reset through onRefresh, then
     * loads with default params marked prepared.
     */
    override fun refreshData() {
        mAdapter?.resetFirstLoad()
        if (mController == null) return
        mController!!.onRefresh()
        val params = mController!!.createDefaultLoadParams()
        params.prepared = true
        mController!!.loadData(params)
    }

    /**
     * Sets the page on the controller before loading, so loadData fetches that page; does nothing
     * without a controller.
     */
    fun loadDataPage(page: Int) {
        if (mController == null) return
        mController!!.currentPage = page
        mController!!.loadData()
    }

    /**
     * Keeps the bound model with its row; the root view takes clicks but not focus.
     */
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var model: BaseModel? = null

        init {
            this.view.isClickable = true
            this.view.isFocusable = false
            this.view.isFocusableInTouchMode = false
        }
    }

    inner class SearchAdapter : BaseRecyclerAdapter<ViewHolder, BaseModel>(
        BaseModel::class.java,
        false
    ) {
        private var firstLoaded = false
        /**
         * Walks every item and counts only AdsModel entries; an empty list gives 0.
         */
        fun adsCnt(): Int {
            var count = 0
            applyToItems {
                if (it is AdsModel) {
                    count++
                }
            }
            return count
        }

        /**
         * Type codes are 5 for file lists, 6 for music attachments and -1 for ads; any other model
         * throws, so only these three kinds may be added.
         */
        override fun getImplItemViewType(position: Int): Int {
            val model = this[position]
            return if (model is FileListModel) {
                5
            } else if (model is AttachModel.MusicAttachModel) {
                6
            } else if (model is AdsModel) {
                -1
            } else throw Exception("WRONG MODEL")
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            holder.model = this[position]
            // The model is stored on the holder first, then the row view is chosen by its type.
            val model = holder.model
            if (model is FileListModel) {
                val itemFile = model as FileListModel
                val fileListView = holder.view as FileListView
                fileListView.setModel(itemFile)
                fileListView.setOnClickListener {
                    // Rows with a null or empty fileURL ignore clicks.
                    if (TextUtils.isEmpty(itemFile.fileURL)) return@setOnClickListener
                    FileActivity.start(requireActivity(), itemFile, null)
                }
            } else if (model is AttachModel.MusicAttachModel) {
                val itemMusic = model as AttachModel.MusicAttachModel
                val itemView = holder.view as MusicView
                itemMusic.audio!!.setView(itemView)
                itemView.setModel(itemMusic)
                // The playlist is rebuilt on each tap from every music item in adapter order, then
                // the tapped track is toggled. For example, items file, music A, ad, music B give
                // the playlist [A, B].
                itemView.playButton.setOnClickListener {
                    val playlist = PlaylistModel.empty
                    applyToItems { item ->
                        if (item is AttachModel.MusicAttachModel) {
                            playlist.addTrack(item.audio!! as MusicTrackModel)
                        }
                    }
                    AudioCenter.getInstance().setPlayerPlaylist(playlist)
                    AudioCenter.getInstance().toggle(itemMusic.audio as MusicTrackModel?)
                }
                itemView.setOnClickListener {
                    if (TextUtils.isEmpty(itemMusic.URL)) return@setOnClickListener
                    FileActivity.start(requireActivity(), itemMusic, null)
                }
            } else if (model is AdsModel) {
                (holder.view as AdsView).setModel(holder.model as AdsModel, adsHub)
            }
        }

        /**
         * Unknown view types fall back to a FileListView.
         */
        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = when (viewType) {
                5 -> FileListView(SpacesApp.context(this@SearchResultsFragment.context))
                6 -> {
                    val mv = MusicView(SpacesApp.context(this@SearchResultsFragment.context), 1)
                    mv.showDownload()
                    mv
                }
                -1-> { // BANNER
                    val av = AdsView(SpacesApp.context(this@SearchResultsFragment.context))
                    av.layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    av
                }
                else -> FileListView(SpacesApp.context(this@SearchResultsFragment.context))
            }
            return ViewHolder(view)
        }

        override fun isFirstLoaded(): Boolean {
            return firstLoaded
        }

        /**
         * Marks the adapter as loaded, stops a running refresh spinner and prepares the hub if one
         * exists.
         */
        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            firstLoaded = true
            val swipeRefreshLayout = mSwipeRefreshLayout!!.get()
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }
            adsHub?.szPrepare()
        }

        /**
         * Creates the hub only if none exists, on the UI thread.
         */
        @Synchronized
        fun setupAds() {
            SpacesApp.runUI {
                if (adsHub == null) adsHub = AdsHub(SpacesApp.context(this@SearchResultsFragment.context), 4)
            }
        }

        /**
         * Requests the page after the controller's current one, e.g. current page 2 loads page 3.
         */
        override fun loadMoreClicked() {
            super.loadMoreClicked()
            mController?.let { loadDataPage(it.currentPage + 1) }
        }

        /**
         * Jumps straight to the chosen page through loadDataPage.
         */
        override fun loadPageClicked(page: Int) {
            super.loadPageClicked(page)
            loadDataPage(page)
        }
    }
}
