/*
 * Shows a searchable contact list from which the user picks one mail recipient or builds a set of
 * talk members. onCreate reads the arguments and builds the inner adapter, whose init adds header
 * rows: a create-talk button, a row of selected-name chips and a search field. It then hands the
 * adapter to a SearchContactsController that fills it. Each search, group tap or stage change
 * destroys the current controller, clears the list and starts a new controller with fresh
 * InitParam. currentStage records where the user has navigated so onBackPressed can step back.
 * Selected names live in the adapter's selected map, mirrored as chips and reported through
 * OnContactSelected.
 */
package com.mt.app.spaces.activities.contacts.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.ContactsController
import com.mt.app.spaces.controllers.SearchContactsController
import com.mt.app.spaces.controllers.SearchContactsController.InitParam
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.search_contacts.SearchContactModel
import com.mt.app.spaces.models.search_contacts.SearchEmailModel
import com.mt.app.spaces.models.search_contacts.SearchGroupModel
import com.mt.app.spaces.models.search_contacts.SearchUserModel
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.contacts.HeaderView
import com.mt.app.spaces.views.contacts.SearchEmailView
import com.mt.app.spaces.views.contacts.SearchGroupView
import com.mt.app.spaces.views.contacts.SearchUserView
import com.mt.app.spaces.views.contacts.SelectedContactView
import com.mt.app.spaces.views.search_contacts.SearchContactView
import org.json.JSONObject
import java.io.Serializable

class NewMessageFragment : RecyclerFragment(), SearchView.OnQueryTextListener {
    /**
     * Set from the "talk_choose" argument; when true the list opens straight into multi-select
     * talk mode.
     */
    private var isTalkChoose = false
    private var mSearchText: String? = null
    private var currentStage = STAGE.MAIN
    /**
     * List type 1 shows the create-talk button and a visible chip row; start() passes 2, which
     * hides the chip row and makes a user tap return a bare ContactModel.
     */
    private var listType = 1
    /**
     * Minimum used by the done button in talk-choose mode; 0 disables the check.
     */
    private var minSize = 0
    private var mAdapter: UserContactsAdapter? = null
    private var mSearchView: SearchView? = null
    private var mContactsController: SearchContactsController? = null
    var onContactSelected: OnContactSelected? = null
    /**
     * JvmName gives this setter a JVM name different from the property's generated setter, whose
     * signature would otherwise clash with it once nullability is erased.
     */
    @JvmName("assignOnContactSelected") fun setOnContactSelected(l: OnContactSelected) { onContactSelected = l }


