/*
 * Shows one shared-zone directory in a RecyclerView as files, music, pictures, videos,
 * subdirectories and ads, laid out as a plain list or as a grid of tiles. onCreate reads the
 * directory, list type and optional add-file info from the arguments, builds FilesAdapter, and
 * starts a SharedZoneController that fills it. Each extra header or footer (search buttons, sort
 * tabs, add prompt, location path, directory header) comes from an adapter add* method that first
 * records its arguments in specialViewsData and then builds the view on the UI thread. Because the
 * instance is retained, onDestroyView drops those views and onCreateView rebuilds them from the
 * recorded data. Tab clicks change listType and call refreshData, which reloads through the
 * controller.
 */
package com.mt.app.spaces.activities.shared_zone.fragments

import android.content.Intent
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.TextUtils
import android.transition.Transition
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.app.SharedElementCallback
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.SearchActivity
import com.mt.app.spaces.activities.SharedZoneActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AdsHub
import com.mt.app.spaces.classes.MediaSharedElementCallback
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.LentaSubscribesController
import com.mt.app.spaces.controllers.SharedZoneController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.interfaces.ReenterListener
import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.ModelForTile
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.list.FileListModel
import com.mt.app.spaces.models.lenta.LentaSubscriptionLinkModel
import com.mt.app.spaces.models.shared_zone.SharedZoneDirModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.AdsView
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.ChoiceView
import com.mt.app.spaces.views.base.RoundCountView
import com.mt.app.spaces.views.containers.SpacTabLayout
import com.mt.app.spaces.views.files.FileView
import com.mt.app.spaces.views.files.MusicView
import com.mt.app.spaces.views.files.TileView
import com.mt.app.spaces.views.files.list.FileListView
import com.mt.app.spaces.views.shared_zone.SharedZoneDirView
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlin.math.floor

