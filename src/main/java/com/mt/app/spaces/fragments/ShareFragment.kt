/*
 * Shows a dialog for sharing one object, given by a numeric type, a numeric id and a parcelable
 * preview model, either as a new blog record or as a mail message to one chosen contact. The
 * companion's setupAndShow fetches the preview widget from the API and builds a model from the
 * object type. It then shows the fragment with those values as arguments, and onCreateDialog reads
 * them back before calling createView. The tab listener keeps mCurrentTab current; that field
 * decides which container is visible, how the send button looks, and which controller the send
 * click calls. The companion also builds system share chooser intents, adding a copy-link target
 * and, for logged-in users, an entry that reopens the calling activity.
 */
package com.mt.app.spaces.fragments

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.os.Bundle
import android.service.chooser.ChooserTarget
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.CopyLinkActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.contacts.fragments.NewMessageFragment
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.CommonController
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.controllers.MessagesController
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.diary.DiaryShareModel
import com.mt.app.spaces.models.files.FileInlineModel
import com.mt.app.spaces.models.forum.ForumShareModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.views.AccessView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.contacts.SelectedContactView
import com.mt.app.spaces.views.containers.SpacTabLayout
import kotlin.jvm.JvmStatic
import java.lang.ref.WeakReference
import java.util.ArrayList

class ShareFragment : DialogFragment(){
    /**
     * These constants are also the tab identifiers: they are stored in mCurrentTab and in the
     * "tab_id" argument, so the default tabId of 1 in setupAndShow opens the blog tab.
     */
    object TYPE {
        const val BLOG = 1
        const val MAIL = 2
    }
    private var mBlogContainer: LinearLayout? = null
    /**
     * Name of the single mail recipient, with an empty string meaning none is chosen; the contact
     * picker callbacks set and clear it, and the send click passes it unchanged to
     * MessagesController.shareMessage.
     */
    internal var receiver: String = ""
    private var mMailContainer: LinearLayout? = null
    private var mTabs: SpacTabLayout? = null
    private var mSendButton: ButtonView? = null
    private var mBlogMessageView: EditText? = null
    private var mAccessView: AccessView? = null
    private var mCommentAccessView: AccessView? = null
    private var mAdultOnlyView: AppCompatCheckBox? = null
    private var mMailMessageView: EditText? = null
    internal var mSelectUsersContainer: LinearLayout? = null
    internal var mSelectUsersButton: ButtonView? = null
    private var mUsersListContainer: FrameLayout? = null
    private var mObjectContainer: LinearLayout? = null
    /**
     * mObjectId and mObjectType are read from the arguments in onCreateDialog and stay -1 when
     * those keys are absent.
     */
    private var mObjectId = 0
    private var mObjectType = 0
    private var mShareModel: BaseModel? = null

    /**
     * Non-null only while the contact picker sits on the child back stack; the select-users button
     * uses it as its open/closed toggle state.
     */
    internal var mailSelectorFragment: NewMessageFragment? = null
    private var mCurrentTab = TYPE.BLOG

    /**
     * Built once in onCreateDialog and handed to both the AlertDialog and onCreateView.
     */
    private var customView: View? = null

