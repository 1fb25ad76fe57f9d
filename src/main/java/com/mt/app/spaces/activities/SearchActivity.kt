/*
 * Runs a file search screen. Typing schedules a delayed cluster search and requests suggestions,
 * while the search button, the keyboard Done key, pull-to-refresh and the adult checkbox each
 * start searchInClusters at once. searchInClusters shows a progress bar or a minimum-length hint
 * and closes any open results fragment. It then asks SearchController for clusters and draws them,
 * and tapping a cluster opens a SearchResultsFragment on the back stack. Every keystroke replaces
 * the shared searchTimer, and searches started on the main thread cancel it. The view fields stay
 * null until onCreate fills them.
 */
package com.mt.app.spaces.activities

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.search.fragments.SearchResultsFragment
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.SearchController
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.utils.SpacViewUtils
import com.mt.app.spaces.views.AutoCompleteViewWithClearFocus
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * The activity is its own TextWatcher and registers itself on the search field in onCreate.
 */
class SearchActivity  : AppActivity(), TextWatcher {

    private var clustersTitle: TextView? = null
    private var clustersAllContainer: LinearLayout? = null
    private var clustersContainer: LinearLayout? = null
    private var filesContainer: FrameLayout? = null
    private var searchButton: AppCompatImageView? = null
    var searchView: AutoCompleteViewWithClearFocus? = null
    var adultBox: AppCompatCheckBox? = null
    private var scrollView: NestedScrollView? = null

    /**
     * A java.util.Timer cannot be scheduled again after cancel, so onTextChanged swaps in a fresh
     * instance on each keystroke.
     */
    private var searchTimer: Timer = Timer()

    var mSwipeRefreshLayout: SwipyRefreshLayout? = null

    /**
     * Each suggestion response replaces this adapter's items entirely, and the adapter backs the
     * search field's dropdown.
     */
    var suggestionAdapter: ArrayAdapter<String>? = null

    companion object {
        /**
         * Length is checked after trimming, so " a " becomes "a" with length 1, which shows the
         * hint and sends no request.
         */
        private const val SEARCH_MIN_CHARS = 2
        /**
         * Prefix for the tags and back stack names built by fragmentTag.
         */
        private const val FRAGMENT_FILES = "files"
    }

