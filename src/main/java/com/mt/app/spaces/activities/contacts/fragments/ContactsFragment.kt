/*
 * Shows a paged, searchable list of mail contacts for one mail list number, filled by a
 * ContactsController through the inner ContactsAdapter. The adapter builds its headers and footers
 * once in init: a search box at header index 0, footer buttons that jump to other sections, a
 * settings button, and a clear button for list 4. A "new messages" sort tab strip is built there
 * but only inserted later by updateTabs. Whenever the list number or search text changes, the
 * current controller is torn down with destroyForReload and a new one is built over the same
 * adapter and told to load. Row clicks open MailDialogActivity for the contact, and long clicks
 * show the contact's action menu.
 */
package com.mt.app.spaces.activities.contacts.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.OnlineStatusDetector
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.WeakEqReference
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.MailConst
import com.mt.app.spaces.controllers.ContactsController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.base.RoundCountView
import com.mt.app.spaces.views.containers.SpacTabLayout
import com.mt.app.spaces.views.decorators.SpacesDividerItemDecorator
import com.mt.app.spaces.views.mail.ContactView
import org.json.JSONObject
import java.io.Serializable
import java.lang.ref.WeakReference

class ContactsFragment : RecyclerFragment(), MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener,
    Observation.OnActionListener {

    /**
     * Weak holder for the badge on the sort-6 tab; set while the adapter builds its tabs and
     * written by updateTabs.
     */
    private var mNewCounter = WeakEqReference<RoundCountView>(null)
    private var mSearchView: SearchView? = null
    var position = 0
    /**
     * Mail list number passed to every ContactsController and checked throughout the adapter; the
     * adapter's init reads it in onCreate, so its header and footer layout follows the value held
     * at that moment.
     */
    var list = 0
    /**
     * True only between the search menu item's expand and collapse callbacks.
     */
    var isSearching = false
        private set

    /**
     * Filter text handed to each new controller; null or empty means no filter.
     */
    var mSearchText: String? = null
    var mAdapter: ContactsAdapter? = null

    /**
     * Registered in onResume and removed in onPause, so it only receives updates while the
     * fragment is resumed.
     */
    private val mOnlineListener: (SparseArray<OnlineStatusDetector.OnlineLT>) -> Unit = { _ -> }

    /**
     * Rebinds every visible row from the adapter's current data without loading anything.
     */
    fun redraw() {
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Resets the adapter's first-load flag, then reloads through the current controller using its
     * default params marked prepared, calling onRefresh before loadData; with no controller yet
     * only the flag is reset.
     */
    override fun refreshData() {
        mAdapter?.resetFirstLoad()
        mContactsController?.let { controller ->
            val loadParams = controller.createDefaultLoadParams()
            loadParams.prepared = true
            controller.onRefresh()
            controller.loadData(loadParams)
        }
    }

    fun updateCounters() {
        mAdapter?.updateCounters()
    }

    override fun onLoadingStarted() {
    }

    /**
     * Replaced with a new instance rather than reconfigured whenever the list or filter changes;
     * callers use ?. because it is null until onCreate.
     */
    private var mContactsController: ContactsController? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The adapter has to exist first: the controller is constructed around it, its init
        // creates mSearchView, and createAdapter returns it with !!.
        mAdapter = ContactsAdapter(requireActivity())

        mContactsController = ContactsController(mAdapter!!, ContactsController.InitParam(list, mSearchText)).apply {
            loadData()
        }

        // An optional "name" argument looks the contact up by name and opens its dialog on the UI
        // thread once the lookup calls back.
        if (arguments != null && requireArguments().containsKey("name"))
            ContactsController.findContact(
                requireContext(),
                requireArguments().getString("name")!!,
                false
            ) { c: ContactModel? -> SpacesApp.runUI { openDialog(c) } }
        // The "contact_id" argument does the same by id, defaulting to 0; if both arguments are
        // present, both lookups run and each one opens a dialog.
        if (arguments != null && requireArguments().containsKey("contact_id"))
            ContactsController.findContact(requireContext(),
                requireArguments().getInt("contact_id", 0),
                SpacesApp.s(R.string.open_dialog), 0) {
                c: ContactModel? -> SpacesApp.runUI { openDialog(c) }
            }

        // These four events are handled in onAction, which refreshes the sort tabs.
        Observation.instance.addListener(this, Observation.ACTION_NEW_MESSAGE)
        Observation.instance.addListener(this, Observation.MAIL_CONTACT_READ)
        Observation.instance.addListener(this, Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE)
        Observation.instance.addListener(this, Observation.ACTION_MAIL_CONTACT_SWAP)
    }

    override fun createAdapter(): ContactsAdapter {
        return mAdapter!!
    }

    /**
     * The host is cast to ContactsActivity so it can drop its reference to this fragment before
     * the controller is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activity as ContactsActivity?)?.fragmentDestroyed(this)
        mContactsController?.destroy()
    }

    /**
     * The elvis applies before the comparison, so with no layout manager this is 0 > 0 and does
     * nothing; once the first visible item is past 0, the search header has scrolled off, and
     * focus and keyboard are dropped.
     */
    override fun changePositionProcessing(view: View?) {
        super.changePositionProcessing(view)
        if (listLayoutManager?.findFirstVisibleItemPosition() ?: 0 > 0) {
            mSearchView?.clearFocus()
            Toolkit.hideKeyboard(recyclerListView)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The divider is only added while the list has no decorations, so recreating the view over
        // the same RecyclerView does not stack a second divider.
        recyclerListView?.let { list ->
            if (list.itemDecorationCount == 0 && context != null) {
                list.addItemDecoration(
                    SpacesDividerItemDecorator(requireContext(), listLayoutManager!!.orientation).apply {
                        setDrawable(
                            SpacDrawableUtils.getDivider(
                                R.color.btn_mail_links_border,
                                Toolkit.dpToPx(1)
                            )
                        )
                    }
                )
            }
        }
    }

    /**
     * Marks the fragment active and stores it as lastInstance so other code can reach the visible
     * instance, then refreshes rows and section counters.
     */
    override fun onResume() {
        super.onResume()

        OnlineStatusDetector.addListener(mOnlineListener)
        active = true
        lastInstance = WeakReference(this)
        mContactsController?.refreshItems()
        mAdapter?.updateCounters()
        (SpacesApp.getInstance().currentActivity as AppActivity?)?.resetActionBar(3)
    }

    override fun onPause() {
        super.onPause()
        OnlineStatusDetector.removeListener(mOnlineListener)
        // lastInstance still points (weakly) at this fragment after pause; only active is cleared.
        active = false
    }

    /**
     * Every item is allowed to expand; only the search item changes state.
     */
    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_search) {
            isSearching = true
        }
        return true
    }

    /**
     * The controller is rebuilt only if a non-empty filter was in effect, so opening and closing
     * search without typing causes no reload.
     */
    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_search) {
            val changed = !TextUtils.isEmpty(mSearchText)
            mSearchText = null
            isSearching = false
            if (changed) {
                mContactsController?.destroyForReload()
                mContactsController = ContactsController(mAdapter!!, ContactsController.InitParam(list, mSearchText)).apply {
                    loadData()
                }
            }
        }
        return true
    }

    /**
     * Stores the query and clears the list; unlike onQueryTextChange, it does not build a new
     * controller.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        mSearchView?.clearFocus()
        mSearchText = query
        clear()
        return true
    }

    /**
     * Rebuilds the controller on every change unless both the old and the new text are empty.
     * Typing "ab" rebuilds twice, deleting back to "" rebuilds twice more with the last pass
     * unfiltered, and a further empty event returns false, leaving it to the SearchView.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (!TextUtils.isEmpty(mSearchText) || !TextUtils.isEmpty(newText)) {
            mSearchText = newText
            mContactsController?.destroyForReload()
            mContactsController = ContactsController(mAdapter!!, ContactsController.InitParam(list, mSearchText)).apply {
                loadData()
            }
            return true
        }
        return false
    }

    override fun loadData() {
        mContactsController?.loadData()
    }

    override fun getEmptyText(): String? {
        return SpacesApp.s(R.string.no_contacts)
    }

    /**
     * updateTabs touches views, so it is posted to the UI thread whichever thread delivers the
     * event.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        // Observation events after which the sort tabs have to be refreshed
        when (id) {
            Observation.ACTION_NEW_MESSAGE, Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE, Observation.ACTION_MAIL_CONTACT_SWAP, Observation.MAIL_CONTACT_READ -> {
                SpacesApp.runUI { mAdapter?.updateTabs() }
            }
        }
    }

    /**
     * Clearing the list reloads it through the current controller.
     */
    override fun onClear() {
        mContactsController?.reload()
    }

    fun endSearch() {
        mSearchView?.clearFocus()
        Toolkit.hideKeyboard(mSearchView)
    }

    /**
     * Asks for confirmation and calls ContactsController.clearGarbage only on the positive button.
     */
    private fun clearGarbage(context: Context) {
        AlertDialog.Builder(context, R.style.Theme_Spaces_Dialog)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.contacts)
            .setMessage(R.string.really_clear_garbage)
            .setPositiveButton(R.string.yes) { dialog, which -> ContactsController.clearGarbage() }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    /**
     * Does nothing once detached. The contact goes in as a Parcelable together with its list
     * number.
     */
    private fun openDialog(item: ContactModel?) {
        activity ?: return
        val intent = Intent(activity, MailDialogActivity::class.java)
        intent.putExtra("data", item as Parcelable?)
        intent.putExtra("list", item!!.list)
        if (arguments != null) {
            val what = requireArguments().getString("send")
            // A non-empty "send" argument forwards that kind plus its payload for "text", "image"
            // or "images" (the image list is passed as Serializable). Any other kind forwards only
            // "send". In every such case the contacts activity is finished before the dialog
            // starts.
            if (!TextUtils.isEmpty(what)) {
                intent.putExtra("send", what)
                when (what) {
                    "text" -> intent.putExtra("text", requireArguments().getString("text"))
                    "image" -> intent.putExtra("image", requireArguments().getParcelable<Parcelable>("image"))
                    "images" -> intent.putExtra("images", requireArguments().getParcelableArrayList<Parcelable>("images") as Serializable?)
                }
                requireActivity().finish()
            }
        }
        // CLEAR_TOP drops any activities above an existing MailDialogActivity in the task instead
        // of stacking another copy on top.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * Shared by all instances: active is true between onResume and onPause, and lastInstance
     * weakly holds the last resumed fragment.
     */
    companion object {
        var active = false
        var lastInstance = WeakReference<ContactsFragment>(null)
    }

    /**
     * Inner class, so it reads and replaces the fragment's list, mSearchText and
     * mContactsController directly. Holds its context only weakly.
     */
    inner class ContactsAdapter(context: Context) : BaseRecyclerAdapter<ViewHolder, ContactModel>(ContactModel::class.java, false) {
        private val mContext: WeakReference<Context> = WeakReference(context)
        private lateinit var mSortTabsLayout: SpacTabLayout
        private var mCleanGarbageButton: ListLineView? = null
        // list 0 shows all contacts, list 6 only those with new messages
        val sortTypes = listOf(0, 6)
        /**
         * Labels by index, matching sortTypes.
         */
        private val sortTypesNames = listOf(R.string.all, R.string.new_objects)
        /**
         * Counter views of the section buttons keyed by list number; updateCounters writes into
         * them.
         */
        var sectionsCnts: MutableMap<Int, TextView> = HashMap()
        /**
         * Returned by isFirstLoaded; set true after each completed load and on every sort-tab or
         * fallback rebuild.
         */
        var firstLoaded = false
        /**
         * Whether mSortTabs is currently a header, so updateTabs adds or removes it only once.
         */
        private var sortTabsShowed = false
        private lateinit var mSortTabs: ListLineView

        init {
            val search = SearchView(context)
            search.queryHint = SpacesApp.s(R.string.mail_search)
            search.setIconifiedByDefault(false)
            search.setOnQueryTextListener(this@ContactsFragment)
            search.setBackgroundResource(R.drawable.btn_mail_links_default)
            // findViewById may return null, hence ?.; the inner plate is made transparent so only
            // the framed background shows.
            search.findViewById<View?>(R.id.search_plate)?.setBackgroundColor(Color.TRANSPARENT)
            mSearchView = search

            val searchLine = ListLineView(context)
            val lparam: FrameLayout.LayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lparam.setMargins(0, 0, 0, Toolkit.dpToPx(8))
            searchLine.addView(search, lparam)
            searchLine.background = ColorDrawable(SpacesApp.c(R.color.outer_background))
            addHeader(searchLine, 0)

            // list 4 is the garbage folder
            if (list == 4) {
                // Its visibility then follows the item count through switchClearGarbageButton
                // after loads and removals.
                mCleanGarbageButton = ListLineView(context)
                val btn = Button(context)
                btn.text = SpacesApp.s(R.string.clear_garbage)
                btn.setTextColor(SpacesApp.c(R.color.btn_clear_garbage_text_color))
                btn.setBackgroundResource(R.drawable.btn_mail_links_default)
                btn.setOnClickListener { view -> clearGarbage(view.context) }
                mCleanGarbageButton!!.addView(btn)
                addFooter(mCleanGarbageButton!!)
            }

            // Sections are offered in the fixed order 0, 1, 3, 2, 4, skipping the current list and
            // any without an icon or name. With list 4, buttons for 0, 1, 3 and 2 remain.
            for (item in listOf(0, 1, 3, 2, 4)) {
                if (item == list) continue
                val section = MailConst.LIST_TO_NAME[item]
                val icon = MailConst.LIST_TO_ICON[item] ?: continue
                if (TextUtils.isEmpty(section)) continue
                val sectionView = addBottomButton(
                    SpannableString(section),
                    SpacesApp.d(icon)
                ) { (activity as ContactsActivity?)?.updateList(item) }
                // Keeps the button's counter view so updateCounters can fill it later.
                sectionsCnts[item] = sectionView.findViewById(R.id.counter)
            }
            // The button stays disabled while the settings screen is up and is re-enabled on the
            // UI thread from its callback, which blocks a second open.
            addBottomButton(
                SpannableString(SpacesApp.s(R.string.mail_settings)),
                SpacesApp.d(R.drawable.ic_settings)
            ) { btn: View ->
                btn.isEnabled = false
                MailSettingsFragment.setupAndShow { SpacesApp.runUI { btn.isEnabled = true } }
            }
            // Built here but attached only when updateTabs finds new messages.
            mSortTabs = ListLineView(SpacesApp.context(activity))
            mSortTabs.background = ColorDrawable(SpacesApp.c(R.color.outer_background))
            mSortTabsLayout = SpacTabLayout(SpacesApp.context(activity), R.layout.main_tab_view)
            mSortTabsLayout.background = SpacesApp.d(R.drawable.btn_mail_links_default)
            for (i in sortTypes.indices) {
                val newTab = mSortTabsLayout.tabs.newTab()
                // Only sort type 6 gets a custom view with a round counter badge; that badge is
                // what mNewCounter refers to.
                if (sortTypes[i] == 6) {
                    val tab = LayoutInflater.from(context).inflate(R.layout.tab_with_counter, null)
                    val linearLayout: LinearLayout = tab as LinearLayout
                    val title: TextView = linearLayout.findViewById(R.id.tabTitle)
                    title.text = SpacesApp.s(sortTypesNames[i])
                    title.setTextColor(SpacesApp.c(R.color.main_tab_text_color))
                    val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    layoutParams.setMargins(0, 0, Toolkit.dpToPx(4), 0)
                    title.layoutParams = layoutParams
                    val counter = linearLayout.findViewById<RoundCountView>(R.id.counter)
                    counter.setRadius(Toolkit.dpToPx(10))
                    mNewCounter = WeakEqReference(counter)
                    newTab.customView = linearLayout
                } else {
                    newTab.text = SpacesApp.s(sortTypesNames[i])
                }
                mSortTabsLayout.tabs.addTab(newTab)
                // The tab matching the current list is preselected before the listener below is
                // attached, so building the tabs triggers no reload.
                if (list == sortTypes[i]) {
                    newTab.select()
                }
            }
            mSortTabsLayout.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                // The new-message count is carried from the old controller to the new one, so
                // updateTabs still sees it after the switch. From "All" with 3 new, tapping the
                // second tab sets list to 6 and the new controller starts with a count of 3.
                override fun onTabSelected(tab: TabLayout.Tab) {
                    val position = tab.position
                    val cnt = mContactsController?.getNewCnt() ?: 0
                    mContactsController?.destroyForReload()
                    list = sortTypes[position]
                    firstLoaded = true
                    val contactsController = ContactsController(mAdapter!!, ContactsController.InitParam(list, mSearchText))
                    contactsController.setNewCnt(cnt)
                    contactsController.loadData()
                    mContactsController = contactsController
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
            val vp = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            vp.setMargins(0, 0, 0, Toolkit.dpToPx(8))
            mSortTabs.addView(mSortTabsLayout, vp)
        }

        /**
         * Inflates the shared button layout into a fresh ListLineView, sets text and icon, appends
         * it as a footer and returns the line so callers can reach its counter child.
         */
        private fun addBottomButton(
            text: Spannable,
            icon: Drawable,
            lstn: View.OnClickListener
        ): ListLineView {
            val inflater =
                SpacesApp.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val line: ListLineView = ListLineView(SpacesApp.context(mContext.get()))
            val button = inflater.inflate(
                R.layout.btn_mail_links_composition,
                line, false
            ) as LinearLayout
            (button.findViewById<View>(R.id.button_text) as TextView).setText(
                text, TextView.BufferType.SPANNABLE
            )
            (button.findViewById<View>(R.id.icon) as ImageView).setImageDrawable(icon)

            button.setOnClickListener(lstn)
            line.addView(button)
            addFooter(line)

            return line
        }

        /**
         * Only called for list 4, the only case where mCleanGarbageButton is created; it is shown
         * while the list holds items and hidden when it is empty.
         */
        private fun switchClearGarbageButton() {
            if (getContentItemsCount() > 0) {
                mCleanGarbageButton!!.visibility = View.VISIBLE
            } else {
                mCleanGarbageButton!!.visibility = View.GONE
            }
        }

        override fun isFirstLoaded(): Boolean {
            return firstLoaded
        }

        /**
         * Paging is delegated to the fragment, which forwards to the current controller.
         */
        override fun loadMoreClicked() {
            super.loadMoreClicked()
            this@ContactsFragment.loadData()
        }

        /**
         * Stops a running pull-to-refresh spinner and updates the garbage button for list 4. Tab
         * state is recomputed only for loads whose dbLoad flag is false.
         */
        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            if (mSwipeRefreshLayout.get() != null && mSwipeRefreshLayout.get()!!.isRefreshing) {
                mSwipeRefreshLayout.get()!!.isRefreshing = false
            }

            if (list == 4) {
                switchClearGarbageButton()
            }
            firstLoaded = true

            if (!dbLoad) {
                updateTabs()
            }
        }

        /**
         * The avatar is reset to the placeholder unless its tag is this very item object (identity
         * check), so a recycled row does not keep the previous contact's picture.
         */
        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            val item = get(position)
            holder.contact = item
            if (holder.view.avatarView.tag !== item) holder.view.avatarView.setImageResource(R.drawable.ic_empava)

            // The accessibility text differs for talks and single dialogs and uses the name
            // decoded from HTML.
            if (item.isTalk) {
                holder.view.contentDescription =
                    SpacesApp.s(R.string.open_talk, HtmlCompat.fromHtml(item.name!!, 0))
            } else {
                holder.view.contentDescription =
                    SpacesApp.s(R.string.open_dialog_with, HtmlCompat.fromHtml(item.name!!, 0))
            }
            holder.view.model = item
        }

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(ContactView(mContext.get()).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
        }

        /**
         * Removing rows can empty the garbage list, so the clear button is re-checked.
         */
        override fun onItemRemove() {
            if (list == 4) {
                switchClearGarbageButton()
            }
        }

        /**
         * Fetches all section counters in one request. For each entry in MailConst.LIST_TO_COUNTER
         * other than the current list that has a counter view, the count is padded with spaces (5
         * becomes " 5 ") and shown on the UI thread. Failures are ignored, and getInt throws if
         * the response lacks a key.
         */
        fun updateCounters() {
            val post = ApiQuery.post(
                ApiQuery.getAction("api/mail"), "getSectionsCounters",
                ApiParams()
            )
            post.onSuccess { _: Int, response: JSONObject ->
                val sections: Map<Int, String> = MailConst.LIST_TO_COUNTER
                for ((key, value) in sections) {
                    if (list == key) continue
                    val textView = sectionsCnts[key]
                    if (textView != null) {
                        val what = " " + response.getInt(value) + " "
                        SpacesApp.runUI {
                            textView.text = what
                            textView.visibility = View.VISIBLE
                        }
                    }
                }
            }.onFailure { _, _ -> }.execute()
        }

        /**
         * The sort tabs are shown only while the controller reports new messages and the list is 0
         * or 6. They go in as header 1, below the search box. Once they are shown and the
         * condition fails, they are removed, the list falls back to 0 with the first tab selected,
         * and a fresh controller loads it. In list 6, a count dropping to 0 sends the view back to
         * "All".
         */
        fun updateTabs() {
            val cnt = mContactsController?.getNewCnt() ?: 0
            if (cnt > 0 && (list == 0 || list == 6)) {
                if (!sortTabsShowed) {
                    addHeader(mSortTabs, 1)
                    sortTabsShowed = true
                }
                val counter: RoundCountView? = mNewCounter.get()
                counter?.setCount(cnt)
            } else if (sortTabsShowed) {
                removeHeader(mSortTabs)
                sortTabsShowed = false
                mContactsController?.destroyForReload()
                list = 0

                val tab = mSortTabsLayout.tabs.getTabAt(0)
                tab?.select()

                firstLoaded = true

                mContactsController = ContactsController(
                    mAdapter!!, ContactsController.InitParam(list, mSearchText)
                ).apply {
                    loadData()
                }
            }
        }
    }

    /**
     * A tap opens the contact's dialog and a long press shows its action menu. As a
     * DialogInterface listener, it recomputes the contact's actions for the current list and runs
     * the one at the clicked index, ignoring indexes out of range.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener, DialogInterface.OnClickListener {
        var contact: ContactModel? = null
        var view: ContactView = itemView as ContactView

        init {
            view.isClickable = true
            // Rows take clicks but not focus.
            view.isFocusable = false
            view.isFocusableInTouchMode = false
            view.setBackgroundResource(R.drawable.list_item_bg)
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }

        override fun onClick(dialog: DialogInterface, which: Int) {
            val contact = this.contact!!
            val actions: List<ItemAction> = contact.getItemActions(list, requireActivity())

            if (which >= 0 && which < actions.size) {
                actions[which].run?.run()
            }
        }

        /**
         * Opens the dialog for whichever contact was last bound to this holder.
         */
        override fun onClick(v: View) {
            SpacesApp.runUI { openDialog(contact) }
        }

        /**
         * Actions depend on the current list. With none, false is returned so the long press is
         * not consumed. Otherwise the contact supplies the menu adapter, and its HTML-decoded name
         * becomes the title when non-empty.
         */
        override fun onLongClick(v: View): Boolean {
            val contact = this.contact!!
            val p: List<ItemAction> = contact.getItemActions(list, v.context)
            if (p.isNotEmpty()) {
                val adapter: Any = contact.getMenuAdapter(v.context, p)
                val builder: AlertDialog.Builder = AlertDialog.Builder(v.context, R.style.Theme_Spaces_Dialog)
                builder.setAdapter(adapter as ListAdapter) { dialog, which ->
                    if (which >= 0 && which < p.size) {
                        p[which].run?.run()
                    }
                }
                if (!TextUtils.isEmpty(contact.name)) builder.setTitle(
                    HtmlCompat.fromHtml(
                        contact.name!!, 0
                    )
                )
                builder.show()
                return true
            }
            return false
        }
    }
}
