/*
 * Shows one mail conversation with a single contact and lets the user send messages, manage the
 * contact and download attachments. onCreate reads the contact and list number from the intent,
 * builds the toolbar and adds a MailDialogFragment for the messages and, for most contacts, a
 * _TextareaFragment for input. Text typed in the textarea comes back through sendMessage, which
 * builds a MessageModel and hands it to the dialog fragment. The contact and list fields are
 * shared by nearly every method, and most of them dereference contact with !!, so they rely on
 * onCreate having returned with a contact set. Observation events registered in onCreate are
 * removed in onDestroy.
 */
package com.mt.app.spaces.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.mail_dialog.fragments.MailDialogFragment
import com.mt.app.spaces.activities.mail_dialog.utils.DialogToolbarUpdater
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.activities.main.commands.DownloadCommand
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.PermissionUtils
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.fragments.TextareaFragment
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.result_contracts.TalkControlResultContract
import com.mt.app.spaces.views.AvatarView
import com.mt.app.spaces.views.PopupMenu
import com.mt.app.spaces.views.mail.MessageView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class MailDialogActivity: ChatActivity(), Observation.OnActionListener,
    PopupMenu.OnMenuItemClickListener {
    /**
     * getType reads the mail_talk argument before the constructor flag, so a fragment re-created
     * through the generated no-argument constructor still reports 80 for talks, because onCreate
     * puts mail_talk into its arguments.
     */
    class _TextareaFragment @JvmOverloads constructor(talk: Boolean = false) : TextareaFragment(), MessageView.TalkerClickListener {
        override fun sendMessage(message: String, attachments: List<AttachModel>?, replyModel: BaseMessageModel?, msgId: Int) {
            (activity as? MailDialogActivity)?.sendMessage(message, attachments, replyModel as MessageModel?)
        }

        override fun getMax(): Int =
            10
        private val type: Int = if (talk) 80 else 19
        override fun getType() = if (arguments?.getBoolean("mail_talk", false) == true) 80 else type

        override fun isHideKeyboard(): Boolean =
            false

        override fun getMaxTextLength(): Int =
            MAX_MESSAGE_LENGTH

        override fun onTalkerClick(talker: String) {
            val edit = editText
            if (edit != null) {
                var ett: String = edit.getText().toString()
                if (!ett.contains("@$talker")) {
                    ett = "@$talker, $ett"
                }
                edit.setText(ett)
            }
        }

    }
    
    /**
     * Set only through setData, from the intent in onCreate or from updateContact.
     */
    var contact: ContactModel? = null
        private set
    /**
     * Comes from the intent's "list" extra and defaults to 0; list 1 hides the menu button and the
     * textarea, and list 4 hides the textarea.
     */
    var list = 0
        private set
    private var mActionBarMenuButton: ImageButton? = null
    private var mSubjectView: EditText? = null
    private var mTextarea: FrameLayout? = null
    private var mTitleView: TextView? = null
    private var mWarningText: TextView? = null
    var toolbarUpdater: DialogToolbarUpdater? = null
    /**
     * The JvmName keeps this Java-facing getter from clashing with the getter Kotlin generates for
     * toolbarUpdater.
     */
    @JvmName("obtainToolbarUpdater") fun getToolbarUpdater() = toolbarUpdater

    val dialog: MailDialogFragment?
        get() = supportFragmentManager.findFragmentByTag(FRAGMENT_DIALOG) as MailDialogFragment?

    internal fun backAction() {
        // With the standard_back extra the screen behaves like a normal back press. Otherwise it
        // reopens ContactsActivity with CLEAR_TOP, passing the same list so the contacts screen
        // opens on it, and then closes itself.
        if (intent.getBooleanExtra("standard_back", false)) {
            super.onBackPressed()
        } else {
            val backIntent = Intent(this@MailDialogActivity, ContactsActivity::class.java)
            backIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            backIntent.putExtra("list", list)
            startActivity(backIntent)
            finish()
        }
    }


    /**
     * This is registered as a property initializer so that registration happens before the
     * activity starts, which the Activity Result API requires. A true result closes this screen.
     */
    val talkControlContract: ActivityResultLauncher<Bundle> = registerForActivityResult(TalkControlResultContract()) { result: Boolean  ->
        if (result) {
            finish()
        }
    }

    /**
     * Returns null when there is no contact or the contact offers no actions, so the menu button
     * then does nothing. An action's run callback always fires first. A server request follows
     * only when the action has a get URL and its post data holds a "method" field.
     */
    private fun createDialog(): AppCompatDialog? {
        if (contact != null) {
            val context: Context = this@MailDialogActivity
            val actions: List<ItemAction> = contact!!.getItemActions(list, context)
            if (actions.isNotEmpty()) {
                val adapter = contact!!.getMenuAdapter(context, actions)
                val builder = AlertDialog.Builder(context, R.style.Theme_Spaces_Dialog)
                builder.setAdapter(adapter) { _, which: Int ->
                    if (contact != null && which >= 0 && which < actions.size) {
                        val action = actions[which]
                        action.run?.run()
                        val url = action.get
                        if (!url.isNullOrEmpty()) {
                            Toolkit.showProgressDialog(R.string.loading)
                            val post = action.getPost()
                            // Adds the contact's outer id under the key the contact names, so the
                            // server knows which contact the action applies to.
                            post.put(contact!!.getNameForMultiCheck(), contact!!.getOuterId())
                            val key = post.get("method")?.value
                            if (key != null) {
                                ApiQuery.post(url, key, post)
                                    .onSuccess { _, _ ->
                                        action.onSuccess()
                                        // Removing actions leave the conversation and then
                                        // broadcast REMOVE_CONTACT with the contact attached. Only
                                        // receivers holding the given permission get it.
                                        if (action.isRemove()) {
                                            backAction()
                                            val intent = Intent()
                                            intent.putExtra("contact", contact as Parcelable?)
                                            intent.setAction(SpacesApp.Companion.getInstance().getPackageName() + ".REMOVE_CONTACT")
                                            sendBroadcast(intent, "com.mt.spcs.permission.ACCESS_DATA")
                                        }
                                    }
                                    .onFailure { _, response ->
                                        if (response != null) {
                                            SpacesApp.Companion.getInstance().showToast(
                                                ApiQuery.getCodeString(response), Toast.LENGTH_SHORT
                                            )
                                        }
                                    }
                                    .execute()
                            }
                        }
                    }
                }
                val dialogTitle = contact?.getName()
                if (!TextUtils.isEmpty(dialogTitle)) {
                    // The name is rendered as HTML, so markup in it shows as formatting rather
                    // than as raw tags.
                    builder.setTitle(HtmlCompat.fromHtml(dialogTitle!!, HtmlCompat.FROM_HTML_MODE_LEGACY))
                }
                return builder.create()
            }
        }
        return null
    }

    private fun setData(data: ContactModel?) {
        contact = data
    }

    private fun updateCwe() {
        // Needs a non-null contact. System contacts and lists 1 and 4 get no input area, which
        // matches the cases where onCreate adds no textarea fragment.
        if (contact!!.isSystem || list == 4 || list == 1) {
            mTextarea?.visibility = View.GONE
        } else {
            mTextarea?.visibility = View.VISIBLE
            textarea?.setCwe(contact!!.getCweMessage())
        }
    }

    fun downloadFile(fileUri: Uri, name: String?) {
        // Request code 2 links this request to onRequestPermissionsResult, which runs the stored
        // DownloadCommand once the write permission is granted.
        PermissionUtils.doWithPermissionCheck(
            this,
            2,
            listOf("android.permission.WRITE_EXTERNAL_STORAGE"),
            DownloadCommand(this, fileUri, name)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the base activity sees the setting while it initialises.
        noExtendedPlayer(true)
        super.onCreate(savedInstanceState)
        if (!AppAccountManager.instance.isAuth) {
            val intent = Intent(this@MailDialogActivity, AuthenticatorActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
        mTextarea = findViewById(R.id.textarea)
        isTop = false
        setData(intent.getParcelableExtra("data"))
        list = intent.getIntExtra("list", 0)
        // Without a contact there is nothing to show, so the screen closes before any view setup
        // that uses contact!!.
        if (contact == null) {
            finish()
            return
        }
        if (contact!!.lastMessage != null) {
            // Links the last message back to its contact so code holding only the message can
            // reach the contact.
            contact!!.lastMessage!!.contact = contact
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.background = ColorDrawable(Color.parseColor(SpacesApp.Companion.getInstance().getTopPanelCounterModel().color))
        toolbar.setNavigationOnClickListener { v: View? ->
            backAction()
        }
        toolbar.navigationContentDescription = SpacesApp.s(R.string.back)
        val menuButton = toolbar.findViewById<ImageButton>(R.id.menu_button)
        // Hidden for list 1 and for talks not yet created; updateContact may make it visible again
        // later.
        if (list == 1 || contact!!.isUncreatedTalk()) {
            menuButton.visibility = View.GONE
        }
        menuButton.setOnClickListener { v: View? ->
            if (!contact!!.isNew()) {
                val dialog = createDialog()
                dialog?.show()
            }
        }
        mActionBarMenuButton = menuButton
        toolbarUpdater = DialogToolbarUpdater(toolbar, contact!!)
        mTitleView = toolbarUpdater!!.titleView
        if (!contact!!.isUncreatedTalk() && toolbarUpdater != null) {
            val avatarView: AvatarView? = toolbarUpdater!!.avatarView
            if (avatarView != null) {
                avatarView.contentDescription = contact!!.getName()
                avatarView.setOnClickListener { v ->
                    if (!contact!!.isTalk() && !contact!!.isExternal && !contact!!.isSystem) {
                        val linkBundle = Bundle()
                        linkBundle.putString("url", InfoModel.instance.getMySiteUrl(contact!!.getName()))
                        linkBundle.putInt("type", 2)
                        MainActivity.startMainActivity(this@MailDialogActivity, linkBundle)
                    }
                }
            }
        }
        // After a re-creation the FragmentManager restores both fragments itself, so adding them
        // again would create duplicates.
        if (savedInstanceState == null) {
            val args = Bundle()
            args.putInt("list", list)
            args.putInt("scp", intent.getIntExtra("scp", 0))
            args.putParcelable("data", contact)
            val refresher = findViewById<SwipyRefreshLayout>(R.id.messagesRefresh)
            val dialogFragment = MailDialogFragment()
            dialogFragment.arguments = args
            dialogFragment.setRefresher(refresher)
            supportFragmentManager.beginTransaction()
                .replace(R.id.list, dialogFragment, "dialog")
                .commit()
            if (!contact!!.isSystem && list != 4) {
                val textareaFragment: _TextareaFragment = _TextareaFragment(contact!!.isTalk())
                textareaFragment.setDontFocus(true)
                val textareaArgs = Bundle()
                textareaArgs.putString("key", mSendKey)
                textareaArgs.putBoolean("mail_talk", contact!!.isTalk())
                // The CWE code and message reach the textarea so it can start in the right state
                // before updateCwe runs.
                textareaArgs.putByte("cwe_code", contact!!.cweCode)
                textareaArgs.putCharSequence("cwe_mess", contact!!.getCweMessage())
                textareaFragment.arguments = textareaArgs
                // textareaArgs is the same Bundle already set as the arguments, so this late put
                // still reaches the fragment. The attach button is hidden for non-talk contacts
                // whose inCnt is zero.
                if (contact!!.inCnt == 0 && !contact!!.isTalk()) {
                    textareaArgs.putBoolean("attach_btn_hide", true)
                }
                supportFragmentManager.beginTransaction()
                    .replace(R.id.textarea, textareaFragment, FRAGMENT_TEXTAREA)
                    .commit()
            }
        }
        mSubjectView = findViewById(R.id.subject)
        mWarningText = findViewById(R.id.warning_text)
        // A talk not yet created shows a subject field and a warning. sendMessage hides both after
        // the first send.
        if (contact!!.isUncreatedTalk()) {
            mWarningText?.text = SpacesApp.s(R.string.talk_create_end)
            mWarningText?.visibility = View.VISIBLE
            mSubjectView?.visibility = View.VISIBLE
        }
        if (mTitleView != null) {
            mTitleView!!.text = HtmlCompat.fromHtml(contact!!.getName()!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
        // Only personal contacts show online status and last-seen time. For talks, onResume fills
        // the subtitle instead.
        if (!contact!!.isTalk()) {
            toolbarUpdater!!.updateSubtitle(
                contact!!.isOnline,
                contact!!.getLastTime(),
                contact!!.gender
            )
        }
        updateCwe()
        // These four events are handled in onAction, and removeListener in onDestroy drops all of
        // them.
        Observation.getInstance().addListener(this, Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE)
        Observation.getInstance().addListener(this, Observation.ACTION_MAIL_CONTACT_SWAP)
        Observation.getInstance().addListener(this, Observation.ACTION_TALK_LEAVE)
        Observation.getInstance().addListener(this, Observation.ACTION_REPLY)
    }

    override val textarea: _TextareaFragment?
        get() = supportFragmentManager.findFragmentByTag(FRAGMENT_TEXTAREA) as _TextareaFragment?

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering after super.onDestroy is what stops Observation from calling onAction on
        // this destroyed activity.
        Observation.getInstance().removeListener(this)
        if (toolbarUpdater != null) {
            toolbarUpdater!!.onDestroy()
        }
        mTextarea = null
        mTitleView = null
        mActionBarMenuButton = null
        mSubjectView = null
        mWarningText = null
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Popup menu choices are routed to the same handling as options menu items.
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 2) {
            // Only the first result is checked because downloadFile asks for a single permission.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val command = getCommandAfterGranted(2)
                command?.execute()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the subtitle on every resume. The callback is moved to the UI thread before
        // touching the toolbar.
        contact!!.loadSubtitle {
            SpacesApp.runUI { toolbarUpdater!!.updateTalkSubtitle() }
        }
    }

    override fun onBackPressed() {
        // The base class's back listener gets the first chance to consume the press; only when it
        // does not does the screen leave.
        if (!onBackListener()) {
            backAction()
        }
    }

    fun sendMessage(text: String, attachments: List<AttachModel>?, replyModel: MessageModel?) {
        var text = text
        // Text beyond MAX_MESSAGE_LENGTH is cut off and not rejected; a 20005-character text is
        // sent as its first 20000 characters.
        if (text.length > MAX_MESSAGE_LENGTH) {
            text = text.substring(0, MAX_MESSAGE_LENGTH)
        }
        val subject = mSubjectView!!.text.toString()
        if (!TextUtils.isEmpty(subject)) {
            // The limit applies to the HTML-encoded subject, so "a&b" counts as 7 characters
            // ("a&amp;b"). Too long a subject aborts the send with a toast and nothing is sent.
            if (TextUtils.htmlEncode(subject).length > 50) {
                SpacesApp.Companion.getInstance().showToast(R.string.talk_subject_max_length_error, Toast.LENGTH_SHORT)
                return
            }
            // A non-empty subject renames the contact locally and is cleared so it is not applied
            // again.
            contact!!.setName(subject)
            mSubjectView!!.setText("")
        }
        val model: MessageModel = MessageModel.newMessage(text, contact!!, replyModel)
        if (attachments != null && attachments.isNotEmpty()) {
            // Copied into a mutable list because the model holds a MutableList.
            model.attachments = attachments.toMutableList()
        }
        // The dialog fragment receives the new model first, and then the textarea resets itself.
        dialog!!.onSentMessage(model)
        
        textarea!!.onSentMessage()
        // The warning is visible only for a talk not yet created, so the first send also hides the
        // subject field.
        if (mWarningText!!.visibility == View.VISIBLE) {
            mWarningText!!.visibility = View.GONE
            mSubjectView!!.visibility = View.GONE
        }
    }

    fun updateContact(contact: ContactModel?) {
        // A null contact is ignored so the current one stays in place.
        if (contact == null) {
            return
        }
        setData(contact)
        SpacesApp.runUI {
            if (mTitleView != null) {
                mTitleView!!.text = HtmlCompat.fromHtml(if (contact.getName() != null) contact.getName()!! else "", HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            invalidateOptionsMenu()
            updateCwe()
            // This only ever shows the menu button; it never hides it again.
            if (list != 1 && !contact.isUncreatedTalk() && mActionBarMenuButton != null) {
                mActionBarMenuButton!!.visibility = View.VISIBLE
            }
        }
    }

    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE, Observation.ACTION_MAIL_CONTACT_SWAP -> {
                // Each event carries its data by position: args[0] is always a contact or talk
                // outer id, and events for other conversations are ignored.
                val outerId = args[0] as Int
                if (outerId == contact!!.getOuterId()) {
                    // A type change or swap of this contact closes the conversation.
                    SpacesApp.runUI { backAction() }
                }
            }

            Observation.ACTION_TALK_LEAVE -> {
                val tId = args[0] as Int
                val cweMess = args[1] as String
                if (tId == contact!!.getOuterId()) {
                    SpacesApp.runUI {
                        // The contact model and the textarea both get the new message, with code
                        // 6, so they stay in step.
                        contact!!.setCweMessage(cweMess)
                        contact!!.cweCode = 6.toByte()
                        textarea?.setCwe(cweMess)
                    }
                }
            }

            Observation.ACTION_REPLY -> {
                val replyId = args[0] as Int
                if (replyId == contact!!.getOuterId()) {
                    // args[1] is the message being replied to; it is shown in the textarea as the
                    // reply target.
                    val replyData = args[1] as MessageModel
                    SpacesApp.runUI { textarea?.setReply(replyData) }
                }
            }
        }
    }

    companion object {
        /**
         * Used both as the textarea's input limit and as the truncation length in sendMessage.
         */
        const val MAX_MESSAGE_LENGTH: Int = 20000
        const val FRAGMENT_TEXTAREA: String = "textarea"
        /**
         * Must match the literal "dialog" tag that onCreate uses when adding the fragment, or
         * dialog would always return null.
         */
        private const val FRAGMENT_DIALOG = "dialog"
    }
}