class SharedZoneFilesFragment :
    RecyclerFragment(), ReenterListener, Observation.OnActionListener {

    /**
     * Recording bundle for the optional header and footer views, keyed by SpecialViewsContract.
     * Each boolean flag says an add* method was called, and the keys next to it hold that call's
     * arguments. It outlives the view, so onCreateView can replay the calls. IS_TILE_VIEW chooses
     * the layout manager, and COMMON_LOCATION_LIST is passed to FileActivity when an item is
     * clicked.
     */
    private val specialViewsData = Bundle()

    /**
     * List type sent to the controller and matched against the tab lists: primary tabs use 0, 6
     * and 4, and sub tabs use 6, 14 and 5. Tab clicks and addPrimaryTabs rewrite it.
     */
    internal var listType : Int = 0
    /**
     * Taken from the "list_id" argument in onCreate. It is the directory used for loading, for
     * adding a file and for subscribing.
     */
    var dirId : Int = 0
        private set

    var mController : SharedZoneController? = null
    var mAdapter : FilesAdapter? = null

    private var mSearchLine : ListLineView? = null
    private var mModeratorsLine : ListLineView? = null

    private var mPrimaryTabs: ListLineView? = null
    private var mPrimaryTabLayout: SpacTabLayout? = null
    private var mSubTabs: ListLineView? = null
    private var mSubTabLayout : SpacTabLayout? = null
    private var mHeaderLine : ListLineView? = null
    private var mLocationLine : ListLineView? = null
    /**
     * Set only from the "add_info" argument. When present, the fragment works in add-file mode:
     * getInitParam sends the file's type and id, and the add prompt's yes action adds that file to
     * dirId.
     */
    private var mAddModel : SharedZoneController.CheckFileForAddModel? = null
    private var mAddLine : ListLineView? = null

    var adsHub : AdsHub? = null

    /**
     * Must run after onCreate has read the arguments. In add mode, the parameters come from dirId
     * plus the file's type and outer id, and the !! throws if the parcel carried no file.
     * Otherwise they come from listType and dirId.
     */
    internal fun getInitParam(): SharedZoneController.InitParam {
        return if (mAddModel != null)
            SharedZoneController.InitParam(dirId, mAddModel!!.file!!.type, mAddModel!!.file!!.outerId)
        else
            SharedZoneController.InitParam(listType, dirId)
    }

    /**
     * Returns the adapter built in onCreate; the !! throws if this is reached before onCreate.
     */
    override fun createAdapter(): FilesAdapter {
        return mAdapter!!
    }

    override fun loadData() {
        mController?.loadData()
    }

    /**
     * The page is set before loadData so the controller fetches that page. Without a controller,
     * nothing happens. The pagination overrides in FilesAdapter call this with the clicked number
     * or with currentPage plus or minus one.
     */
    fun loadDataPage(page : Int) {
        if (mController != null) {
            mController!!.currentPage = page
            mController!!.loadData()
        }
    }

    /**
     * Registered for ADS_OFF in onCreate, and every other id is ignored. The removal is posted to
     * the UI thread, and its predicate accepts every item.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        if (id == Observation.ADS_OFF) {
            SpacesApp.runUI {
                if (mController != null)
                    mController!!.adapter?.removeItems { true }
            }
        }
    }

    /**
     * Setting the adapter and layout manager to null before putting the adapter back makes the
     * RecyclerView let go of the views it built for the old configuration. TILE_CNT_ON_LINE is
     * recomputed for the new screen width before isTileView installs a layout manager, so a grid
     * gets the new span count. New tiles are also sized from it in onImpCreateViewHolder.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val v = listView
        if (v != null) {
            v.adapter = null
            v.layoutManager = null
            v.adapter = mAdapter
        }
        updateTileOnLine()
        mAdapter?.isTileView(specialViewsData.getBoolean(SpecialViewsContract.IS_TILE_VIEW, false))
        mAdapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across activity recreation, so the adapter, controller and
        // specialViewsData survive; only the views are rebuilt.
        retainInstance = true
        Observation.getInstance().addListener(this, Observation.ADS_OFF)

        // Each key is read only when present, so dirId and listType otherwise stay 0 and mAddModel
        // stays null.
        if(arguments != null) {
            val args = requireArguments ()

            if (args.containsKey("list_id"))
                dirId = args.getInt("list_id", 0)
            if (args.containsKey("list_type"))
                listType = args.getInt("list_type", 0)
            if (args.containsKey("add_info"))
                mAddModel = args.getParcelable("add_info")
        }

        // The adapter must exist before the controller, which receives it and starts loading right
        // away, before any view exists.
        mAdapter = FilesAdapter()
        val controller = SharedZoneController(mAdapter!!, getInitParam())
        controller.loadData()
        mController = controller
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)

        // Replays the recorded add* calls. Each call writes the same values back into
        // specialViewsData and finds its line field nulled by onDestroyView, so it builds fresh
        // views for the new view hierarchy.
        if (specialViewsData.getBoolean(SpecialViewsContract.ROOT_LINKS)) {
            mAdapter!!.addRootLinks(specialViewsData.getString(SpecialViewsContract.FILE_SEARCH_URL),
                specialViewsData.getString(SpecialViewsContract.MUSIC_SEARCH_URL),
                specialViewsData.getString(SpecialViewsContract.MODERATORS_URL))
        }

        if (specialViewsData.getBoolean(SpecialViewsContract.PRIMARY_TABS))
            mAdapter!!.addPrimaryTabs(specialViewsData.getBoolean(SpecialViewsContract.HAVE_DIRS))

        if (specialViewsData.getBoolean(SpecialViewsContract.ADD_MESSAGE_FOR_ADD))
            mAdapter!!.addMessageForAdd(specialViewsData.getString(SpecialViewsContract.MESSAGE_FOR_ADD))

        // The flag is set only in addLocation, which stores the list next to it, so the !! holds
        // whenever the flag is true.
        if (specialViewsData.getBoolean(SpecialViewsContract.ADD_LOCATION)) {
            mAdapter!!.addLocation(specialViewsData.getParcelableArrayList(SpecialViewsContract.LOCATION_LIST)!!)
        }

        if (specialViewsData.getBoolean(SpecialViewsContract.ADD_COMMON_LOCATION)) {
            mAdapter!!.commonLocation(specialViewsData.getParcelableArrayList(
                SpecialViewsContract.COMMON_LOCATION_LIST))
        }

        if (specialViewsData.getBoolean(SpecialViewsContract.ADD_TERMINAL_HEADER)) {
            mAdapter!!.addTerminalHeader(
                specialViewsData.getString(SpecialViewsContract.TERMINAL_TITLE),
                specialViewsData.getBoolean(SpecialViewsContract.TERMINAL_ADULT, false),
                specialViewsData.getString(SpecialViewsContract.ADD_FILE_URL),
                specialViewsData.getParcelable(SpecialViewsContract.SUBSCRIPTION_MODEL))
        }

        return v
    }

    /**
     * Called only when the fragment itself is destroyed, not when its view is recreated, so the
     * controller lives as long as the retained instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(mController != null) {
            mController!!.destroy()
        }
    }

    /**
     * The adapter outlives the view, so each header and footer line is removed from it and nulled
     * here. The next onCreateView then builds new ones instead of reusing views tied to the old
     * hierarchy. The tab layouts sit inside those lines and are nulled with them.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (mSearchLine != null) {
            mAdapter!!.removeHeader(mSearchLine!!)
            mSearchLine = null
        }
        if (mModeratorsLine != null) {
            mAdapter!!.removeFooter(mModeratorsLine!!)
            mModeratorsLine = null
        }

        if (mPrimaryTabs != null) {
            mAdapter!!.removeHeader(mPrimaryTabs!!)
            mPrimaryTabs = null
        }
        mPrimaryTabLayout = null
        if (mSubTabs != null) {
            mAdapter!!.removeHeader(mSubTabs!!)
            mSubTabs = null
        }
        mSubTabLayout = null
        if (mHeaderLine != null) {
            mAdapter!!.removeHeader(mHeaderLine!!)
            mHeaderLine = null
        }
        if (mLocationLine != null) {
            mAdapter!!.removeHeader(mLocationLine!!)
            mLocationLine = null
        }
        if (mAddLine != null) {
            mAdapter!!.removeHeader(mAddLine!!)
            mAddLine = null
        }

        // The hub is destroyed along with the view, and setupAds creates a new one on its next
        // call because the field is null again.
        adsHub?.destroy()
        adsHub = null
    }

    override fun onPause() {
        super.onPause()
        adsHub?.pause()
    }

    /**
     * Handles the return from a media screen. "pos" indexes the data items, so header lines are
     * added to get the adapter position: with 3 headers and pos 2, the holder at position 5 is
     * looked up. The enter transition is postponed until the next pre-draw of the list, when that
     * holder exists, and the pre-draw listener removes itself so it runs once. If no matching
     * ViewHolder is found, the transition still starts, just without a mapped shared element.
     */
    override fun onReenter(activity: AppCompatActivity, resultCode: Int, data: Intent) {
        val pos = data.getIntExtra("pos", 0)

        // Prepare the shared element transition.
        val activityWeakReference = WeakReference(activity)
        val callback =
            MediaSharedElementCallback()
        activity.setExitSharedElementCallback(callback)
        // The listener holds the activity only through the weak reference, so the pending
        // transition does not keep it reachable.
        activity.window.sharedElementExitTransition.addListener(
            object : Transition.TransitionListener {
                override fun onTransitionStart(transition: Transition) {}

                override fun onTransitionEnd(transition: Transition) {
                    // Drop the callback once the exit transition is over.
                    activityWeakReference.get()?.setExitSharedElementCallback(null as SharedElementCallback?)
                }

                override fun onTransitionCancel(transition: Transition) {}

                override fun onTransitionPause(transition: Transition) {}

                override fun onTransitionResume(transition: Transition) {}
            }
        )

        // Postpone the shared element enter transition.
        activity.supportPostponeEnterTransition()
        val view = recyclerListView
        if (view != null) {
            view.viewTreeObserver?.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        recyclerListView!!.viewTreeObserver.removeOnPreDrawListener(this)

                        // Locate the ViewHolder for the clicked position.
                        val selectedViewHolder = recyclerListView!!
                            .findViewHolderForAdapterPosition(mAdapter!!.headersCount + pos)
                        if (selectedViewHolder is ViewHolder) {
                            // Map the shared element to the item's view.
                            callback.setSharedElementViews(selectedViewHolder.view)
                        }

                        // Start the postponed enter transition.
                        activity.supportStartPostponedEnterTransition()
                        return true
                    }
                },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        adsHub?.resume()
    }

    /**
     * Applies the saved layout choice to the new list. When the flag was never set it defaults to
     * false, which gives the linear layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAdapter!!.isTileView(specialViewsData.getBoolean(SpecialViewsContract.IS_TILE_VIEW, false))
    }

    /**
     * Used after a tab changes the type. The first-load state is cleared, onRefresh runs, and then
     * the default load parameters, marked prepared, are loaded.
     */
    override fun refreshData() {
        val adapter = mAdapter!!
        adapter.resetFirstLoad()

        val p = mController!!.createDefaultLoadParams()
        p.prepared = true

        mController!!.onRefresh()
        mController!!.loadData(p)
    }

    /**
     * Ends the swipe indicator if it is showing, then stops the controller if one exists.
     */
    fun stop() {
        val swipe = mSwipeRefreshLayout.get()

        if (swipe != null && swipe.isRefreshing)
            swipe.isRefreshing = false

        if (mController != null)
            mController!!.stop()
    }

    /**
     * An inner class, so it reads and writes the fragment's listType, dirId, adsHub, header line
     * fields and specialViewsData directly. The add* methods below all follow one pattern: record
     * the arguments, then build or update views inside SpacesApp.runUI.
     */
    inner class FilesAdapter : BaseRecyclerAdapter<ViewHolder, BaseModel>(BaseModel::class.java,
        false) {

        /**
         * False until newDataLoaded first runs, and reported through isFirstLoaded.
         */
        var firstLoaded : Boolean = false

        /**
         * Parallel to sortTypesNames, so tab index i shows name i and selects type i: 0
         * categories, 6 popular, 4 new.
         */
        private val sortTypes : List<Int> = listOf(0, 6, 4)
        /**
         * Parallel to subSortTypesNames: 6 now, 14 month, 5 all. Type 6 appears in both lists, so
         * choosing the popular tab also matches the "now" sub tab.
         */
        val subSortTypes : List<Int> = listOf(6, 14, 5)

        private val sortTypesNames : List<Int> = listOf(
            R.string.categories, R.string.popular, R.string.new_objects)
        private val subSortTypesNames : List<Int> = listOf(
            R.string.now, R.string.month, R.string.all)

        public override fun onItemRemove() {

        }

        /**
         * Creates the hub at most once, on the UI thread, and checks for an existing hub there. It
         * passes 2 when addPrim is set and 3 otherwise.
         */
        @Synchronized fun setupAds(addPrim : Boolean) {
            SpacesApp.runUI {
                if (adsHub == null) {
                    adsHub = AdsHub(SpacesApp.context(context), if (addPrim) 2 else 3)
                }
            }
        }

        override fun isFirstLoaded(): Boolean {
            return firstLoaded
        }

        /**
         * After each load, marks the first load done, ends the swipe indicator and lets the ads
         * hub prepare.
         */
        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)

            firstLoaded = true

            val swipe = mSwipeRefreshLayout.get()
            if (swipe != null && swipe.isRefreshing) {
                swipe.isRefreshing = false
            }

            adsHub?.szPrepare()
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            // The model is stored on the holder so that long clicks and the hide/open callbacks
            // can reach it. Each branch below casts the view to the class that
            // onImpCreateViewHolder made for that model's type.
            holder.attach =
                get(position)
            if (holder.attach is AttachModel.FileAttachModel) {
                val model = holder.attach as AttachModel.FileAttachModel
                val fileView = holder.view as FileView
                fileView.setModel(model)
                fileView.setOnClickListener {
                    // Items without a URL ignore clicks. Otherwise FileActivity opens with the
                    // recorded common location list, and the same rule applies to each file-like
                    // branch below.
                    if (!TextUtils.isEmpty(model.URL)) {
                        FileActivity.start(requireActivity(), model,
                            specialViewsData.getParcelableArrayList(SpecialViewsContract.COMMON_LOCATION_LIST))
                    }
                }
            } else if (holder.attach is AttachModel.MusicAttachModel) {
                val model = holder.attach as AttachModel.MusicAttachModel
                val musicView = holder.view as MusicView

                // Binds the track's audio to this view before the model is set on it.
                model.audio!!.setView(musicView)
                musicView.setModel(model)
                musicView.playButton.setOnClickListener {
                    // The whole adapter's music is handed to AudioCenter as the playlist before
                    // the clicked track is toggled, so playback continues within this list.
                    val playlist = PlaylistModel.empty
                    applyToItems { item ->
                        // Queue every track of the list.
                        if (item is AttachModel.MusicAttachModel) {
                            playlist.addTrack(item.audio!!)
                        }
                    }
                    AudioCenter.getInstance().setPlayerPlaylist(playlist)
                    AudioCenter.getInstance().toggle(model.audio)
                }
                musicView.setOnClickListener {
                    if (!TextUtils.isEmpty(model.URL)) {
                        FileActivity.start(requireActivity(), model, specialViewsData.getParcelableArrayList(SpecialViewsContract.COMMON_LOCATION_LIST))
                    }
                }
            } else if (holder.attach is AttachModel.PictureAttachModel) {
                val model = holder.attach as AttachModel.PictureAttachModel
                val picView = holder.view as TileView
                picView.setModel(model)
                picView.setOnClickListener {
                    if (!TextUtils.isEmpty(model.URL)) {
                        FileActivity.start(requireActivity(), model,
                            specialViewsData.getParcelableArrayList(SpecialViewsContract.COMMON_LOCATION_LIST))
                    }
                }
            } else if (holder.attach is AttachModel.VideoAttachModel) {
                val model = holder.attach as AttachModel.VideoAttachModel
                val videoView = holder.view as TileView
                videoView.setModel(model)
                videoView.setOnClickListener {
                    if (!TextUtils.isEmpty(model.URL)) {
                        FileActivity.start(requireActivity(), model,
                            specialViewsData.getParcelableArrayList(SpecialViewsContract.COMMON_LOCATION_LIST))
                    }
                }
            } else if (holder.attach is SharedZoneDirModel) {
                val model = holder.attach as SharedZoneDirModel?
                val dirView = holder.view as SharedZoneDirView
                // The listener is stored on the model before setModel gives it to the view.
                // Opening a directory does something only inside SharedZoneActivity, which
                // switches to that directory with list type 0.
                model!!.onClickListener = View.OnClickListener {
                    val szBaseActivity = SpacesApp.context(context)
                    if (szBaseActivity is SharedZoneActivity) {
                        szBaseActivity.changeWithList(0, model.outerId)
                    }
                }

                dirView.setModel(model)
            } else if (holder.attach is FileListModel) {
                val model = holder.attach as FileListModel
                val fileView = holder.view as FileListView
                fileView.setModel(model)
                fileView.setOnClickListener {
                    if (!TextUtils.isEmpty(model.fileURL)) {
                        FileActivity.start(requireActivity(), model,
                            specialViewsData.getParcelableArrayList(SpecialViewsContract.COMMON_LOCATION_LIST))
                    }
                }
            } else if (holder.attach is AdsModel) {
                val model = holder.attach as AdsModel
                val adsView = holder.view as AdsView
                // The view gets the fragment's hub, which is null until setupAds has created it.
                adsView.setModel(model, adsHub)
            }
        }

        public override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Tiles are sized from TILE_CNT_ON_LINE with a small gap: with 4 per row, each takes
            // 1/4 - 0.03 = 0.22 of the screen. Any type not listed, including the EXTERNAL_VIDEO
            // fallback from getImplItemViewType, gets a FileListView.
            val v : View = if (viewType == ObjectConst.TYPE.ADS) {
                val ads = AdsView(SpacesApp.context(context))
                ads.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                ads
            } else if (viewType == ObjectConst.TYPE.VIDEO || viewType == ObjectConst.TYPE.PICTURE) {
                val t = TileView(SpacesApp.context(context), true)
                t.setSizeByScreen(1.0 / TILE_CNT_ON_LINE - 0.03, false)
                t
            } else if (viewType == ObjectConst.TYPE.SHARED_DIR) {
                SharedZoneDirView(SpacesApp.context(context))
            } else if (viewType == ObjectConst.TYPE.FILE) {
                FileView(SpacesApp.context(context))
            } else if (viewType == ObjectConst.TYPE.MUSIC) {
                MusicView(SpacesApp.context(context), 1)
            } else {
                FileListView(SpacesApp.context(context))
            }

            return ViewHolder(v)
        }

        /**
         * These object types are the view types that onImpCreateViewHolder turns into views and
         * onImpBindViewHolder casts back, so each model class, type and view class must stay
         * paired: FILE FileView, MUSIC MusicView, PICTURE and VIDEO TileView, SHARED_DIR
         * SharedZoneDirView, ADS AdsView, anything else FileListView. The tile span lookup also
         * keys on PICTURE and VIDEO.
         */
        override fun getImplItemViewType(position: Int): Int {
            val model = get(position)

            if (model is AttachModel.FileAttachModel)
                return ObjectConst.TYPE.FILE
            if (model is AttachModel.MusicAttachModel)
                return ObjectConst.TYPE.MUSIC
            if (model is AttachModel.PictureAttachModel)
                return ObjectConst.TYPE.PICTURE
            if (model is AttachModel.VideoAttachModel)
                return ObjectConst.TYPE.VIDEO
            if (model is SharedZoneDirModel)
                return ObjectConst.TYPE.SHARED_DIR
            if (model is AdsModel)
                return ObjectConst.TYPE.ADS

            return ObjectConst.TYPE.EXTERNAL_VIDEO
        }

        /**
         * Builds a header of two search buttons and a footer with a moderators link. Each line is
         * built only while its field is null, and is attached only when the adapter does not
         * already hold it (index -1), so repeated calls do not duplicate it. The music and
         * moderators buttons redirect to their URLs, and their !! throws at click time if the URL
         * was null.
         */
        fun addRootLinks(fileSearchURL: String?, musicSearchURL: String?, moderatorsURL: String?) {
            specialViewsData.putBoolean(SpecialViewsContract.ROOT_LINKS, true)
            specialViewsData.putString(SpecialViewsContract.FILE_SEARCH_URL, fileSearchURL)
            specialViewsData.putString(SpecialViewsContract.MUSIC_SEARCH_URL, musicSearchURL)
            specialViewsData.putString(SpecialViewsContract.MODERATORS_URL, moderatorsURL)

            SpacesApp.runUI {
                val context = SpacesApp.context(context)
                if (mSearchLine == null) {
                    mSearchLine = ListLineView(context)
                    val l = LinearLayout(context)
                    l.orientation = LinearLayout.HORIZONTAL
                    l.setBackgroundColor(SpacesApp.c(R.color.transparent))

                    val bSearch = ButtonView(context,
                        SpacesApp.d(R.drawable.ic_search),
                        SpacesApp.s(R.string.file_search), true)
                    bSearch.setTextColor(R.color.action_bar)
                    bSearch.setOnClickListener { v -> v.context.startActivity(Intent(v.context, SearchActivity::class.java)) }
                    // A zero width with weight 1 splits the row evenly between the two buttons,
                    // and the inner margins of 4dp each leave an 8dp gap between them.
                    var p = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
                    p.weight = 1f
                    p.setMargins(0, Toolkit.dpToPx(8), Toolkit.dpToPx(4), Toolkit.dpToPx(8))
                    l.addView(bSearch, p)

                    val bMusicSearch = ButtonView(context, null,
                        SpacesApp.s(R.string.music_search), true)
                    bMusicSearch.setTextColor(R.color.action_bar)
                    // mutate gives this drawable its own state, so the color filter does not tint
                    // other users of the same icon resource.
                    val musicIcon = SpacesApp.d(R.drawable.ic_audio_dark).mutate()
                    musicIcon.colorFilter = PorterDuffColorFilter(
                        SpacesApp.c(R.color.music_icon),
                        PorterDuff.Mode.SRC_IN)
                    bMusicSearch.setIcon(musicIcon)
                    bMusicSearch.setOnClickListener { v -> MainActivity.redirectOnClick(v, musicSearchURL!!) }
                    p = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
                    p.weight = 1f
                    p.setMargins(Toolkit.dpToPx(4), Toolkit.dpToPx(8), 0, Toolkit.dpToPx(8))
                    l.addView(bMusicSearch, p)

                    mSearchLine!!.addView(l)
                }
                if (getHeaderIndex(mSearchLine!!) == -1) {
                    addHeader(mSearchLine!!)
                }

                if (mModeratorsLine == null) {
                    mModeratorsLine = ListLineView(context)

                    val bMod = ButtonView(context, SpacesApp.d(R.drawable.ic_users), SpacesApp.s(R.string.moderators))
                    bMod.setTextColor(R.color.blue_to_black)
                    bMod.showArrow()
                    bMod.setOnClickListener { v -> MainActivity.redirectOnClick(v, moderatorsURL!!) }

                    val par = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    par.setMargins(0, Toolkit.dpToPx(8), 0, 0)
                    mModeratorsLine!!.addView(bMod, par)
                }
                if (getFooterIndex(mModeratorsLine!!) == -1) {
                    addFooter(mModeratorsLine!!)
                }
            }
        }

        /**
         * Builds the sort tabs once and shows, hides or keeps the sub tabs depending on the
         * current listType. Without directories, the categories type (0) cannot be shown, so a
         * list type of 0 becomes 6. For example, haveDirs false with listType 0 selects "popular"
         * and then shows the sub tabs with "now" selected.
         */
        fun addPrimaryTabs(haveDirs : Boolean) {
            specialViewsData.putBoolean(SpecialViewsContract.PRIMARY_TABS, true)
            specialViewsData.putBoolean(SpecialViewsContract.HAVE_DIRS, haveDirs)

            if (!haveDirs && listType == 0)
                listType = 6

            SpacesApp.runUI {
                val context = SpacesApp.context(context)

                if (mPrimaryTabs == null) {
                    mPrimaryTabs = ListLineView(context)
                    mPrimaryTabLayout = SpacTabLayout(ContextThemeWrapper(context, R.style.Theme_SpacesApp))
                    mPrimaryTabLayout!!.background = SpacesApp.d(R.drawable.button_view_state)

                    val types: List<Int>
                    val typesNames: List<Int>
                    if (!haveDirs) {
                        types = listOf(6, 4)
                        typesNames = listOf(R.string.popular, R.string.new_objects)
                    } else {
                        types = sortTypes
                        typesNames = sortTypesNames
                    }

                    // Tabs are selected while being added and before the listener is attached, so
                    // the initial selection does not trigger a reload.
                    for (i in types.indices) {
                        if (!haveDirs && types[i] == 0)
                            continue

                        val tab = mPrimaryTabLayout!!.tabs.newTab().setText(
                            SpacesApp.s(typesNames[i]))
                        mPrimaryTabLayout!!.tabs.addTab(tab)

                        if (listType == types[i])
                            tab.select()
                    }

                    mPrimaryTabLayout!!.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                        // Maps the tab position back to its type. Choosing the type already active
                        // does nothing; otherwise the controller gets the new type and the list
                        // reloads.
                        override fun onTabSelected(tab: TabLayout.Tab) {
                            for (i in types.indices) {
                                if (tab.position == i) {
                                    if (listType == types[i])
                                        continue

                                    listType = types[i]

                                    mController!!.setType(listType, dirId)
                                    refreshData()
                                    break
                                }
                            }
                        }

                        override fun onTabUnselected(tab: TabLayout.Tab) {}

                        override fun onTabReselected(tab: TabLayout.Tab) {}
                    })

                    mPrimaryTabs!!.addView(mPrimaryTabLayout!!)
                    addHeader(mPrimaryTabs!!)
                }

                // Sub tabs exist only for the types in subSortTypes. For any other type an
                // existing sub-tab line is removed, so a later call with one of these types builds
                // it again.
                if (listOf(6, 5, 14).contains(
                        listType)) {
                    if (mSubTabs == null) {
                        mSubTabs = ListLineView(context)
                        mSubTabLayout = SpacTabLayout(context)
                        mSubTabLayout!!.setTabTextColor(R.color.sub_tab_text_color)

                        for (i in subSortTypes.indices) {
                            val tab = mSubTabLayout!!.tabs.newTab()
                            tab.view.background = SpacesApp.d(R.drawable.sub_tab_state)
                            val tabV = LayoutInflater.from(context).inflate(R.layout.sub_tab, mSubTabLayout, false) as LinearLayout
                            val title = tabV.findViewById<View>(R.id.tabTitle) as TextView
                            title.text = SpacesApp.s(subSortTypesNames[i])
                            tab.customView = tabV
                            mSubTabLayout!!.tabs.addTab(tab)

                            if (listType == subSortTypes[i])
                                tab.select()
                        }

                        mSubTabLayout!!.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                            override fun onTabSelected(tab: TabLayout.Tab) {
                                // Same mapping as the primary tabs, with positions indexing
                                // subSortTypes.
                                for (i in subSortTypes.indices) {
                                    if (tab.position == i) {
                                        if (listType == subSortTypes[i])
                                            continue

                                        listType = subSortTypes[i]

                                        mController!!.setType(listType, dirId)
                                        refreshData()
                                        break
                                    }
                                }
                            }

                            override fun onTabUnselected(tab: TabLayout.Tab) {}

                            override fun onTabReselected(tab: TabLayout.Tab) {}
                        })

                        mSubTabs!!.addView(mSubTabLayout!!)
                        addHeader(mSubTabs!!)
                    }
                } else if (mSubTabs != null) {
                    removeHeader(mSubTabs!!)
                    mSubTabs = null
                }
            }
        }

        /**
         * Shows a yes/no prompt about adding the file from mAddModel to this directory, and hides
         * the activity's own add info while the prompt is up. The line is created once, but each
         * call appends another ChoiceView to it.
         */
        fun addMessageForAdd(text: String?) {
            specialViewsData.putBoolean(SpecialViewsContract.ADD_MESSAGE_FOR_ADD, true)
            specialViewsData.putString(SpecialViewsContract.MESSAGE_FOR_ADD, text)

            SpacesApp.runUI {
                val context = SpacesApp.context(context)
                if (context is SharedZoneActivity) {
                    context.hideAddInfo()
                }

                if (mAddLine == null) {
                    mAddLine = ListLineView(context)
                    addHeader(mAddLine!!)
                }

                val choice = ChoiceView(context)
                choice.setQuestion(Toolkit.processText(text))
                choice.setTextColor(SpacesApp.c(R.color.warn_text))
                choice.setTitle(SpacesApp.s(R.string.add_file_title))
                // Adds the file from the add-mode model to dirId. The !! calls throw if the
                // fragment was not opened with add info.
                choice.setYesAction {
                    SharedZoneController.Companion.addFile(mAddModel!!.file!!.type,
                        mAddModel!!.file!!.outerId, dirId, object : Command() { override fun execute() {
                            // The file is added, leave the picker.
                            activity?.finish()
                        } })
                }
                // Declining pops every back stack entry in turn and restores the activity's add
                // info, but only while the fragment is still attached.
                choice.setNoAction {
                    if (this@SharedZoneFilesFragment.activity != null) {
                        val fragMan = requireActivity().supportFragmentManager
                        val count = fragMan.backStackEntryCount
                        for (i in 0 until count) {
                            fragMan.popBackStack()
                        }
                        val activity =
                            this@SharedZoneFilesFragment.activity as SharedZoneActivity?
                        activity?.showAddInfo()
                    }
                }

                mAddLine!!.addView(choice)
            }
        }

        /**
         * Builds the directory header once: the title rendered from HTML, an adult badge, an
         * add-file button and a subscribe toggle. The subscription model is required, and the !!
         * throws if none was passed.
         */
        fun addTerminalHeader(title: String?, adult: Boolean, addFileURL: String?, subscrLinkModel: LentaSubscriptionLinkModel?) {
            specialViewsData.putBoolean(SpecialViewsContract.ADD_TERMINAL_HEADER, true)
            specialViewsData.putString(SpecialViewsContract.TERMINAL_TITLE, title)
            specialViewsData.putBoolean(SpecialViewsContract.TERMINAL_ADULT, adult)
            specialViewsData.putString(SpecialViewsContract.ADD_FILE_URL, addFileURL)
            specialViewsData.putParcelable(SpecialViewsContract.SUBSCRIPTION_MODEL, subscrLinkModel)

            SpacesApp.runUI {
                val context = SpacesApp.context(context)

                if (mHeaderLine == null) {
                    mHeaderLine = ListLineView(context)
                    val headerV = LayoutInflater.from(context).inflate(R.layout.sz_terminal_dir_header, mHeaderLine, false) as RelativeLayout
                    val titleV = headerV.findViewById<View>(R.id.title) as TextView
                    if (!TextUtils.isEmpty(title)) {
                        titleV.text = HtmlCompat.fromHtml(title!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    }
                    val adultV = headerV.findViewById<View>(R.id.adult) as RoundCountView
                    if (adult) {
                        adultV.visibility = View.VISIBLE
                    } else {
                        adultV.visibility = View.GONE
                    }
                    val addFileV = headerV.findViewById<View>(R.id.add_file) as ButtonView
                    addFileV.setTextColor(R.color.button_view)
                    addFileV.setOnClickListener { v -> MainActivity.redirectOnClick(v, addFileURL!!, 0, true) }

                    val subscr = headerV.findViewById<View>(R.id.subscribe) as ButtonView
                    if (subscrLinkModel!!.alreadyAdded()) {
                        subscrButtonOn(subscr, subscrLinkModel.readersCnt)
                    } else {
                        subscrButtonOff(subscr, subscrLinkModel.readersCnt)
                    }

                    // The button is restyled from the model's current state on each click.
                    // Deleting or adding goes through LentaSubscribesController with 39 and dirId,
                    // and the callback receives the model, this adapter and the button.
                    subscr.setOnClickListener {
                        if (subscrLinkModel.alreadyAdded()) {
                            LentaSubscribesController.delete(39, dirId, SubscriptionOffCallback(subscrLinkModel, this, subscr))
                        } else {
                            LentaSubscribesController.add(39, dirId, SubscriptionOnCallback(subscrLinkModel, this, subscr))
                        }
                    }

                    mHeaderLine!!.addView(headerV)

                    addHeader(mHeaderLine!!)
                }
            }
        }

        /**
         * The off and on styles differ in icon, color and label, and both show "label | readers
         * count". They are internal so the subscription callbacks can restyle the button.
         */
        internal fun subscrButtonOff(subscr: ButtonView?, readersCnt: String?) {
            subscr!!.setIcon(R.drawable.ic_read)
            subscr.setTextColor(R.color.button_view)
            subscr.text = SpacesApp.s(R.string.subscribe_to) + " | " + readersCnt
            subscr.background = SpacDrawableUtils.getCorneredRectStroke(R.color.button_view, 3, 1)
        }

        internal fun subscrButtonOn(subscr: ButtonView?, readersCnt: String?) {
            subscr!!.setIcon(R.drawable.ic_read_on)
            subscr.setTextColor(R.color.green_to_black)
            subscr.text = SpacesApp.s(R.string.read_it) + " | " + readersCnt
            subscr.background = SpacDrawableUtils.getCorneredRectStroke(R.color.green_to_black, 3, 1)
        }

        /**
         * The line is created once, but its content is cleared and replaced on every call, so only
         * the latest path shows. Choosing a path item switches the activity's list with type 0.
         */
        fun addLocation(L: ArrayList<LocationView.LocationItem>) {
            specialViewsData.putBoolean(SpecialViewsContract.ADD_LOCATION, true)
            specialViewsData.putParcelableArrayList(SpecialViewsContract.LOCATION_LIST, L)

            SpacesApp.runUI {
                val context = SpacesApp.context(context)

                if (mLocationLine == null) {
                    mLocationLine = ListLineView(context)
                    addHeader(mLocationLine!!)
                }

                mLocationLine!!.removeAllViews()

                val locV = LocationView(context, L)
                locV.setClickCommand { item ->
                    if (context is SharedZoneActivity) {
                        context.changeWithList(0, item)
                    }
                }

                mLocationLine!!.addView(locV)
            }
        }

        /**
         * The list may be null and is stored anyway, and file clicks pass it to FileActivity. It
         * is forwarded to the activity only when the activity is a SharedZoneActivity and the
         * fragment is added, and the !! then throws on a null list.
         */
        fun commonLocation(L: ArrayList<LocationView.LocationItem>?) {
            specialViewsData.putBoolean(SpecialViewsContract.ADD_COMMON_LOCATION, true)
            specialViewsData.putParcelableArrayList(SpecialViewsContract.COMMON_LOCATION_LIST, L)

            SpacesApp.runUI {
                val context = SpacesApp.context(context)

                if (context is SharedZoneActivity && isAdded) {
                    val activity = context
                    activity.addLocation(L!!)
                }
            }
        }

        /**
         * Counts the AdsModel items currently in the adapter; 0 when there are none.
         */
        fun adsCnt(): Int {
            val intRef = Ref.IntRef()
            applyToItems { item ->
                if (item is AdsModel) {
                    intRef.element++
                }
            }
            return intRef.element
        }

        /**
         * Pagination hooks: after the base handling, each one loads through loadDataPage with the
         * clicked page or one page after or before the controller's current page.
         */
        override fun loadPageClicked(num: Int) {
            super.loadPageClicked(num)
            loadDataPage(num)
        }

        override fun loadMoreClicked() {
            super.loadMoreClicked()
            if (mController != null) {
                loadDataPage(mController!!.currentPage + 1)
            }
        }

        override fun loadMoreToBeginClicked() {
            super.loadMoreToBeginClicked()
            if (mController != null) {
                loadDataPage(mController!!.currentPage - 1)
            }
        }

        /**
         * Always true for this adapter.
         */
        override fun noEmptyView(): Boolean {
            return true
        }

        /**
         * Stores the choice first so that view recreation and configuration changes can reapply
         * it. The layout manager is swapped on the UI thread and only while the list exists. In
         * the grid, with TILE_CNT_ON_LINE at 3, three pictures or videos share a row while any
         * other item takes all 3 spans.
         */
        fun isTileView(tile: Boolean) {
            specialViewsData.putBoolean(SpecialViewsContract.IS_TILE_VIEW, tile)

            SpacesApp.runUI {
                if(listView != null) {
                    if (tile) {
                        val tileManager = GridLayoutManager(activity, TILE_CNT_ON_LINE)
                        tileManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                // Pictures and videos share a row, every other line takes the whole width.
                                return when (getItemViewType(position)) {
                                    ObjectConst.TYPE.PICTURE, ObjectConst.TYPE.VIDEO -> 1
                                    else -> TILE_CNT_ON_LINE
                                }
                            }
                        }
                        listView!!.layoutManager = tileManager
                    } else {
                        listView!!.layoutManager = LinearLayoutManager(activity)
                    }
                }
            }
        }
    }

    /**
     * Keys for specialViewsData. Each ADD_ or feature flag is paired with the keys that hold the
     * arguments of its adapter call.
     */
    object SpecialViewsContract {
        const val ROOT_LINKS = "rootLinks"
        const val FILE_SEARCH_URL = "fileSearchURL"
        const val MUSIC_SEARCH_URL = "musicSearchURL"
        const val MODERATORS_URL = "moderatorsURL"

        const val PRIMARY_TABS = "primaryTabs"
        const val HAVE_DIRS = "haveDirs"

        const val ADD_MESSAGE_FOR_ADD = "addMessageForAdd"
        const val MESSAGE_FOR_ADD = "messageForAdd"

        const val ADD_LOCATION = "addLocation"
        const val LOCATION_LIST = "locationList"

        const val ADD_COMMON_LOCATION = "addCommonLocation"
        const val COMMON_LOCATION_LIST = "commonLocationList"

        const val ADD_TERMINAL_HEADER = "addTerminalHeader"
        const val TERMINAL_TITLE = "terminalTitle"
        const val TERMINAL_ADULT = "terminalAdult"
        const val ADD_FILE_URL = "addFileURL"
        const val SUBSCRIPTION_MODEL = "subscrLinkModel"

        const val IS_TILE_VIEW = "isTileView"
    }

    /**
     * Holds the item view and the bound model, which the adapter sets on every bind. Views are
     * clickable but not focusable, so a touch triggers the click directly. Long clicks open an
     * action menu for pictures and videos only, and onHide and onOpen blur or restore a tile's
     * picture.
     */
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view), View.OnLongClickListener, AttachModel.HideProcessor {

        var attach : BaseModel? = null

        init {

            view.isClickable = true
            view.isFocusable = false
            view.setFocusableInTouchMode(false)
            view.setOnLongClickListener(this)
        }

        /**
         * Only tile views react, and the cast assumes that a TileView's model is a ModelForTile.
         */
        override fun onHide() {
            val v = view
            if (v is TileView) {
                v.blurPicture(attach as ModelForTile)
            }
        }

        /**
         * Returns true only when the menu was shown. Other models leave the long click unconsumed.
         * A chosen index outside the action list is ignored, and an action without a runnable does
         * nothing.
         */
        override fun onLongClick(v: View): Boolean {
            if(attach != null && attach is AttachModel) {
                val actions = (attach as AttachModel?)!!.getItemActions(this)

                if (attach is AttachModel.VideoAttachModel || attach is AttachModel.PictureAttachModel) {
                    val adapter = (attach as AttachModel?)!!.getMenuAdapter(v.context, actions)
                    val builder = AlertDialog.Builder(v.context, R.style.Theme_Spaces_Dialog)
                    builder.setAdapter(adapter) { _, which ->
                        if (which >= 0 && which < actions.size) {
                            val run = actions[which].run
                            run?.run()
                        }
                    }
                    builder.show()

                    return true
                }
            }

            return false
        }

        override fun onOpen() {
            val v = view
            if (v is TileView) {
                v.unblurPicture(attach as ModelForTile)
            }
        }
    }

    /**
     * The tile count is shared by every instance: it is set when the class loads and recomputed in
     * onConfigurationChanged. It is used for the grid span count, the span lookup and the tile
     * width.
     */
    companion object {

        var TILE_CNT_ON_LINE = 0

        init {
            updateTileOnLine()
        }

        private fun updateTileOnLine() {
            // The screen width divided by 150dp in pixels, rounded down. For example, a width of
            // 1080 px with dpToPx(150) = 400 gives floor(2.7) = 2 tiles per row.
            TILE_CNT_ON_LINE = floor(Toolkit.getRealScreenSize().x / Toolkit.dpToPx(150).toDouble()).toInt()
        }
    }
}