    override fun onPause() {
        super.onPause()
        searchView?.clearFocus()
        Toolkit.hideKeyboard(searchView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SearchController.obtainFileSearchToken()
        setContentView(R.layout.activity_search)
        scrollView = findViewById(R.id.scroll)
        suggestionAdapter = MainPageActivity.NoFilterAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        // This local shadows the searchView field until it is assigned below, and the listeners
        // that capture it use this local instance.
        val searchView = findViewById<AutoCompleteViewWithClearFocus>(R.id.search)
        searchView.background = SpacDrawableUtils.getAroundBackground(R.color.sidebar_bg_search_stroke_light, R.color.colorWhite)
        searchView.addTextChangedListener(this)
        searchView.setAdapter(suggestionAdapter)
        searchView.setTextColor(SpacesApp.c(R.color.colorBlack))
        searchView.setDropDownBackgroundDrawable(ColorDrawable(SpacesApp.c(R.color.colorWhite)))
        // getLocalVisibleRect overwrites the rect and returns false once the field is scrolled
        // fully out of view, and then a focused field loses focus and the keyboard hides.
        scrollView?.viewTreeObserver?.addOnScrollChangedListener {
            val rect = Rect()
            scrollView?.getHitRect(rect)
            if (this@SearchActivity.searchView?.getLocalVisibleRect(rect) == false && (this@SearchActivity.searchView?.isFocused == true || this@SearchActivity.searchView == null)) {
                searchView.clearFocus()
                Toolkit.hideKeyboard(this@SearchActivity.searchView)
            }
        }
        // Done hides the keyboard and reuses the search button's click handler, so both take the
        // same path with changeFilter true.
        searchView.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    searchView.clearFocus()
                    Toolkit.hideKeyboard(searchView)
                    searchButton?.callOnClick()
                    true
                }
                else -> false
            }
        }
        this.searchView = searchView
        val mSwipeRefreshLayout = findViewById<SwipyRefreshLayout>(R.id.searchRefresh)
        mSwipeRefreshLayout.direction = SwipyRefreshLayoutDirection.TOP
        // Both result areas are hidden first, then the query is rerun, and searchInClusters turns
        // the spinner off on every exit path.
        mSwipeRefreshLayout.setOnRefreshListener { _ ->
            SpacesApp.runUI {
                clustersAllContainer?.visibility = View.GONE
                filesContainer?.visibility = View.GONE
            }
            this.searchView?.text?.toString()?.let { q -> searchInClusters(q, adultBox?.isChecked == true, false) }
        }
        this.mSwipeRefreshLayout = mSwipeRefreshLayout
        val searchButton = findViewById<AppCompatImageView>(R.id.search_button)
        searchButton.drawable.setColorFilter(PorterDuffColorFilter(SpacesApp.c(R.color.sidebar_search_icon_color_light), PorterDuff.Mode.SRC_IN))
        searchButton.setOnClickListener {
            this.searchView?.text?.toString()?.let { q -> searchInClusters(q, adultBox?.isChecked ?: false, true) }
        }
        this.searchButton = searchButton
        adultBox = findViewById(R.id.hide_adult)
        adultBox?.setPadding(Toolkit.dpToPx(6), Toolkit.dpToPx(8), 0, Toolkit.dpToPx(8))
        adultBox?.gravity = Gravity.CENTER_VERTICAL
        adultBox?.setTextColor(ContextCompat.getColorStateList(SpacesApp.instance, R.color.reason_radio))
        adultBox?.setButtonDrawable(R.drawable.checkbox_standard)
        // Flipping the checkbox reruns the current query with the new state and does not wait for
        // the typing delay.
        adultBox?.setOnCheckedChangeListener { _, isChecked ->
            this.searchView?.text?.toString()?.let { q -> searchInClusters(q, isChecked, false) }
        }
        clustersTitle = findViewById(R.id.clusters_title)
        clustersAllContainer = findViewById(R.id.clusters_container)
        clustersContainer = findViewById(R.id.clusters)
        filesContainer = findViewById(R.id.list)
    }

    override fun onDestroy() {
        searchTimer.cancel()
        super.onDestroy()
    }

    /**
     * Once the last results fragment has been popped, the cluster list is shown again and the
     * empty list container is hidden.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (supportFragmentManager.backStackEntryCount == 0) {
            clustersAllContainer?.visibility = View.VISIBLE
            filesContainer?.visibility = View.GONE
        }
    }

    /**
     * Query "cats", cluster 3 and blockAdult true give the tag "filescats:3:true".
     */
    private fun fragmentTag(query: String, cluster: Int, blockAdult: Boolean): String {
        return "${FRAGMENT_FILES}$query:$cluster:$blockAdult"
    }

    /**
     * The same tag names the fragment and its back stack entry, and commitAllowingStateLoss lets
     * the commit go ahead even after the activity state has been saved.
     */
    private fun fragmentChange(query: String, cluster: Int, blockAdult: Boolean) {
        clustersAllContainer?.visibility = View.GONE
        filesContainer?.visibility = View.VISIBLE
        val fragment = SearchResultsFragment()
        val args = Bundle()
        args.putString("query", query)
        args.putInt("search_list", cluster)
        args.putBoolean("adult_block", blockAdult)
        fragment.arguments = args
        supportFragmentManager.beginTransaction()
                .replace(R.id.list, fragment, fragmentTag(query, cluster, blockAdult))
                .addToBackStack(fragmentTag(query, cluster, blockAdult))
                .commitAllowingStateLoss()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * The TimerTask runs on the timer's own thread, so the main-looper cancel check in
     * searchInClusters is skipped there. This path passes isChecked != false, so a null checkbox
     * counts as blocking, while the other callers treat null as false.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Debounce: search only after typing pauses
        searchTimer.cancel()
        searchTimer = Timer()
        searchTimer.schedule(object : TimerTask() {
            override fun run() {
                searchInClusters(s.toString(), adultBox?.isChecked != false)
            }
        }, 1500)
    }

    /**
     * An empty field requests nothing and leaves the previous suggestions in place.
     */
    override fun afterTextChanged(s: Editable) {
        if (s.isNotEmpty()) {
            val query = s.toString()
            // The response is applied only if the field still holds the text it was requested for,
            // so a late answer for older input is dropped.
            SearchController.getSuggestions(s.toString()) { suggestions ->
                if (query == searchView?.editableText.toString()) {
                    SpacesApp.runUI {
                        suggestionAdapter?.apply {
                            clear()
                            addAll(suggestions)
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * Callers reach this from the main thread and from the timer thread, so all view changes go
     * through SpacesApp.runUI.
     */
    private fun searchInClusters(query: String, adultBlock: Boolean, changeFilter: Boolean = false) {
        // An explicit search on the UI thread cancels any pending debounced search so the same
        // query does not run a second time.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            searchTimer.cancel()
        }
        // The trimmed query is used for both the length check and the request.
        val query = query.trim()
        SpacesApp.runUI {
            clustersContainer?.removeAllViews()
            if (query.length >= SEARCH_MIN_CHARS) {
                clustersTitle?.text = SpacesApp.s(R.string.search_results_for, query)
                clustersTitle?.visibility = View.VISIBLE
                clustersContainer?.addView(ProgressBar(this@SearchActivity))
            } else {
                clustersTitle?.visibility = View.GONE
                clustersContainer?.addView(SpacViewUtils.getInfoTextView(this@SearchActivity, SpacesApp.s(R.string.search_results_min_symbols, Toolkit.CoNaN(SEARCH_MIN_CHARS, intArrayOf(R.string.symbol_gen, R.string.symbol_gen_2, R.string.symbol_gen_2)))))
            }
            clustersAllContainer?.visibility = View.VISIBLE
            // If a results fragment is showing, popBackStack is called once per back stack entry
            // to unwind them all, and then the list container is hidden.
            if ((filesContainer?.visibility ?: View.GONE) == View.VISIBLE) {
                (0 until supportFragmentManager.backStackEntryCount).forEach { supportFragmentManager.popBackStack() }
                filesContainer?.visibility = View.GONE
            }
        }
        // Too-short queries end here with no request, but the spinner still has to be stopped
        // because refresh or checkbox actions may have started it.
        if (query.length < SEARCH_MIN_CHARS) {
            SpacesApp.runUI { mSwipeRefreshLayout?.isRefreshing = false }
            return
        }
        // Result 0 draws the clusters, 1 or 2 shows "not found", and 3 shows "obsolete". Any other
        // code leaves the progress bar added above in place.
        SearchController.getFileSearchClusters(query, adultBlock) { result, list ->
            when (result) {
                0    -> {
                    clustersContainer?.apply {
                        SpacesApp.runUI {
                            removeAllViews()
                            list?.forEach { cluster ->
                                addView(cluster.display(this@SearchActivity).apply {
                                    setOnClickListener {
                                        // A click reads the checkbox as it is at that moment,
                                        // which may differ from the adultBlock value this search
                                        // was sent with.
                                        fragmentChange(query, cluster.outerId, adultBox?.isChecked ?: false)
                                    }
                                })
                            }
                        }
                    }
                }
                1, 2 -> {
                    SpacesApp.runUI {
                        clustersContainer?.removeAllViews()
                        clustersContainer?.addView(SpacViewUtils.getInfoTextView(this@SearchActivity, SpacesApp.s(R.string.search_results_not_found)))
                    }
                }
                3    -> {
                    SpacesApp.runUI {
                        clustersContainer?.removeAllViews()
                        clustersContainer?.addView(SpacViewUtils.getInfoTextView(this@SearchActivity, SpacesApp.s(R.string.search_results_obsolete)))
                    }
                }
            }
            // This runs after every result code, so the refresh spinner always stops once the
            // callback fires.
            SpacesApp.runUI { mSwipeRefreshLayout?.isRefreshing = false }
        }
    }

}
