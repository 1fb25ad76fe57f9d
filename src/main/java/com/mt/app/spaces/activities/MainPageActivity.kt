/*
 * Shows a main page with a search field, an online counter and sections of tiles, photos, blogs,
 * videos, communities, games and bottom links, all built from one page model fetched through
 * IndexController. onCreate only looks up views and wires listeners; content is first loaded from
 * onFirstResume and again on each pull-to-refresh, both through _loadContent. Each load runs its
 * view work inside SpacesApp.runUI, empties every container before refilling it, and hides any
 * optional section whose part of the model is null. Typing in the search field requests
 * suggestions from SearchController, which fill a shared adapter whose own filter never narrows
 * them. The search button gets its click handler only from a completed load, so the keyboard's
 * done action navigates only after that.
 */
package com.mt.app.spaces.activities

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Filter
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.IndexController
import com.mt.app.spaces.controllers.SearchController
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.files.TileView
import com.mt.app.spaces.views.index.MainPageTitleView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import kotlin.math.min

/**
 * The activity is its own TextWatcher for the search field; only afterTextChanged does any work,
 * and the other two callbacks are left empty.
 */
class MainPageActivity : AppActivity(), TextWatcher {

    /**
     * Assigned only at the end of the search setup in onCreate, after the scroll and editor
     * listeners that read it are registered; those listeners run later, once it is set.
     */
    var searchView: AutoCompleteTextView? = null
    private var searchButton: AppCompatImageView? = null
    private var onlineCntView: ButtonView? = null
    private var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    private var scrollView: NestedScrollView? = null
    private var contentContainer: LinearLayout? = null
    private var tilesContainer: GridLayout? = null
    private var photoTitle: MainPageTitleView? = null
    private var photoContainer: GridLayout? = null
    private var blogsTitle: MainPageTitleView? = null
    private var blogsContainer: LinearLayout? = null
    private var videoTitle: MainPageTitleView? = null
    private var videoContainer: GridLayout? = null
    private var commTitle: MainPageTitleView? = null
    private var commContainer: LinearLayout? = null
    private var gamesTitle: MainPageTitleView? = null
    private var gamesContainer: LinearLayout? = null
    private var linksContainer: LinearLayout? = null
    /**
     * Shared between the search field's dropdown and afterTextChanged, which replaces its contents
     * with each accepted set of suggestions.
     */
    var suggestionAdapter : ArrayAdapter<String>? = null