    /**
     * Relies on onCreate having built the adapter first; an earlier call throws through the
     * non-null assertion.
     */
    override fun createAdapter(): UserContactsAdapter {
        return mAdapter!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            isTalkChoose = requireArguments().getBoolean("talk_choose", false)
            listType = requireArguments().getInt("list_type", 1)
            minSize = requireArguments().getInt("min_size", 0)
        }
        // The adapter's init reads listType, isTalkChoose and minSize, so those arguments must be
        // read before it is constructed.
        mAdapter = UserContactsAdapter(requireActivity(), isTalkChoose)
        if (arguments != null) {
            // Runs after the adapter's init, so this argument value replaces whatever select value
            // init set.
            mAdapter!!.select = requireArguments().getBoolean("select", false)
        }
        if (arguments != null) {
            if (requireArguments().containsKey("name")) {
                val name = requireArguments().getString("name", "")
                if (!TextUtils.isEmpty(name)) {
                    // Each name becomes a chip through selectedAdd, which needs the chip row that
                    // the adapter's init creates when isTalkChoose is set or listType is not 1.
                    mAdapter!!.addUserNameToSelected(name!!)
                }
            }
            val names = requireArguments().getStringArrayList("names")
            if (names != null && !names.isEmpty()) {
                for (name in names) {
                    mAdapter!!.addUserNameToSelected(name)
                }
            }
        }
        // First load with mSearchText still null, so the unfiltered list is requested.
        mContactsController = SearchContactsController(
            mAdapter!!,
            InitParam(mSearchText, isTalkChoose, listType)
        ).apply { loadData() }
    }

    /**
     * Also called by the adapter's load-more handler, so paging goes through whichever controller
     * is current.
     */
    override fun loadData() {
        mContactsController!!.loadData()
    }

    override fun getEmptyText(): String? {
        return SpacesApp.s(R.string.no_contacts)
    }

    /**
     * Returns true when the back press was used to step back one stage, and false to let the
     * caller handle it. CREATE_TALK is the entry stage in talk-choose mode, so there it returns
     * false instead of leaving select mode.
     */
    fun onBackPressed(): Boolean {
        when (currentStage) {
            STAGE.CREATE_TALK_IN_GROUP -> mAdapter!!.groupToCreateTalk()
            STAGE.CREATE_TALK -> if (isTalkChoose) return false else mAdapter!!.createTalkToMain()
            STAGE.IN_GROUP -> mAdapter!!.groupToMain()
            STAGE.MAIN -> return false
        }
        return true
    }

    /**
     * Called from a chip's cancel button; removes the name and redraws the matching rows.
     */
    fun cancelUser(userName: String) {
        mAdapter?.cancelUser(userName)
    }

    /**
     * Every path that picks a contact goes through here to the listener; with no listener the
     * choice is dropped.
     */
    fun choose(contact: ContactModel) {
        onContactSelected?.onContactSelected(contact)
    }

    /**
     * Restarts loading from scratch with the submitted text. The select flag is copied so results
     * stay in multi-select mode. This parameter set carries no group, so a search always lists the
     * top level.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        mSearchView?.clearFocus()
        mSearchText = query
        mContactsController?.destroy()
        clear()
        val p = InitParam(mSearchText, isTalkChoose, listType)
        if (mAdapter!!.select) p.select = true
        mContactsController = SearchContactsController(mAdapter!!, p).apply { loadData() }
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Ignores the change when both the stored text and the new text are empty, so the initial
        // empty event does not reload. Typing "a" then erasing it reloads twice ("a" and ""), and
        // a further "" event is ignored.
        return if (TextUtils.isEmpty(mSearchText) && TextUtils.isEmpty(newText)) {
            false
        } else {
            mSearchText = newText
            mContactsController?.destroy()
            clear()
            val p = InitParam(mSearchText, isTalkChoose, listType)
            if (mAdapter!!.select) p.select = true
            mContactsController = SearchContactsController(
                mAdapter!!,
                p
            ).apply { loadData() }
            true
        }
    }

    /**
     * onUserListChange receives the selected map's key set after every add or removal.
     */
    interface OnContactSelected {
        fun onContactSelected(contact: ContactModel)
        fun onUserListChange(usernames: Set<String>)
    }

    /**
     * Int constants for currentStage. MAIN becomes CREATE_TALK through the create-talk button,
     * MAIN becomes IN_GROUP through a group tap, and CREATE_TALK becomes CREATE_TALK_IN_GROUP
     * through a group tap in select mode.
     */
    object STAGE {
        const val MAIN = 1
        const val IN_GROUP = 2
        const val CREATE_TALK = 3
        const val CREATE_TALK_IN_GROUP = 4
    }

    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener,
        DialogInterface.OnClickListener {

        var view: SearchContactView
        var contact: SearchContactModel? = null
        /**
         * Posts the open to the UI thread. onImpBindViewHolder replaces this listener for group,
         * user and email models, so a view click reaches openDialog only for other model types.
         */
        override fun onClick(v: View) {
            SpacesApp.runUI { openDialog(contact) }
        }

        override fun onClick(dialog: DialogInterface, which: Int) {
            openDialog(contact)
        }

        /**
         * Opens MailDialogActivity with the contact as "data". The fragment must have arguments,
         * or the non-null assertion throws.
         */
        private fun openDialog(contactModel: SearchContactModel?) {
            val arguments = arguments
            val intent = Intent(activity, MailDialogActivity::class.java)
            intent.putExtra("data", contactModel as Parcelable?)
            val send = arguments!!.getString("send")
            // When a "send" payload was passed in, the matching "text", "image" or "images" extra
            // is forwarded and the host activity is finished; the new activity is still started
            // afterwards.
            if (!TextUtils.isEmpty(send)) {
                intent.putExtra("send", send)
                when (send) {
                    "text" -> intent.putExtra("text", arguments.getString("text"))
                    "image" -> intent.putExtra("image", arguments.getParcelable<Parcelable>("image"))
                    "images" -> intent.putExtra("images", arguments.getParcelableArrayList<Parcelable>("images") as Serializable?)
                }
                requireActivity().finish()
            }
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            this@NewMessageFragment.startActivity(intent)
        }

        init {
            val view = itemView as SearchContactView
            view.isClickable = true
            view.isFocusable = false
            view.isFocusableInTouchMode = false
            view.setOnClickListener(this)
            this.view = view
        }
    }

    /**
     * Holds the loaded contacts plus all header rows and the selection state. It builds its
     * headers in init, so it depends on the fragment's fields being set first.
     */
    inner class UserContactsAdapter(private val mContext: Context, isTalkChoose: Boolean) : BaseRecyclerAdapter<ViewHolder, SearchContactModel>(SearchContactModel::class.java, false) {
        var select = false
        /**
         * Keyed by user name; each value is the chip view shown for that name in mUsersList.
         */
        val selected = HashMap<String, SelectedContactView>()
        private val mSearchLine: ListLineView
        private var mTalkButtonLine: ListLineView? = null
        private var mCreateTalkButtonLine: ListLineView? = null
        private var mGroupHeaderLine: ListLineView? = null
        private var mGroupOperationsLine: ListLineView? = null
        private var mUsersList: FlexboxLayout? = null
        /**
         * Reset to false when the create-talk button restarts loading, and set again by the next
         * newDataLoaded.
         */
        private var firstLoaded = false
        override fun isFirstLoaded(): Boolean {
            return firstLoaded
        }

        override fun loadMoreClicked() {
            super.loadMoreClicked()
            // Remembers the item count before the next page loads, or -1 without a layout manager,
            // so newDataLoaded can scroll to where the new items begin.
            beforeLoadCnt = listLayoutManager?.itemCount ?: -1
            this@NewMessageFragment.loadData()
        }

        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            listLayoutManager?.scrollToPosition(beforeLoadCnt)
            firstLoaded = true
        }

        private var beforeLoadCnt = 0
        /**
         * View type 1 is a user, 2 a group, 3 an email address and 0 anything else.
         */
        override fun getImplItemViewType(position: Int): Int {
            val contactModel = get(position)
            return if (contactModel is SearchGroupModel) 2 else if (contactModel is SearchUserModel) 1 else if (contactModel is SearchEmailModel) 3 else 0
        }

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: SearchContactView = when (viewType) {
                1 -> SearchUserView(mContext)
                2 -> SearchGroupView(mContext)
                3 -> SearchEmailView(mContext)
                else -> SearchGroupView(mContext)
            }
            view.setLayoutParams(LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
            return ViewHolder(view)
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            holder.contact = get(position)
            val contact = holder.contact
            if (contact is SearchGroupModel) {
                val c = contact
                val groupView = holder.view as SearchGroupView
                groupView.setModel(c)
                // Tapping a group enters it. The search line is removed, the stage is set by the
                // select mode, a header with the group's icon and name is shown and the group's
                // members are loaded.
                groupView.setOnClickListener {
                    removeHeader(mSearchLine)
                    if (select) {
                        currentStage = STAGE.CREATE_TALK_IN_GROUP
                    } else {
                        currentStage = STAGE.IN_GROUP
                        // Outside select mode in list type 1, the create-talk button is hidden
                        // while inside a group.
                        if (listType == 1) removeHeader(mTalkButtonLine)
                    }
                    val view = HeaderView(requireActivity(), c.getIcon()!!, c.name!!)
                    // The group header line is reused across groups and only emptied, so repeated
                    // group taps do not stack header rows.
                    if (mGroupHeaderLine == null) mGroupHeaderLine = ListLineView(SpacesApp.context(activity)) else mGroupHeaderLine!!.removeAllViews()
                    mGroupHeaderLine!!.addView(view)
                    addHeader(mGroupHeaderLine)
                    if (select) {
                        // In select mode a new line with "add all" and "delete all" buttons is
                        // created on each group tap.
                        mGroupOperationsLine = ListLineView(SpacesApp.context(activity))
                        val adsb = ButtonView(SpacesApp.context(activity), R.drawable.ic_checkbox_plus, SpacesApp.s(R.string.add_all), true)
                        adsb.setTextColor(R.color.selected_cancel)
                        val lp1 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        lp1.weight = 1f
                        adsb.layoutParams = lp1
                        adsb.background = SpacesApp.d(R.drawable.button_view_state_right)
                        val ddsb = ButtonView(SpacesApp.context(activity), R.drawable.ic_audioplayer_remove, SpacesApp.s(R.string.delete_all), true)
                        ddsb.setTextColor(R.color.selected_cancel)
                        val lp2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        lp2.weight = 1f
                        ddsb.layoutParams = lp2
                        val layout = LinearLayout(activity)
                        layout.orientation = LinearLayout.HORIZONTAL
                        layout.addView(adsb)
                        layout.addView(ddsb)
                        mGroupOperationsLine!!.addView(layout)
                        addHeader(mGroupOperationsLine)
                        adsb.setOnClickListener {
                            // Adds every loaded user without an error that is not already
                            // selected, until MAX_TALK_MEMBERS_CNT is reached. With 48 selected
                            // and 5 eligible users, only the first 2 are added.
                            applyToItems { i, item ->
                                if (item is SearchUserModel && item.error == null) {
                                    val name = item.name!!
                                    if (!selected.containsKey(name) && selected.size < MAX_TALK_MEMBERS_CNT) {
                                        selectedAdd(name)
                                        notifyContentItemChanged(i)
                                    }
                                }
                            }
                        }
                        ddsb.setOnClickListener {
                            // Deletes every loaded user that is in the selection and redraws only
                            // those rows.
                            applyToItems { i, item ->
                                if (item is SearchUserModel) {
                                    val name = item.name
                                    if (selectedDelete(name!!)) notifyContentItemChanged(i)
                                }
                            }
                        }
                    }
                    mContactsController?.destroy()
                    clear()
                    // This InitParam takes the group instead of the search text, so the controller
                    // loads that group's members.
                    val p = InitParam(c, isTalkChoose)
                    if (select) p.select = true
                    mContactsController = SearchContactsController(mAdapter!!, p).apply { loadData() }
                }
            } else if (contact is SearchUserModel) {
                val c = contact
                val groupView2 = holder.view as SearchUserView
                // Passes the select mode and whether the name is already selected, so the row's
                // check state survives rebinding.
                groupView2.setModel(c, select, selected.containsKey(c.name))
                if (c.avatar != null) {
                    displayImage(c.avatar, (holder.view as SearchUserView).getAvatarView())
                }
                groupView2.setOnClickListener { v: View ->
                    if (TextUtils.isEmpty(c.error)) {
                        userOnClick(v as SearchUserView, c)
                    }
                }
            } else if (contact is SearchEmailModel) {
                val c = contact
                val groupView3 = holder.view as SearchEmailView
                groupView3.setModel(c)
                if (c.avatar != null) {
                    displayImage(c.avatar, (holder.view as SearchEmailView).getAvatarView())
                }
                groupView3.setOnClickListener { emailOnClick(c) }
            }
        }

        /**
         * Looks up a typed address through the mail API's findContact with a "List" value of 0. A
         * progress dialog is shown and hidden on both success and failure.
         */
        private fun emailOnClick(c: SearchEmailModel) {
            val params = ApiParams()
            params["text_addr"] = c.textAddr!!
            params["List"] = 0
            Toolkit.showProgressDialog(R.string.searching_contact, SpacesApp.context(activity))
            ApiQuery.post(ApiQuery.getAction("api/mail"), "findContact", params).onSuccess { test: Int, response: JSONObject ->
                Toolkit.hideProgressDialog()
                val contactJSON = response.getJSONObject("contact")
                SpacesApp.runUI {
                    val contact = ContactModel(contactJSON)
                    // In talk-choose mode the contact's own name becomes its single receiver.
                    if (isTalkChoose) {
                        contact.setReceivers(HashSet(listOf(contact.name!!)))
                    }
                    choose(contact)
                }
            }.onFailure { test: Int, response: JSONObject? ->
                Toolkit.hideProgressDialog()
                // With no response body, only the progress dialog is hidden and nothing is chosen.
                if (response != null) {
                    val errorCode = response.getInt("code")
                    SpacesApp.runUI {
                        // contact not found: write to the typed address as a new external contact
                        if (errorCode == ApiConst.API_CODE.MAIL.ERR_CONTACT_NOT_FOUND) {
                            val contactModel = ContactModel()
                            contactModel.setNew(true)
                            contactModel.isExternal = true
                            contactModel.name = c.textAddr
                            // User id 0 is set on this new external contact.
                            contactModel.setUserId(0)
                            if (isTalkChoose) {
                                contactModel.setReceivers(HashSet(listOf(contactModel.name!!)))
                            }
                            choose(contactModel)
                        } else {
                            // Any other error code is shown as a toast with the server's message.
                            SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                        }
                    }
                }
            }.execute()
        }

        /**
         * Handles three cases. A user with an error opens their site URL. In select mode the tap
         * toggles selection. Otherwise it picks the user.
         */
        private fun userOnClick(view: SearchUserView, user: SearchUserModel) {
            if (user.error != null) {
                MainActivity.redirectOnClick(null, InfoModel.getInstance().getMySiteUrl(user.name))
            } else if (select) {
                if (view.isSelected) {
                    view.onSelectCancel()
                    selectedDelete(user.name!!)
                } else {
                    // Selection is capped at MAX_TALK_MEMBERS_CNT; the 51st tap shows a toast and
                    // changes nothing.
                    if (selected.size < MAX_TALK_MEMBERS_CNT) {
                        view.onSelect()
                        selectedAdd(user.name!!)
                    } else {
                        SpacesApp.getInstance().showToast(SpacesApp.s(R.string.talk_max_users_cnt), Toast.LENGTH_SHORT)
                    }
                }
            } else {
                // List type 2 returns a ContactModel holding only the name. Other list types
                // resolve the full contact asynchronously and choose it on the UI thread.
                if (listType == 2) {
                    SpacesApp.runUI {
                        val contactModel = ContactModel()
                        contactModel.name = user.name
                        choose(contactModel)
                    }
                } else {
                    ContactsController.findContact(requireContext(), user.name!!, isTalkChoose) { contactModel ->
                        SpacesApp.runUI {
                            choose(contactModel)
                        }
                    }
                }
            }
        }

        /**
         * Chip container for selected names; flex wrap moves chips onto new lines when a line
         * fills.
         */
        private fun addUsersList() {
            val flexboxLayout = FlexboxLayout(activity)
            flexboxLayout.setFlexWrap(FlexWrap.WRAP)
            flexboxLayout.background = SpacesApp.d(R.drawable.button_view_state)
            mUsersList = flexboxLayout
            addHeader(mUsersList)
        }

        /**
         * Adds a done header at position 0. The check uses "at most", so a minSize of 1 needs at
         * least 2 selected names before a talk is created.
         */
        private fun multiDoneButton(minSize: Int = 0) {
            val doneButton = ButtonView(SpacesApp.context(activity), R.drawable.ic_checkbox_checked, SpacesApp.s(R.string.done), true)
            doneButton.setTextColor(R.color.button_view)
            val createTalkButtonLine = ListLineView(SpacesApp.context(activity))
            createTalkButtonLine.addView(doneButton)
            mCreateTalkButtonLine = createTalkButtonLine
            addHeader(mCreateTalkButtonLine, 0)
            doneButton.setOnClickListener { v: View? ->
                if (minSize != 0 && selected.size <= minSize) {
                    SpacesApp.getInstance().showToast(SpacesApp.s(R.string.talk_min_users_cnt), Toast.LENGTH_SHORT)
                } else {
                    // Any exception thrown while building the model or in choose is caught and
                    // ignored, so the tap then does nothing.
                    try {
                        val contactModel = ContactModel().setNew(true)
                        contactModel.setReceivers(selected.keys)
                        choose(contactModel)
                    } catch (ignored: Exception) {
                    }
                }
            }
        }

        init {
            // List type 1 without talk-choose shows only the create-talk button. With talk-choose
            // it starts directly in CREATE_TALK with the done button and chips. Other list types
            // get a hidden chip row, so selections are still tracked and reported.
            if (listType == 1) {
                val createTalkButton = ButtonView(SpacesApp.context(activity), R.drawable.ic_users, SpacesApp.s(R.string.create_talk))
                createTalkButton.setTextColor(R.color.button_view)
                mTalkButtonLine = ListLineView(SpacesApp.context(activity))
                if (!isTalkChoose) {
                    mTalkButtonLine!!.addView(createTalkButton)
                    addHeader(mTalkButtonLine, 0)
                    // Switches to select mode: the button is swapped for done plus chips, and the
                    // list reloads with select set. firstLoaded and the no-more-data flag are
                    // reset so paging restarts from the first page.
                    createTalkButton.setOnClickListener { v: View? ->
                        removeHeader(mTalkButtonLine)
                        multiDoneButton(1)
                        addUsersList()
                        select = true
                        mContactsController?.destroy()
                        clear()
                        val p = InitParam(mSearchText, isTalkChoose, listType)
                        p.select = true
                        firstLoaded = false
                        mContactsController = SearchContactsController(mAdapter!!, p)
                        mAdapter!!.setNoMoreData(false)
                        mContactsController!!.loadData()
                        currentStage = STAGE.CREATE_TALK
                    }
                } else {
                    multiDoneButton(minSize)
                    addUsersList()
                    currentStage = STAGE.CREATE_TALK
                    select = true
                }
            } else {
                addUsersList()
                mUsersList!!.visibility = View.GONE
            }
            mSearchView = SearchView(requireActivity())
            mSearchView!!.queryHint = SpacesApp.s(R.string.your_contacts_search)
            mSearchView!!.setIconifiedByDefault(false)
            mSearchView!!.setOnQueryTextListener(this@NewMessageFragment)
            val vg = FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            // The 12dp top margin is applied only in list type 1, where the search field sits
            // below the button header.
            if (listType == 1) vg.setMargins(0, Toolkit.dp(12f), 0, 0)
            mSearchView!!.layoutParams = vg
            mSearchView!!.setBackgroundResource(R.drawable.search_default)
            val searchPlate = mSearchView!!.findViewById<View>(R.id.search_plate)
            // The plate is looked up by id and may be absent, hence the null check; clearing it
            // leaves only the search_default background visible.
            if (searchPlate != null) {
                searchPlate.setBackgroundColor(Color.TRANSPARENT)
            }
            val topLine = ListLineView(SpacesApp.context(activity))
            topLine.addView(mSearchView)
            mSearchLine = topLine
            addHeader(mSearchLine)
        }

        /**
         * Does not check for an existing entry: a repeated name adds a second chip, and the map
         * keeps only the newest view. The first chip adds padding around the row.
         */
        fun selectedAdd(name: String) {
            val userView = SelectedContactView(activity, name)
            mUsersList!!.addView(userView)
            if (selected.isEmpty()) {
                mUsersList!!.setPadding(Toolkit.dpToPx(6), Toolkit.dpToPx(6), Toolkit.dpToPx(6), 0)
            }
            selected[name] = userView
            userView.cancelButton.setOnClickListener { v: View? -> cancelUser(name) }
            onContactSelected?.onUserListChange(selected.keys)
        }

        /**
         * Returns whether the name was selected, so callers redraw rows only on a real change.
         * Removing the last chip drops the row's padding.
         */
        fun selectedDelete(name: String): Boolean {
            val userView = selected[name]
            if (userView != null) {
                mUsersList!!.removeView(userView)
                selected.remove(name)
                if (selected.isEmpty()) {
                    mUsersList!!.setPadding(0, 0, 0, 0)
                }
                onContactSelected?.onUserListChange(selected.keys)
                return true
            }
            return false
        }

        /**
         * Capacity-checked entry point used for names passed in through arguments.
         */
        fun addUserNameToSelected(name: String) {
            if (selected.size < MAX_TALK_MEMBERS_CNT) {
                selectedAdd(name)
            } else {
                SpacesApp.getInstance().showToast(SpacesApp.s(R.string.talk_max_users_cnt), Toast.LENGTH_SHORT)
            }
        }

        fun cancelUser(userName: String) {
            if (selectedDelete(userName)) {
                // Redraws each row with this name so its check state clears.
                applyToItems { i, item ->
                    if (item is SearchUserModel && item.name == userName) {
                        notifyContentItemChanged(i)
                    }
                }
            }
        }

        fun createTalkToMain() {
            // Copies the keys into a list first, because selectedDelete removes from the map being
            // iterated.
            selected.keys.toList().forEach { selectedDelete(it) }
            // Removes done and chip headers, restores the create-talk button at position 0 in list
            // type 1, and reloads in non-select mode from the first page.
            removeHeader(mCreateTalkButtonLine)
            removeHeader(mUsersList)
            if (listType == 1) addHeader(mTalkButtonLine, 0)
            select = false
            mContactsController?.destroy()
            clear()
            mContactsController = SearchContactsController(mAdapter!!, InitParam(mSearchText, isTalkChoose, listType))
            setNoMoreData(false)
            mContactsController!!.loadData()
            currentStage = STAGE.MAIN
        }

        /**
         * Restores the headers removed on entering the group and reloads the top-level list with
         * the stored search text.
         */
        fun groupToMain() {
            removeHeader(mGroupHeaderLine)
            if (listType == 1) addHeader(mTalkButtonLine)
            addHeader(mSearchLine)
            mContactsController?.destroy()
            clear()
            mContactsController = SearchContactsController(mAdapter!!, InitParam(mSearchText, isTalkChoose, listType)).apply { loadData() }
            currentStage = STAGE.MAIN
        }

        /**
         * Leaves a group while keeping multi-select: the group rows go, the search line is
         * re-inserted at header position 2 and loading restarts with select set.
         */
        fun groupToCreateTalk() {
            removeHeader(mGroupHeaderLine)
            removeHeader(mGroupOperationsLine)
            addHeader(mSearchLine, 2)
            mContactsController?.destroy()
            clear()
            val p = InitParam(mSearchText, isTalkChoose, listType)
            p.select = true
            mContactsController = SearchContactsController(mAdapter!!, p).apply { loadData() }
            currentStage = STAGE.CREATE_TALK
        }

        override fun onItemRemove() {}
    }

    companion object {
        private const val FRAGMENT_TAG = "list"
        /**
         * Upper bound on selected names, enforced by single taps, "add all" and names passed in
         * through arguments.
         */
        const val MAX_TALK_MEMBERS_CNT = 50
        /**
         * Opens the fragment in list type 2 with the given names preselected and multiselect as
         * the select flag. It replaces the container's content under FRAGMENT_TAG and adds it to
         * the back stack. The selector is set on the instance directly rather than through the
         * arguments bundle.
         */
        fun start(manager: FragmentManager, id: Int, receivers: ArrayList<String>, multiselect: Boolean = false, selector: OnContactSelected): NewMessageFragment {
            val mailListFragment = NewMessageFragment()
            val bundle = Bundle()
            bundle.putInt("list_type", 2)
            bundle.putBoolean("select", multiselect)
            bundle.putStringArrayList("names", receivers)
            mailListFragment.arguments = bundle
            mailListFragment.onContactSelected = selector
            manager
                .beginTransaction()
                .replace(id, mailListFragment, FRAGMENT_TAG)
                .addToBackStack(null)
                .commit()
            return mailListFragment
        }
    }
}