    /**
     * Restyles the one shared send button for the given tab: the blog style gets an 8dp top margin
     * and the mail style gets none. Any other type value leaves the button as it is.
     */
    private fun sendButtonAppearance(type: Int) {
        when (type) {
            TYPE.BLOG -> {
                mSendButton?.run {
                    setText(SpacesApp.s(R.string.create_record))
                    setIcon(R.drawable.ic_plus)
                    background = SpacesApp.d(R.drawable.button_view_state_white)
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        setMargins(0, Toolkit.dpToPx(8), 0, 0)
                    }
                }
            }
            TYPE.MAIL -> {
                mSendButton?.run {
                    setText(SpacesApp.s(R.string.send))
                    setIcon(R.drawable.ic_mail_menu)
                    background = SpacesApp.d(R.drawable.button_view_state_up)
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        setMargins(0, 0, 0, 0)
                    }
                }
            }
        }
    }

    /**
     * Needs mShareModel and mCurrentTab set first, so onCreateDialog must read the arguments
     * before calling this. Every view field used later by the click handlers is assigned here.
     */
    fun createView(inflater: LayoutInflater):View {
        val root = inflater.inflate(R.layout.share_fragment, null, false)

        mObjectContainer = root.findViewById(R.id.object_container)
        mObjectContainer!!.addView(mShareModel!!.display(root.context))
        mTabs = root.findViewById(R.id.tabs)
        // Tabs are added in TAB_TYPES order, so the listener below can map a tab's position
        // straight back to its type.
        for (type in TAB_TYPES) {
            val tab = mTabs!!.tabs.newTab()
            tab.setText(SpacesApp.s(TYPE_TO_NAME[type]!!))
            mTabs!!.tabs.addTab(tab)
            // This selection happens before the listener is attached, so it fires no callback;
            // that is why container visibility is set by hand just below.
            if (mCurrentTab == type) {
                tab.select()
            }
        }

        mBlogContainer = root.findViewById(R.id.blog_container)
        mBlogContainer!!.visibility = if (mCurrentTab == TYPE.BLOG) View.VISIBLE else View.GONE

        mMailContainer = root.findViewById(R.id.mail_container)
        mMailContainer!!.visibility = if (mCurrentTab == TYPE.MAIL) View.VISIBLE else View.GONE
        mTabs!!.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // For example, position 1 gives TAB_TYPES[1], which is TYPE.MAIL, and that shows
                // only the mail container.
                mCurrentTab = TAB_TYPES[tab.position]

                mBlogContainer!!.visibility = if (mCurrentTab == TYPE.BLOG) View.VISIBLE else View.GONE
                mMailContainer!!.visibility = if (mCurrentTab == TYPE.MAIL) View.VISIBLE else View.GONE

                sendButtonAppearance(mCurrentTab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        mBlogMessageView = mBlogContainer!!.findViewById(R.id.blog_message)

        mAccessView = mBlogContainer!!.findViewById(R.id.access)!!
        // The two access views get different postfixes and access-type lists, but both later write
        // into the same params map on send.
        mAccessView!!.postfix = "_0_9"
        // Held through a WeakReference, so the access view does not keep the child fragment
        // manager reachable on its own.
        mAccessView!!.fragmentManager = WeakReference(childFragmentManager)
        mAccessView!!.fill(accessTypes = listOf(0, 1, 2, 3, 4, 5))

        mCommentAccessView = mBlogContainer!!.findViewById(R.id.comment_access)!!
        mCommentAccessView!!.postfix = "_0_12"
        mCommentAccessView!!.fragmentManager = WeakReference(childFragmentManager)
        mCommentAccessView!!.fill(SpacesApp.s(R.string.who_can_comment), listOf(0, 1, 2, 3))

        mAdultOnlyView = mBlogContainer!!.findViewById(R.id.adult_only)!!
        mAdultOnlyView?.run {
            val first = SpacesApp.s(R.string.adult_only)
            val second = SpacesApp.s(R.string.adult_only_number)
            val string = SpannableString("$first $second")
            // The color span covers only the second string, starting after the joining space. For
            // example, a first string of length 5 and a second of length 3 give the span 6 to 9.
            string.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.red_delete)), first.length + 1, first.length + second.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text = string

            setPadding(Toolkit.dpToPx(6), Toolkit.dpToPx(8), 0, Toolkit.dpToPx(8))
            gravity = Gravity.CENTER_VERTICAL
            setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
            setTextColor(ContextCompat.getColorStateList(SpacesApp.getInstance(), R.color.reason_radio))
            setButtonDrawable(R.drawable.checkbox_standard)
        }

        mSelectUsersContainer = mMailContainer!!.findViewById(R.id.select_users_container)
        mSelectUsersButton = mMailContainer!!.findViewById<ButtonView>(R.id.select_users).apply {

            setTextColor(R.color.button_view_gray)
            setRightIcon(R.drawable.ic_arrow_down)

            // Works as a toggle. If the picker is open, it is popped and the arrow turns back
            // down. Otherwise the picker opens in mail_user_list_container, preselecting the
            // current receiver when there is one.
            setOnClickListener {
                if (mailSelectorFragment != null) {
                    mSelectUsersButton!!.setRightIcon(R.drawable.ic_arrow_down)

                    childFragmentManager.popBackStack()

                    mailSelectorFragment = null
                } else {
                    mSelectUsersButton!!.setRightIcon(R.drawable.ic_arrow_up)

                    mailSelectorFragment = NewMessageFragment.start(childFragmentManager, R.id.mail_user_list_container,
                        if (TextUtils.isEmpty(receiver)) ArrayList() else arrayListOf(receiver), false,
                        object : NewMessageFragment.OnContactSelected {
                            override fun onContactSelected(contact: ContactModel) {
                                // The old recipient is removed before the new one is added, so at
                                // most one SelectedContactView follows the container's fixed first
                                // child.
                                removeCurrentUser()
                                addUser(contact.name!!)

                                mSelectUsersButton!!.setRightIcon(R.drawable.ic_arrow_down)

                                childFragmentManager.popBackStack()

                                mailSelectorFragment = null
                            }

                            override fun onUserListChange(usernames: Set<String>) {}

                            private fun addUser(user: String) {
                                receiver = user

                                // The new contact view's cancel button calls removeCurrentUser,
                                // which removes the last child; that is this same view, since only
                                // one is ever added.
                                val userView = SelectedContactView(SpacesApp.context(context), receiver)
                                userView.setButtonPadding(Toolkit.dpToPx(10))
                                userView.cancelButton.setOnClickListener { removeCurrentUser() }

                                mSelectUsersContainer!!.addView(userView)
                            }

                            // Removes only the last child, and only when there is more than the
                            // first one. The receiver is cleared in every case.
                            private fun removeCurrentUser() {
                                if (mSelectUsersContainer!!.childCount > 1) {
                                    //1й добавляется всегда. Его удалять не надо
                                    mSelectUsersContainer!!.removeView(mSelectUsersContainer!!.getChildAt(mSelectUsersContainer!!.childCount - 1))
                                }

                                receiver = ""
                            }
                        })
                }

            }
        }

        mUsersListContainer = mMailContainer!!.findViewById(R.id.user_list_container)
        mMailMessageView = mMailContainer!!.findViewById(R.id.mail_message)
        mSendButton = root.findViewById(R.id.send)
        mSendButton!!.run {
            setTextColor(R.color.button_view)
            // The click reads mCurrentTab at the moment of the click, so the tab shown at that
            // moment decides whether a blog record or a mail message is sent.
            setOnClickListener { when (mCurrentTab) {
                TYPE.BLOG ->{
                    // The params start from the message text, the object type and id, and the
                    // adult flag; both access views then add their selections to the same params
                    // before the request.
                    val params = DiaryController.shareParams(mBlogMessageView!!.text.toString(), mObjectType, mObjectId, mAdultOnlyView!!.isChecked)
                    mAccessView!!.fillParams(params)
                    mCommentAccessView!!.fillParams(params)

                    // On a null link the dialog is just dismissed; otherwise MainActivity first
                    // navigates to the link and the dialog is dismissed afterwards.
                    DiaryController.share(params) { link ->
                        if (link != null) {
                            MainActivity.redirectOnClick(null, link)
                        }
                        dismiss()
                    }
                }
                TYPE.MAIL ->{
                    // Sends whatever receiver holds, including an empty string. On success it
                    // opens MailDialogActivity for the returned message's contact and closes the
                    // dialog.
                    MessagesController.shareMessage(receiver, mMailMessageView!!.text.toString(), null, mObjectType, mObjectId) { message ->
                        val intent = Intent(context, MailDialogActivity::class.java)
                        intent.putExtra("data", message.contact)
                        intent.putExtra("standard_back", true)
                        context.startActivity(intent)
                        dismiss()
                    }
                }
            } }
        }

        // Applies the initial button style, because the tab listener only runs on later tab
        // changes.
        sendButtonAppearance(mCurrentTab)
        return root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        if(arguments == null) dismiss()

        // The keys match the bundle built in setupAndShow. Type and id default to -1, and a
        // missing tab_id falls back to the blog tab.
        mObjectType = requireArguments().getInt("type", -1)
        mObjectId = requireArguments().getInt("id", -1)
        mShareModel = requireArguments().getParcelable("model")
        mCurrentTab = requireArguments().getInt("tab_id", TYPE.BLOG)

        // dismiss() is called when type or id is -1, when no model was passed, or when tab_id is
        // neither BLOG nor MAIL.
        if(mObjectType == -1 || mObjectId == -1 || mShareModel == null || !listOf(TYPE.BLOG, TYPE.MAIL).contains(mCurrentTab)) dismiss()

        val inflater = LayoutInflater.from(activity)

        customView = createView(inflater)

        // The dialog uses customView, the same view onCreateView returns, so the content is built
        // once.
        return AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
            .setView(customView)
            .create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return customView
    }

    companion object{
        /**
         * Tab label resources. createView dereferences each lookup with !!, so every entry in
         * TAB_TYPES needs a key here.
         */
        val TYPE_TO_NAME: Map<Int, Int> = hashMapOf(
            TYPE.BLOG to R.string.blog,
            TYPE.MAIL to R.string.mail
        )
        val TAB_TYPES = listOf(
            TYPE.BLOG,
            TYPE.MAIL
        )

        /**
         * Builds an intent that relaunches the caller's own activity class, reordered to the
         * front, carrying the share flag and the object's id and type; startSystemShare puts it
         * first in the chooser.
         */
        private fun spacShareIntent(context: Context, type: Int, id: Int)= Intent(context, context.javaClass).run {
            putExtra("is_share_intent", true)
            putExtra("object_id", id)
            putExtra("object_type", type)

            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            this
        }

        /**
         * Builds a direct chooser target aimed at CopyLinkActivity, with the text and the copy
         * flag in its extras. The icon is decoded from the link_copy.png asset on every call, and
         * the target's score is 1f.
         */
        fun copyShareIntent(context: Context, text: String?): ChooserTarget {
            val extras = Bundle()
            extras.putString(Intent.EXTRA_TEXT, text)
            extras.putBoolean("is_share_intent", true)
            extras.putBoolean("copy_to_clipboard", true)

            val componentName = ComponentName(context, CopyLinkActivity::class.java)

            return ChooserTarget(SpacesApp.s(R.string.cop_link), Icon.createWithBitmap(SpacesApp.getInstance().assets.open("link_copy.png").use { BitmapFactory.decodeStream(it) }), 1f, componentName, extras)
        }

        /**
         * Builds a labeled intent to the caller's own activity class carrying the text and the
         * copy flag, using the copy label and icon resources.
         */
        fun oldCopyShareIntent(context: Context, text: String?): Intent {
            val clipboard = Intent(context, context.javaClass)
            clipboard.putExtra(Intent.EXTRA_TEXT, text)
            clipboard.putExtra("is_share_intent", true)
            clipboard.putExtra("copy_to_clipboard", true)
            clipboard.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

            return LabeledIntent(clipboard, SpacesApp.getInstance().packageName, R.string.cop_link, R.drawable.ic_content_copy)
        }

        /**
         * Shows a progress dialog on the last activity and posts getObjectShare with Oid and Ot.
         * Both the success and failure paths hide the progress dialog again.
         */
        @JvmStatic
        fun setupAndShow(type: Int, id: Int, tabId: Int = 1){
            val params = ApiParams()
            params.put("Oid", id)
            params.put("Ot", type)

            SpacesApp.getInstance().lastActivity?.showProgressDialog()
            ApiQuery.post(ApiQuery.getAction("api/diary"), "getObjectShare", params)
                .onSuccess{ _, response ->
                    SpacesApp.getInstance().lastActivity?.hideProgressDialog()

                    // The object type decides the model class. For example, 8 gives
                    // ForumShareModel and 9 or 49 give DiaryShareModel, each filled from the
                    // "widget" object. Any unlisted type gives null, so no dialog is shown.
                    val model :BaseModel? = when(type){
                        5, 6, 7, 25 -> FileInlineModel().setAttributes(response.getJSONObject("widget"))
                        9, 49 -> DiaryShareModel().setAttributes(response.getJSONObject("widget"))
                        8 -> ForumShareModel().setAttributes(response.getJSONObject("widget"))
                        else -> null
                    }

                    // A current activity is needed to host the dialog. The bundle keys written
                    // here are exactly the ones onCreateDialog reads, and the class name is used
                    // as the fragment tag.
                    if(model != null && SpacesApp.getInstance().currentActivity != null){
                        ShareFragment().apply {
                            arguments = Bundle().apply {
                                putInt("id", id)
                                putInt("type", type)
                                putInt("tab_id", tabId)
                                putParcelable("model", model)
                            }
                        }.show(SpacesApp.getInstance().currentActivity!!.supportFragmentManager, ShareFragment::class.java.name)
                    }
                }
                .onFailure { _, json ->
                    SpacesApp.getInstance().lastActivity?.hideProgressDialog()
                    // A toast is shown only when the failure carries a JSON body; otherwise the
                    // progress dialog is just hidden.
                    if(json != null) SpacesApp.getInstance().showToast(ApiQuery.getCodeString(json), Toast.LENGTH_SHORT)
                }
                .execute()
        }

        /**
         * Does nothing when there is no current activity. Otherwise it opens an untitled chooser
         * for a text/html ACTION_SEND.
         */
        @JvmStatic
        fun startSystemShare(type:Int, id:Int, text:String?){
            SpacesApp.getInstance().currentActivity?.let {activity ->
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, text)
                    setType("text/html")
                }

                val shareIntent = Intent.createChooser(sendIntent, null)

                // The in-app share entry is added only for logged-in users, while the copy-link
                // target is added every time.
                if (AppAccountManager.getInstance().isAuth) shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(spacShareIntent(activity, type, id)))
                shareIntent.putExtra(Intent.EXTRA_CHOOSER_TARGETS, arrayOf(copyShareIntent(activity, text)))

                CommonController.onAction(431)
                activity.startActivity(shareIntent)
            }
        }
    }
}