    // Adapter whose filter keeps the suggestions as they came from the server
    class NoFilterAdapter(context: Context, resource: Int, objects: MutableList<String>)
        : ArrayAdapter<String>(context, resource, objects) {
        /**
         * performFiltering ignores the typed constraint and reports the adapter's current count,
         * so AutoCompleteTextView shows whatever afterTextChanged last put in, without narrowing
         * it.
         */
        override fun getFilter(): Filter {
            return object : Filter() {
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    val results = FilterResults()
                    // Only count is set; results.values stays unset because publishResults reads
                    // nothing but the count.
                    results.count = count
                    return results
                }

                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    // With three stored suggestions the count is 3 and observers are told the data
                    // changed; with none they are told it is invalidated.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged()
                    } else {
                        notifyDataSetInvalidated()
                    }
                }
            }
        }
    }

    /**
     * Empty text sends no request and leaves the previous suggestions in the adapter.
     */
    override fun afterTextChanged(s: Editable) {
        if (s.isNotEmpty()) {
            val query = s.toString()
            SearchController.getSuggestions(query) { suggestions ->
                SpacesApp.runUI {
                    // Drops stale replies: if "ab" and then "abc" are typed and the reply for "ab"
                    // arrives last, the field reads "abc", so that reply is ignored.
                    if (searchView?.text.toString() == query) {
                        // The whole list is replaced, not merged, so only suggestions for the
                        // current text remain.
                        suggestionAdapter?.clear()
                        suggestionAdapter?.addAll(suggestions)
                        suggestionAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }


    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * Only binds views and listeners here; no page content is requested until onFirstResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_page)

        contentContainer = findViewById(R.id.container)

        val refreshLayout = findViewById<SwipyRefreshLayout>(R.id.refresh)
        // A pull-to-refresh reruns the full load, which rebuilds every section from the new model.
        refreshLayout.setOnRefreshListener {
            _loadContent()
        }
        mSwipeRefreshLayout = refreshLayout

        scrollView = findViewById(R.id.scroll)

        val onlineCntView_ = findViewById<ButtonView>(R.id.online_cnt)
        onlineCntView_.setBackground(SpacDrawableUtils.getColorBackground(R.color.info_background, R.color.info_background_pressed))
        onlineCntView_.setTextColorUno(R.color.colorBlack)
        onlineCntView = onlineCntView_

        // ------------------------------------------------
        //  Search.
        // ------------------------------------------------
        suggestionAdapter = NoFilterAdapter(this, android.R.layout.simple_list_item_1, ArrayList())

        val searchView_ =  findViewById<AutoCompleteTextView>(R.id.search)
        searchView_.setBackground(SpacDrawableUtils.getAroundBackground(R.color.sidebar_bg_search_stroke_light, R.color.colorWhite))
        // Registers this activity as the watcher that feeds suggestionAdapter, then attaches that
        // adapter as the dropdown source.
        searchView_.addTextChangedListener(this)
        searchView_.setAdapter(suggestionAdapter)
        searchView_.setTextColor(SpacesApp.c(R.color.colorBlack))
        searchView_.setDropDownBackgroundDrawable(ColorDrawable(SpacesApp.c(R.color.colorWhite)))

        // Hide the keyboard once the search field is scrolled out of sight
        scrollView?.viewTreeObserver
            ?.addOnScrollChangedListener {
                val scrollBounds = Rect()
                scrollView?.getHitRect(scrollBounds)
                // Runs on every scroll change; getLocalVisibleRect returns false only when no part
                // of the search field is on screen, so partial visibility keeps focus and the
                // keyboard.
                if (searchView != null && searchView!!.getLocalVisibleRect(scrollBounds).not()) {
                    searchView_.clearFocus()
                    Toolkit.hideKeyboard(searchView)
                }
            }

        // On the done action the field loses focus, the keyboard is hidden and a click on the
        // search button is simulated; other actions return false so default handling continues.
        searchView_.setOnEditorActionListener {
            sv, actionId, event ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                searchView_.clearFocus()
                Toolkit.hideKeyboard(sv)

                // Before any load has completed the button has no click listener set here, so this
                // call has no effect then.
                searchButton?.callOnClick()

                true
            } else false
        }

        searchView = searchView_

        val searchButton_ = findViewById<AppCompatImageView>(R.id.search_button)
        // SRC_IN keeps the icon's shape from its alpha and replaces its colour with the sidebar
        // search icon colour.
        searchButton_.drawable.setColorFilter(PorterDuffColorFilter(SpacesApp.c(R.color.sidebar_search_icon_color_light), PorterDuff.Mode.SRC_IN))
        searchButton = searchButton_

        // ------------------------------------------------
        //  Tiles.
        // ------------------------------------------------
        tilesContainer = findViewById(R.id.tiles_container)

        // ------------------------------------------------
        //  Photos.
        // ------------------------------------------------
        photoTitle = findViewById(R.id.photo_title)
        photoContainer = findViewById(R.id.photo_container)

        // ------------------------------------------------
        //  Blog.
        // ------------------------------------------------
        blogsTitle = findViewById(R.id.blogs_title)
        blogsContainer = findViewById(R.id.blogs_container)

        videoTitle = findViewById(R.id.video_title)
        videoContainer = findViewById(R.id.video_container)

        // ------------------------------------------------
        //  Communities.
        // ------------------------------------------------
        commTitle = findViewById(R.id.comm_title)
        commContainer = findViewById(R.id.comm_container)

        // ------------------------------------------------
        //  Game.
        // ------------------------------------------------
        gamesTitle = findViewById(R.id.games_title)
        gamesContainer = findViewById(R.id.games_container)

        // ------------------------------------------------
        //  Links.
        // ------------------------------------------------
        linksContainer = findViewById(R.id.links_container)
    }

    /**
     * Fetches the page model and rebuilds every section on the UI thread; each container is
     * emptied first, so repeated loads never stack duplicate views.
     */
    private fun _loadContent() {
        // The refresh indicator is turned off as soon as the request starts, not when the reply
        // arrives.
        mSwipeRefreshLayout?.isRefreshing = false

        IndexController.getPage(this) {
            m ->
            SpacesApp.runUI {
                // With no online count in the model the counter keeps whatever text it already
                // had.
                if (m.onlineCnt != null) {
                    onlineCntView?.let {
                        val c = m.onlineCnt!!
                        it.text = SpacesApp.s(R.string.online_now, c.cnt)

                        // The counter's click listener is attached only when AppAccountManager
                        // reports an authenticated account at the time of this load.
                        if (AppAccountManager.getInstance().isAuth)
                            it.setOnClickListener { v ->
                                // m is re-read at click time, and a tap does nothing when url
                                // is missing then.
                                m.onlineCnt?.url?.let { url -> MainActivity.redirectOnClick(v, url) }
                            }
                    }
                }

                // Replaced on every load so it uses the newest model; the search text is read when
                // clicked, and getSearchUrl must return a non-null URL or the click throws.
                searchButton?.setOnClickListener { v ->
                    searchView?.let {
                        MainActivity.redirectOnClick(
                            v,
                            m.getSearchUrl(it.editableText.toString())!!
                        )
                    }
                }

                // ------------------------------------------------
                //  Tiles.
                // ------------------------------------------------
                tilesContainer!!.removeAllViews()
                // Unlike the optional sections, tiles must be present in every model; a null tiles
                // list throws here instead of hiding the section.
                m.tiles!!.forEach {
                    val view_ = it.display(this)

                    // The row spec is left undefined for automatic placement, and the column spec
                    // uses FILL with weight 1 so tiles in a row share the width equally.
                    val c = GridLayout.LayoutParams(
                        GridLayout.spec(GridLayout.UNDEFINED),
                        GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f)
                    )
                    c.setMargins(Toolkit.dpToPx(5), Toolkit.dpToPx(5), Toolkit.dpToPx(5), Toolkit.dpToPx(5))
                    tilesContainer!!.addView(view_, c)
                }

                // ------------------------------------------------
                //  Fotos.
                // ------------------------------------------------
                if (m.photos != null) {
                    photoTitle?.setup(m.photos!!.title!!, m.photos!!.allURL)
                    photoTitle?.visibility = View.VISIBLE
                    // Collects every photo, not just the visible ones, so the viewer opened from a
                    // tile can move through the whole set; each item must be a PictureAttachModel
                    // or the cast throws.
                    val models_: ArrayList<PictureModel> = arrayListOf()
                    m.photos!!.items!!.forEach {
                        models_.add( (it as AttachModel.PictureAttachModel).picture!! )
                    }

                    photoContainer?.removeAllViews()
                    // At most five tiles are shown: eight photos give five tiles, three photos
                    // give three.
                    m.photos!!.items!!.subList(0, min(5, m.photos!!.items!!.size)).forEach {
                        val c = GridLayout.LayoutParams(
                            GridLayout.spec(GridLayout.UNDEFINED),
                            GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f)
                        )
                        c.setMargins(Toolkit.dpToPx(2), Toolkit.dpToPx(2), Toolkit.dpToPx(2), Toolkit.dpToPx(2))

                        photoContainer?.let { container ->
                            val view_ = TileView(this).apply {
                                it as AttachModel.PictureAttachModel
                                setModel(it)
                                setSizeByScreen(0.2, Toolkit.dpToPx(4))
                                // A tap passes the full models_ list, the tapped picture and the
                                // section's count and apiParams to showPicture.
                                setOnClickListener { _ ->
                                    showPicture(models_, it.picture!!, it.type, 0, m.photos!!.count, m.photos!!.apiParams)
                                }
                            }

                            container.addView(view_, c)
                        }
                    }

                    photoContainer?.visibility = View.VISIBLE
                } else {
                    // A null photos part hides both the title and the grid, so a section from an
                    // earlier load does not stay visible.
                    photoTitle?.visibility = View.GONE
                    photoContainer?.visibility = View.GONE
                }

                // ------------------------------------------------
                //  Blogs.
                // ------------------------------------------------
                if (m.blogs != null) {
                    blogsTitle?.setup(m.blogs!!.title!!, m.blogs!!.allURL)
                    blogsTitle?.visibility = View.VISIBLE
                    blogsContainer?.removeAllViews()
                    // Each blog item builds its own view through display; the container only
                    // stacks them in order.
                    m.blogs!!.items!!.forEach {
                        blogsContainer?.addView(it.display(this))
                    }

                    blogsContainer?.visibility = View.VISIBLE
                } else {
                    blogsTitle?.visibility = View.GONE
                    blogsContainer?.visibility = View.GONE
                }

                // ------------------------------------------------
                //  Videos.
                // ------------------------------------------------
                if (m.videos != null) {
                    videoTitle?.setup(m.videos!!.title!!, m.videos!!.allURL)
                    videoTitle?.visibility = View.VISIBLE
                    // Same pattern as photos: the viewer gets all videos while at most five tiles
                    // are shown, and each item must be a VideoAttachModel.
                    val models_: ArrayList<VideoModel> = arrayListOf()
                    m.videos!!.items!!.forEach {
                        models_.add( (it as AttachModel.VideoAttachModel).video!! )
                    }

                    videoContainer?.removeAllViews()
                    m.videos!!.items!!.subList(0, min(5, m.videos!!.items!!.size)).forEach {
                        val c = GridLayout.LayoutParams(
                            GridLayout.spec(GridLayout.UNDEFINED),
                            GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f)
                        )
                        c.setMargins(Toolkit.dpToPx(2), Toolkit.dpToPx(2), Toolkit.dpToPx(2), Toolkit.dpToPx(2))

                        videoContainer?.let { container ->
                            val view_ = TileView(this).apply {
                                // Video tiles are built through withoutDescr, unlike photo tiles.
                                withoutDescr()
                                it as AttachModel.VideoAttachModel
                                setModel(it)
                                setSizeByScreen(0.2, Toolkit.dpToPx(4))
                                setOnClickListener { _ ->
                                    showVideo(models_, it.video!!, false, 0, m.videos!!.count, m.videos!!.apiParams)
                                }
                            }

                            container.addView(view_, c)
                        }
                    }

                    videoContainer?.visibility = View.VISIBLE
                } else {
                    videoTitle?.visibility = View.GONE
                    videoContainer?.visibility = View.GONE
                }

                // ------------------------------------------------
                //  Communities.
                // ------------------------------------------------
                if (m.comms != null) {
                    // Communities follow the blog pattern: a title with its all-items URL, then
                    // one displayed view per item.
                    commTitle?.setup(m.comms!!.title!!, m.comms!!.allURL)
                    commTitle?.visibility = View.VISIBLE
                    commContainer?.removeAllViews()
                    m.comms!!.items!!.forEach {
                        commContainer?.addView(it.display(this))
                    }

                    commContainer?.visibility = View.VISIBLE
                } else {
                    commTitle?.visibility = View.GONE
                    commContainer?.visibility = View.GONE
                }

                // ------------------------------------------------
                //  Games.
                // ------------------------------------------------
                if (m.apps != null) {
                    // Games come from the model's apps part and follow the same show-or-hide
                    // pattern as blogs and communities.
                    gamesTitle?.setup(m.apps!!.title!!, m.apps!!.allURL)
                    gamesTitle?.visibility = View.VISIBLE
                    gamesContainer?.removeAllViews()
                    m.apps!!.items!!.forEach {
                        gamesContainer?.addView(it.display(this))
                    }

                    gamesContainer?.visibility = View.VISIBLE
                } else {
                    gamesTitle?.visibility = View.GONE
                    gamesContainer?.visibility = View.GONE
                }

                // ------------------------------------------------
                //  Links.
                // ------------------------------------------------
                linksContainer?.removeAllViews()
                // Bottom links are required like tiles; a null list throws, and each entry becomes
                // its own ButtonView.
                m.bottomURLs!!.forEach {
                    linksContainer?.addView(ButtonView(this, it))
                }

                // The main container is made visible only after every section has been built.
                contentContainer?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Loads content once, on the first resume; later resumes do not reload, so fresh data comes
     * only from pull-to-refresh.
     */
    override fun onFirstResume() {
        super.onFirstResume()
        _loadContent()
    }

    override fun onPause() {
        super.onPause()
        // Clearing focus and hiding the keyboard when paused keeps the keyboard from staying open
        // after the user leaves this screen.
        searchView?.clearFocus()
        Toolkit.hideKeyboard(searchView)
    }
}
