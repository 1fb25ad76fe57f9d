/*
 * Shows and edits a group talk's settings: its title and avatar (only for the talk's creator), the
 * attachment count, the notification switch, the member list, and the clear, leave, archive and
 * leave-and-delete actions. The talk's ContactModel and TalkInfoModel arrive as the "contact" and
 * "info" arguments, which setupAndShow fills after fetching the info. onCreateView builds the
 * views and keeps them in fields, updateView redraws them from a refreshed infoModel, and
 * onDestroyView drops them. A new avatar picked through the Uploader comes back through
 * fileUpload, onActivityResult or onUploaded, and each of these ends in editAvatar. Member views
 * report changes through the StateListener callbacks, and server callbacks switch to the UI thread
 * with SpacesApp.runUI before they touch any view.
 */
package com.mt.app.spaces.activities.mail_dialog.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.TalkControlActivity
import com.mt.app.spaces.activities.TalkMembersActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.contacts.fragments.NewMessageFragment
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.Uploader
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.controllers.ContactsController
import com.mt.app.spaces.controllers.MessagesController
import com.mt.app.spaces.controllers.TalkMembersController
import com.mt.app.spaces.fragments.MailAttachesFragment
import com.mt.app.spaces.fragments.SpacFragment
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.TalkInfoModel
import com.mt.app.spaces.models.mail.TalkMemberModel
import com.mt.app.spaces.result_contracts.UploadFileResultContract
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.EditTextWithClearFocus
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.SwitchView
import com.mt.app.spaces.views.mail.TalkMemberView

class TalkControlFragment :
    SpacFragment(),
    AttachModel.UploadListener,
    TalkMemberView.StateListener {

    /**
     * Sends the uploaded file's outer id to talkAvatarEdit. The callback gets the new avatar URL,
     * and on the UI thread it shows the delete button again, stores the URL in infoModel.avatar
     * and loads it into avatarView. infoModel.avatar must not be null here, or the !! throws.
     */
    private fun editAvatar(avatarId: Int) {
        ContactsController.talkAvatarEdit(talkModel!!, avatarId) { avatarUrl ->
            SpacesApp.runUI {
                mDeleteAvatar?.visibility = View.VISIBLE
                infoModel!!.avatar!!.setURL(avatarUrl)
                SpacesApp.loadPictureInView(avatarUrl, avatarView)
            }
        }
    }

    /**
     * Registered as a field initializer, so the launcher exists before the fragment is created,
     * which the Activity Result API requires. The result's "code" extra is passed to
     * parseAttachment as the request code. Only the first attachment is used: a list like
     * [A(outerId = -1)] changes nothing. The finally block clears attachmentUri even when parsing
     * throws.
     */
    val fileUpload: ActivityResultLauncher<Intent> = registerForActivityResult(UploadFileResultContract()) { result ->
        try {
            result?.let {
                val attachments: List<AttachModel> =
                    uploader?.parseAttachment(result.getIntExtra("code", 0), result, this) ?: emptyList()
                if (attachments.isNotEmpty() && attachments[0].outerId != -1) {
                    editAvatar(attachments[0].outerId)
                }
            }
        } finally {
            uploader?.attachmentUri = null
        }
    }

    private var mUploader: Uploader? = null
    /**
     * Creates the Uploader on first access and passes this fragment as its listener, so upload
     * events come to onUploaded, onFailed and onProgress. The context is taken from the activity
     * attached at that first access.
     */
    private val uploader: Uploader?
        get() {
            if (mUploader == null) {
                mUploader = Uploader(SpacesApp.context(activity), this, 1)
            }
            return mUploader
        }

    /**
     * A finished upload takes the same route as a picker result and sets the new file as the talk
     * avatar.
     */
    override fun onUploaded(attachment: AttachModel) {
        editAvatar(attachment.outerId)
    }

    /**
     * The Uploader formats and shows the error against the current activity.
     */
    override fun onFailed(attachment: AttachModel?, e: Exception) {
        uploader?.alertError(activity, e)
    }

    /**
     * Upload progress is not shown on this screen.
     */
    override fun onProgress(attachment: AttachModel?, loaded: Int, total: Int) {}

    /**
     * The talk being managed, read from the "contact" argument. Most handlers force-unwrap it, so
     * the fragment must be created with arguments.
     */
    private var talkModel: ContactModel? = null

    /**
     * Server-side settings of the talk. onSwipeRefresh replaces it, and onCreateView and
     * updateView read it with !!.
     */
    var infoModel: TalkInfoModel? = null

    var avatarView: CorneredImageView? = null

    /**
     * Kept so that updateView and the add-member callback can put this button back at the top of
     * the member list after clearing it.
     */
    var mAddTalker: ButtonView? = null

    /**
     * The "all members" button at the end of the list. It is rebuilt on each redraw and is null
     * when allMembersText is empty.
     */
    var mAllMembers: ButtonView? = null

    var mMembersLayout: LinearLayout? = null

    private var mTitleEditView: EditTextWithClearFocus? = null

    private var mDeleteAvatar: ButtonView? = null

    private var mAttaches: ButtonView? = null

    private var mNotifySwitch: SwitchView? = null

    private var mScroller: ScrollView? = null

    private var mCreatorLayout: LinearLayout? = null

    private var mBottomLayout: LinearLayout? = null

    /**
     * Because retainInstance is set, the instance survives configuration changes, and its models
     * and uploader survive with it, while views are rebuilt through onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        val arguments = arguments
        // Without arguments both models stay null, and onCreateView would then fail on
        // infoModel!!.
        if (arguments != null) {
            talkModel = requireArguments().getParcelable("contact")
            infoModel = requireArguments().getParcelable("info")
        }
    }

    /**
     * Fetches the talk info again, stores it, redraws on the UI thread and then stops the refresh
     * spinner.
     */
    override fun onSwipeRefresh() {
        ContactsController.getTalkControl(talkModel!!) { model ->
            this@TalkControlFragment.infoModel = model
            SpacesApp.runUI {
                updateView()
            }
            mSwipeRefreshLayout.get()!!.setRefreshing(false)
        }
    }

    /**
     * Redraws from the current infoModel. Creators get their title and avatar refreshed and the
     * creator block shown; everyone else has it hidden. The delete-avatar button is only ever
     * hidden here; editAvatar is what shows it again.
     */
    private fun updateView() {
        if (infoModel!!.isCreator) {
            mTitleEditView?.setText(HtmlCompat.fromHtml(talkModel!!.getName()!!, HtmlCompat.FROM_HTML_MODE_LEGACY))
            if (infoModel!!.noAvatar()) {
                mDeleteAvatar?.visibility = View.GONE
            }
            if (infoModel!!.avatar != null) {
                avatarView?.setWidth(Toolkit.dp(infoModel!!.avatar!!.width))
                avatarView?.setHeight(Toolkit.dp(infoModel!!.avatar!!.height))
                SpacesApp.loadPictureInView(infoModel!!.avatar!!.URL!!, avatarView)
            }
            mCreatorLayout?.visibility = View.VISIBLE
        } else {
            mCreatorLayout?.visibility = View.GONE
        }
        mAttaches?.setCount(infoModel!!.attachesCnt)
        mNotifySwitch?.setState(infoModel!!.isNotify)
        // The member list is cleared and then rebuilt in this order: the add-member button, one
        // TalkMemberView per member, and finally the all-members button.
        mMembersLayout?.removeAllViews()
        mMembersLayout?.addView(mAddTalker)
        for (i in infoModel!!.members!!) {
            // Each member is linked to this talk's outer id before its view is built.
            i.contactId = talkModel!!.getOuterId()
            // display must return a TalkMemberView; any other view type makes this cast throw.
            val userView = i.display(requireContext()) as TalkMemberView
            userView.setStateListener(this)
            mMembersLayout?.addView(userView)
        }
        // A null or empty allMembersText means no button, and mAllMembers is set to null so it
        // does not point at a stale button.
        if (!TextUtils.isEmpty(infoModel!!.allMembersText)) {
            val allMembers = ButtonView(
                SpacesApp.context(activity),
                null,
                infoModel!!.allMembersText!!,
                true
            )
            allMembers.showArrow()
            allMembers.setTextColor(R.color.button_view)
            allMembers.setOnClickListener {
                if (activity != null) {
                    val intent = Intent(activity, TalkMembersActivity::class.java)
                    intent.putExtra("contact", talkModel)
                    // With CLEAR_TOP, if TalkMembersActivity is already in the task, the
                    // activities above it are closed instead of a second copy being stacked on
                    // top.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    requireActivity().startActivity(intent)
                }
            }
            mAllMembers = allMembers
            mMembersLayout?.addView(allMembers)
        } else {
            mAllMembers = null
        }
    }

    /**
     * Needs infoModel to be set already, which onCreate does from the arguments. Every view that
     * later code changes is kept in a field.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_talk_control, container, false)
        mScroller = rootView.findViewById(R.id.scroll)
        // Runs on every scroll change anywhere in the view tree, and passes the scroll view to
        // changePositionProcessing.
        rootView.viewTreeObserver.addOnScrollChangedListener {
            changePositionProcessing(mScroller)
        }
        mCreatorLayout = rootView.findViewById(R.id.creator_block)
        mBottomLayout = rootView.findViewById(R.id.bottom_block)
        // The title editor, avatar choice and avatar deletion are only wired up for the talk's
        // creator.
        if (infoModel!!.isCreator) {
            val titleEdit: EditTextWithClearFocus? = rootView.findViewById(R.id.title_edit)
            mTitleEditView = titleEdit
            if (titleEdit != null) {
                // The talk name may hold HTML, so it is decoded first; for example "A &amp; B"
                // shows as "A & B".
                titleEdit.setText(HtmlCompat.fromHtml(talkModel!!.getName()!!, HtmlCompat.FROM_HTML_MODE_LEGACY))
                titleEdit.imeOptions = EditorInfo.IME_ACTION_DONE
                // On success it only clears focus and hides the keyboard; talkModel's name is not
                // updated here.
                rootView.findViewById<ImageView>(R.id.edit_button).setOnClickListener {
                    if (titleEdit.text != null) {
                        ContactsController.talkNameEdit(talkModel!!, titleEdit.text.toString()) {
                            SpacesApp.runUI {
                                titleEdit.clearFocus()
                                Toolkit.hideKeyboard(titleEdit)
                            }
                        }
                    }
                }
            }
            val deleteAvatar: ButtonView = rootView.findViewById(R.id.delete_avatar)
            if (infoModel!!.noAvatar()) {
                deleteAvatar.visibility = View.GONE
            }
            deleteAvatar.setTextColor(R.color.red_to_black)
            // Gives the button a list-style background made from a border color and a white color.
            deleteAvatar.background = SpacDrawableUtils.getListBackground(
                R.color.btn_mail_links_border,
                R.color.colorWhite
            )
            deleteAvatar.setOnClickListener {
                // The server returns the default avatar URL. It is shown right away and the delete
                // button is hidden.
                ContactsController.talkAvatarDelete(talkModel!!) { defaultAvatarUrl ->
                    SpacesApp.runUI {
                        deleteAvatar.visibility = View.GONE
                        infoModel!!.avatar!!.setURL(defaultAvatarUrl)
                        SpacesApp.loadPictureInView(defaultAvatarUrl, avatarView)
                    }
                }
            }
            mDeleteAvatar = deleteAvatar

            val chooseAvatar: ButtonView = rootView.findViewById(R.id.choose_avatar)
            chooseAvatar.setTextColor(R.color.blue_to_blue)
            chooseAvatar.setOnClickListener {
                // The limit is 1 because every result path uses only the first attachment.
                // infoModel.rootDir is passed along with the picture menu item.
                if (uploader != null) {
                    uploader?.setLimit(1)
                    uploader?.onMenuItemClick(R.id.picture, infoModel!!.rootDir)
                }
            }

            // The avatar is sized in dp from the model's width and height. avatarView is only
            // assigned for creators.
            val talkAvatar: CorneredImageView = rootView.findViewById(R.id.talk_avatar)
            if (infoModel!!.avatar != null) {
                talkAvatar.setWidth(Toolkit.dp(infoModel!!.avatar!!.width))
                talkAvatar.setHeight(Toolkit.dp(infoModel!!.avatar!!.height))
                SpacesApp.loadPictureInView(infoModel!!.avatar!!.URL!!, talkAvatar)
            }
            avatarView = talkAvatar
        } else {
            // Non-creators never see the title or avatar controls.
            if (mCreatorLayout != null) {
                mCreatorLayout!!.visibility = View.GONE
            }
        }

        val attaches: ButtonView = rootView.findViewById(R.id.attaches)
        attaches.setCount(infoModel!!.attachesCnt)
        attaches.showArrow()
        attaches.setTextColor(R.color.action_bar)
        // Opens MailAttachesFragment inside WrapActivity. Its extra bundle carries a type, the
        // talk's outer id as contact_id, and the theme to use.
        attaches.setOnClickListener {
            if (activity != null) {
                val kopipeIntent = Intent(SpacesApp.getInstance(), WrapActivity::class.java)
                kopipeIntent.putExtra("fragment", MailAttachesFragment::class.java.name)
                val bundle = Bundle()
                bundle.putInt("type", 7)
                bundle.putInt("contact_id", talkModel!!.getOuterId())
                bundle.putInt("style", R.style.Theme_Spaces)
                kopipeIntent.putExtra("extra_bundle", bundle)
                requireActivity().startActivity(kopipeIntent)
            }
        }
        mAttaches = attaches

        val notifySwitch: SwitchView = rootView.findViewById(R.id.notify_switch)
        // This only ever turns the switch on; otherwise the SwitchView keeps its own starting
        // state.
        if (infoModel!!.isNotify) {
            notifySwitch.setState(true)
        }
        // Each toggle sends the talk id, infoModel and the new state to setTalkNotifications.
        notifySwitch.setSwitchListener {
            TalkMembersController.setTalkNotifications(
                talkModel!!.talkId,
                infoModel!!,
                it
            )
        }
        mNotifySwitch = notifySwitch

        val membersLayout: LinearLayout = rootView.findViewById(R.id.members)
        // The first fill appends members after whatever the members layout already holds;
        // updateView, by contrast, clears it first.
        for (i in infoModel!!.members!!) {
            i.contactId = talkModel!!.getOuterId()
            val userView = i.display(requireContext()) as TalkMemberView
            userView.setStateListener(this)
            membersLayout.addView(userView)
        }
        if (!TextUtils.isEmpty(infoModel!!.allMembersText)) {
            mAllMembers = ButtonView(
                SpacesApp.context(activity),
                null,
                infoModel!!.allMembersText!!,
                true
            )
            mAllMembers!!.showArrow()
            mAllMembers!!.setTextColor(R.color.button_view)
            // Reads activity into a local once, so the null check and startActivity both use the
            // same reference.
            mAllMembers!!.setOnClickListener {
                val activity = activity
                if (activity != null) {
                    val intent = Intent(activity, TalkMembersActivity::class.java)
                    intent.putExtra("contact", talkModel)
                    @Suppress("DEPRECATION")
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    activity.startActivity(intent)
                }
            }
            membersLayout.addView(mAllMembers)
        } else {
            mAllMembers = null
        }
        mMembersLayout = membersLayout

        val addTalker: ButtonView = rootView.findViewById(R.id.add_talker)
        addTalker.setTextColor(R.color.button_view)
        // Opens NewMessageFragment in talk-choosing mode in place of R.id.list, puts it on the
        // back stack, and turns off swipe refresh until the choice is finished.
        addTalker.setOnClickListener {
            val newMessageFragment = NewMessageFragment()
            val bundle = Bundle().apply {
                putBoolean("talk_choose", true)
            }
            newMessageFragment.arguments = bundle
            newMessageFragment.setOnContactSelected(object : NewMessageFragment.OnContactSelected {
                override fun onContactSelected(contact: ContactModel) {
                    // One "reCeivers" entry is put for each selected receiver, together with the
                    // talk's outer id.
                    if (contact.getReceivers()!!.isNotEmpty()) {
                        val params = ApiParams()
                        params.put("Contact", talkModel!!.getOuterId())
                        params.put("Info", 1)
                        for (i in contact.getReceivers()!!) {
                            params.put("reCeivers", i)
                        }
                        ApiQuery.post(ApiQuery.getAction("api/mail"), "addTalkMembers", params)
                            .onSuccess { _, response ->
                                val members = response.getJSONArray("members")
                                val models = ArrayList<TalkMemberModel>()
                                for (i in 0 until members.length()) {
                                    val memberJSON = members.getJSONObject(i)
                                    val member = TalkMemberModel()
                                    member.setAttributes(memberJSON)
                                    models.add(member)
                                }
                                infoModel!!.members = models
                                val allMembersText = response.getString("allMembersText")
                                if (!TextUtils.isEmpty(allMembersText)) {
                                    infoModel!!.allMembersText = allMembersText
                                }
                                // Redraws the member list the same way updateView does, then
                                // closes the chooser by popping the back stack and turns swipe
                                // refresh back on.
                                SpacesApp.runUI {
                                    mMembersLayout?.removeAllViews()
                                    mMembersLayout?.addView(mAddTalker)
                                    for (i in infoModel!!.members!!) {
                                        i.contactId = talkModel!!.getOuterId()
                                        // Uses the add button's context, because this callback may
                                        // run when the fragment has no context of its own.
                                        val userView = i.display(addTalker.context) as TalkMemberView
                                        userView.setStateListener(this@TalkControlFragment)
                                        mMembersLayout?.addView(userView)
                                    }
                                    if (!TextUtils.isEmpty(infoModel!!.allMembersText)) {
                                        mAllMembers = ButtonView(
                                            SpacesApp.context(
                                                activity
                                            ),
                                            null,
                                            infoModel!!.allMembersText!!,
                                            true
                                        )
                                        mAllMembers!!.showArrow()
                                        mAllMembers!!.setTextColor(R.color.button_view)
                                        mAllMembers!!.setOnClickListener {
                                            if (activity != null) {
                                                val intent =
                                                    Intent(
                                                        activity,
                                                        TalkMembersActivity::class.java
                                                    )
                                                intent.putExtra("contact", talkModel)
                                                @Suppress("DEPRECATION")
                                                intent.flags =
                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                requireActivity().startActivity(intent)
                                            }
                                        }
                                        mMembersLayout?.addView(mAllMembers)
                                    } else {
                                        mAllMembers = null
                                    }
                                    if (activity != null) {
                                        requireActivity().supportFragmentManager.popBackStack()
                                    }
                                    enableRefresher()
                                }

                                // Reloads the talk subtitle, which the toolbar then shows. When
                                // the host is not null it must be a TalkControlActivity, or this
                                // cast throws.
                                talkModel!!.loadSubtitle {
                                    SpacesApp.runUI {
                                        (activity as TalkControlActivity?)?.toolbarUpdater?.updateTalkSubtitle()
                                    }
                                }
                            }.execute()
                    } else {
                        // Choosing nobody just closes the chooser and turns refresh back on, with
                        // no server call.
                        if (activity != null) {
                            requireActivity().supportFragmentManager.popBackStack()
                        }
                        enableRefresher()
                    }
                }

                override fun onUserListChange(usernames: Set<String>) {}
            })
            if (activity != null) {
                // The chooser is tagged FRAGMENT_MEMBERS and is added to the back stack, so
                // popBackStack removes it again.
                requireActivity().supportFragmentManager.beginTransaction().replace(R.id.list, newMessageFragment, FRAGMENT_MEMBERS).addToBackStack(null).commit()
            }
            // Runs even when no activity is attached, so it is always paired with the
            // enableRefresher calls in the chooser callback.
            disableRefresher()
        }
        mAddTalker = addTalker

        val clearTalk: ButtonView = rootView.findViewById(R.id.clear_talk)
        clearTalk.setTextColor(R.color.button_view_gray)
        clearTalk.setOnClickListener {
            // Clears the talk's messages by its outer id and shows a toast on success.
            MessagesController.clearTalk(talkModel!!.getOuterId(), object : Command() {
                override fun execute() {
                    SpacesApp.getInstance().showToast(R.string.talk_cleared, Toast.LENGTH_SHORT)
                }
            })
        }

        val leaveTalk: ButtonView = rootView.findViewById(R.id.leave_talk)
        leaveTalk.setTextColor(R.color.button_view_gray)
        // Asks for confirmation first. Here leaveTalk is passed false, while leave-and-delete
        // passes true. When it finishes, a TalkControlActivity host goes back.
        leaveTalk.setOnClickListenerWithChoice(SpacesApp.s(R.string.leave_talk_sure), {
            ContactsController.leaveTalk(
                talkModel!!,
                false,
                object : Command() {
                    override fun execute() {
                        (activity as? TalkControlActivity)?.backAction()
                    }
                }
            )
        })

        val toArchive: ButtonView = rootView.findViewById(R.id.to_archive)
        val fromArchive: ButtonView = rootView.findViewById(R.id.from_archive)
        // List 3 is the archive, list 0 the main one
        if (talkModel!!.list == 3) {
            fromArchive.setTextColor(R.color.button_view_gray)
            fromArchive.setOnClickListener {
                ContactsController.onContactTypeChange(
                    talkModel,
                    0,
                    3,
                    true
                )
                // Only a TalkControlActivity host is replaced: ContactsActivity is opened with
                // CLEAR_TOP and the talk under "data", and this activity is finished.
                if (activity is TalkControlActivity) {
                    val intent = Intent(activity, ContactsActivity::class.java)
                    @Suppress("DEPRECATION")
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("data", talkModel)
                    startActivity(intent)
                    requireActivity().finish()
                }
            }
            fromArchive.visibility = View.VISIBLE
            toArchive.visibility = View.GONE
        } else {
            toArchive.setTextColor(R.color.button_view_gray)
            toArchive.setOnClickListener {
                ContactsController.onContactTypeChange(
                    talkModel,
                    3,
                    0,
                    true
                )
                if (activity is TalkControlActivity) {
                    val intent = Intent(activity, ContactsActivity::class.java)
                    @Suppress("DEPRECATION")
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("data", talkModel)
                    startActivity(intent)
                    requireActivity().finish()
                }
            }
            fromArchive.visibility = View.GONE
            toArchive.visibility = View.VISIBLE
        }

        rootView.findViewById<ButtonView>(R.id.leave_and_delete).also {
            it.setTextColor(R.color.red_to_black)
            // After confirmation, leaves the talk with the true flag, sets RESULT_DELETE on the
            // host and finishes it. The second lambda scrolls down to the bottom edge of the
            // bottom block, or to 0 when that block is gone.
            it.setOnClickListenerWithChoice(SpacesApp.s(R.string.leave_talk_and_delete_sure), {
                ContactsController.leaveTalk(
                    talkModel!!,
                    true,
                    object : Command() {
                        override fun execute() {
                            if (activity != null) {
                                requireActivity().setResult(RESULT_DELETE)
                                requireActivity().finish()
                            }
                        }
                    }
                )
            }, {
                SpacesApp.runUI {
                    mScroller?.scrollTo(0, mBottomLayout?.bottom ?: 0)
                }
            })
        }

        return rootView
    }

    /**
     * Older result path that mirrors fileUpload. Only RESULT_OK is parsed, and requestCode serves
     * as the upload code. attachmentUri is always cleared afterward.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                val attachments: List<AttachModel> =
                    uploader?.parseAttachment(requestCode, data, this) ?: emptyList()
                if (attachments.isNotEmpty() && attachments[0].outerId != -1) {
                    editAvatar(attachments[0].outerId)
                }
            }
        } finally {
            uploader?.attachmentUri = null
        }
    }

    /**
     * Forwards to the Uploader only if it already exists; it does not create one just for this.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        mUploader?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The retained fragment outlives its views. Nulling these fields stops it holding the old view
     * tree, and the ?. calls elsewhere do nothing until onCreateView assigns the fields again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mScroller = null
        mCreatorLayout = null
        mBottomLayout = null
        mTitleEditView = null
        mDeleteAvatar = null
        avatarView = null
        mAttaches = null
        mNotifySwitch = null
        mAddTalker = null
        mMembersLayout = null
        mAllMembers = null
    }

    /**
     * Makes visible every child whose model id matches the member, which reverses onMemberDelete.
     * The loop does not stop at the first match.
     */
    override fun onMemberAdd(model: TalkMemberModel) {
        for (i in 0 until (mMembersLayout?.childCount ?: 0)) {
            val view: View? = mMembersLayout?.getChildAt(i)
            if (view is TalkMemberView && view.getCurrentModelId() == model.getOuterId()) {
                SpacesApp.runUI {
                    view.visibility = View.VISIBLE
                }
            }
        }
    }


    /**
     * Reloads the subtitle, because the member count changed, and removes the matching views from
     * their parent instead of hiding them.
     */
    override fun onMemberFullDelete(model: TalkMemberModel) {
        talkModel!!.loadSubtitle {
            SpacesApp.runUI {
                (activity as TalkControlActivity?)?.toolbarUpdater?.updateTalkSubtitle()
            }
        }
        for (i in 0 until (mMembersLayout?.childCount ?: 0)) {
            val view: View? = mMembersLayout?.getChildAt(i)
            if (view is TalkMemberView && view.getCurrentModelId() == model.getOuterId()) {
                SpacesApp.runUI {
                    Toolkit.deleteViewFromParent(view)
                }
            }
        }
    }

    /**
     * Hides the matching member views rather than removing them, so that onMemberAdd can show them
     * again.
     */
    override fun onMemberDelete(model: TalkMemberModel) {
        for (i in 0 until (mMembersLayout?.childCount ?: 0)) {
            val view: View? = mMembersLayout?.getChildAt(i)
            if (view is TalkMemberView && view.getCurrentModelId() == model.getOuterId()) {
                SpacesApp.runUI {
                    view.visibility = View.GONE
                }
            }
        }
    }

    companion object {
        /**
         * Back-stack tag for the contact chooser opened by the add-member button.
         */
        private const val FRAGMENT_MEMBERS = "members"

        /**
         * Result code set on the host after leave-and-delete. It differs from RESULT_OK (-1) and
         * RESULT_CANCELED (0).
         */
        const val RESULT_DELETE = 10

        /**
         * Fetches the talk info and then launches the talk-control contract with "contact", "info"
         * and "add_talker". This only happens when the current activity is a MailDialogActivity
         * whose contract is set; in any other case nothing opens.
         */
        @JvmStatic
        fun setupAndShow(contact: ContactModel, addTalker: Boolean) {
            ContactsController.getTalkControl(contact) { model ->
                val activity = SpacesApp.getInstance().currentActivity
                val mailDialogActivity = if (activity is MailDialogActivity) activity else null
                mailDialogActivity?.talkControlContract?.let { talkControlContract ->
                    talkControlContract.launch(Bundle().apply {
                        putParcelable("contact", contact)
                        putParcelable("info", model)
                        putBoolean("add_talker", addTalker)
                    })
                }
            }
        }
    }
}
