/*
 * Provides a message input form that subclasses complete by supplying the send action, limits and
 * type. Text typed in the field feeds a throttled typing notice and a pasted-link check. The link
 * check can turn an outside URL into an attachment placeholder, which is filled when an
 * Observation answer arrives. Attachments from the attach menu, activity results, share intents or
 * an edited message collect in an AttachmentsContainer, which the send handler checks before
 * calling sendMessage. An emoji PopupWindow takes the soft keyboard's place; a global layout
 * listener infers keyboard visibility and height and, with the needShowPopup,
 * needKeyboardAfterPopup and betweenPopupAndKeyboard flags, swaps between the two.
 */
package com.mt.app.spaces.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.adapters.EmojiPagerAdapter
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.Uploader
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.interfaces.OnBackListener
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.author.AuthorModel
import com.mt.app.spaces.models.comments.CommentModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.pick.FilePickModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.result_contracts.UploadFileResultContract
import com.mt.app.spaces.views.EditTextWithClearFocus
import com.mt.app.spaces.views.EmojiView
import com.mt.app.spaces.views.FormatPanelView
import com.mt.app.spaces.views.PopupMenu
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.containers.AttachmentsContainer
import com.mt.app.spaces.views.mail.MessageView
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.Date

/**
 * Acts as its own listener for editor actions, clicks, text changes, keys, focus, menu items,
 * attachment events, back presses and Observation actions, so all these handlers share the fields
 * below.
 */
abstract class TextareaFragment : Fragment(),
    TextView.OnEditorActionListener,
    View.OnClickListener,
    TextWatcher, View.OnKeyListener,
    PopupMenu.OnMenuItemClickListener,
    AttachmentsContainer.OnListChangeListener,
    AttachModel.UploadListener, View.OnFocusChangeListener, OnBackListener, Observation.OnActionListener
{
	// Style codes taken by setCwe(cwe, style); any other value leaves the banner colours as they
	// were.
	object CWE_STYLE
	{
		const val WARNING = 1
		const val ERROR = 2
	}

	private var mAttachPopup: PopupMenu? = null
	private var mFormatPanel: FormatPanelView? = null
	private var mCwe: TextView? = null
	private var mSend: TextView? = null
	private var mRootLayout: RelativeLayout? = null
	// Root of the input row; setCwe hides it while a banner text is shown and shows it again when
	// the text is empty.
	private var mRoot: View? = null
	private var mTextarea: EditTextWithClearFocus? = null
	private var mBtnEmoji: ButtonView? = null

	protected open fun getHintText(): String =
		SpacesApp.s(R.string.enter_new_message)

	private var attachmentsContainer: AttachmentsContainer? = null
	var attachButton: ButtonView? = null
		private set
	private var isKeyBoardVisible: Boolean = false
	// URLs pasted into the field for which a file lookup was started, in paste order; the last one
	// is compared with the outgoing text and dropped when its placeholder is removed.
	private val loadedLinks: MutableList<String> = mutableListOf()
	// Maps an attachment key of the form "uploadType outerId" to the link it came from, so
	// deleting that attachment also forgets the link and pasting it again starts a new lookup.
	private val attachmentToLink: MutableMap<String, String> = mutableMapOf()
	// Id of the message being edited, set by setMessage; -1 means a new message, and onSentMessage
	// puts it back to -1.
	private var msgId = -1
	// stops waiting for the attachment of a pasted link
	private val observationOffRunnable: Runnable = Runnable {
		// Posted 10000 ms after a lookup starts; onAction cancels it when the answer arrives
		// first.
		Observation.getInstance().removeListener(this, Observation.FILE_BY_LINK_ANSWER)
	}
	// Copy of the message being replied to, passed to sendMessage; null when no reply is shown.
	private var mReplyModel: BaseMessageModel? = null
	// When set, the next delayed focus request in setFieldFocused also opens the keyboard; it is
	// cleared once used, and by back presses and onPause.
	private var needKeyboardAfterFocus: Boolean = false

	// True while a message is being edited; setReply then returns at once, so a reply cannot be
	// added to an edit.
	private var replyBlock: Boolean = false
	fun canReply(): Boolean
	{
		return !replyBlock
	}

	private var mReplyContainer: RelativeLayout? = null
	private var mCommentReplyContainer: LinearLayout? = null
	private var mReplyAuthorContainer: LinearLayout? = null
	private var mReplyPrefixView: TextView? = null
	private var mReplyMessage: MessageView? = null
	private var mRemoveReplyButton: ImageView? = null
	private var mMessageContainer: LinearLayout? = null

	protected abstract fun getType(): Int
	open fun allowEmptyText(): Boolean
	{
		return false
	}

	val editText: EditText?
		get() = mTextarea

	open fun isHideKeyboard(): Boolean
	{
		return true
	}

	// Set through setDontFocus; when true, onCreateView skips the initial focus request.
	private var notFocused: Boolean = false
	// Mirrors whether the text field holds focus; the layout listener only treats a grown bottom
	// inset as the keyboard while this is true.
	private var haveCurrentFocus: Boolean = false

	// Set when the attach menu is used, so the keyboard closing for the picker does not end edit
	// mode; the layout listener clears it on its next pass.
	private var mGetAttach: Boolean = false

	protected open fun getDefaultDirId(): Int =
		-1

	// Posts to the UI thread through SpacesApp.runUI before touching the button; the attach button
	// is hidden once the container reports it can take no more attachments.
	override fun onCountChange(c: Int)
	{
		SpacesApp.runUI {
			attachButton?.visibility = if (attachmentsContainer != null && attachmentsContainer!!.canAttach())
				View.VISIBLE
			else
				View.GONE
		}
	}

	// Drops any queued typing message and closes the emoji popup; if the keyboard is up, the
	// pending keyboard flags are cleared before it is hidden, so no later focus or popup step
	// brings it back.
	override fun onPause()
	{
		super.onPause()

		mHandler?.removeMessages(TEXT_CHANGED)
		hidePopup()

		if (isKeyBoardVisible)
		{
			needKeyboardAfterFocus = false
			needKeyboardAfterPopup = false
			Toolkit.hideKeyboard(mTextarea)
		}
		mTextarea?.clearFocus()
	}

	@SuppressLint("HandlerLeak")
	private class CHandler(textareaFragment: TextareaFragment) : Handler()
	{
		private val mTarget: WeakReference<TextareaFragment> = WeakReference(textareaFragment)
		private var mLastTyping = 0L

		override fun handleMessage(msg: Message)
		{
			if (mTarget.get() == null)
			{
				return
			}

			if (msg.what == TEXT_CHANGED)
			{
				val currentTime = Date().time

				// Posts ACTION_TYPING at most once per TYPING_DELAY. With mLastTyping starting at
				// 0, a change at time T posts and stores T; a change at T+3000 is skipped because
				// T+3000-5000 is not above T; a change at T+6000 posts again.
				if (currentTime - TYPING_DELAY > mLastTyping)
				{
					// user is typing
					Observation.getInstance().post(Observation.ACTION_TYPING)

					mLastTyping = currentTime
					Log.d(TAG, "Typing")
				}
			}
		}

		companion object
		{
			private const val TYPING_DELAY = 5000L
		}
	}

	private var mHandler: CHandler? = null

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)

		// Keeps the instance across configuration changes, which is why onDestroyView drops every
		// view reference while the handler, link lists and edit id survive.
		retainInstance = true

		if (mHandler == null)
		{
			mHandler = CHandler(this)
		}

		// Restores the uploader's pending attachment URI saved by onSaveInstanceState; the empty
		// string written there for no URI is skipped.
		if (savedInstanceState != null)
		{
			val uri = savedInstanceState.getString(ATTACHMENT_URI)
			if (!TextUtils.isEmpty(uri))
			{
				uploader.attachmentUri = Uri.parse(uri)
			}
		}

		// The colour picker reports back under the key chooseColor; a missing colour is ignored,
		// and the type value defaults to 1 before both go to the format panel.
		parentFragmentManager.setFragmentResultListener("chooseColor", this) { _, bundle ->
			val result = bundle.getString("color")
			if (result != null)
			{
				mFormatPanel?.setColor(result, bundle.getInt("type", 1))
			}
		}
	}

	// A subclass may supply another layout, but it must contain every id looked up in
	// onCreateView, since those lookups are used without null checks.
	protected open fun createMainView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
	{
		return inflater.inflate(R.layout.fragment_textarea, container, false)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
	{
		val root = createMainView(inflater, container, savedInstanceState)
		val editText = root.findViewById<EditTextWithClearFocus>(R.id.textarea)
		editText.setOnEditorActionListener(this)
		// Caps input at getMaxTextLength; this array replaces any filters set in the layout.
		editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(getMaxTextLength()))
		editText.addTextChangedListener(this)
		editText.setOnKeyListener(this)
		editText.hint = getHintText()
		editText.onFocusChangeListener = this
		// Restores text saved under TEXT; the save stores a plain string, so spans are not kept.
		if (savedInstanceState != null)
		{
			editText.setText(savedInstanceState.getCharSequence(TEXT))
		}

		mTextarea = editText

		val formatPanel = root.findViewById<FormatPanelView>(R.id.format_panel)
		formatPanel.setEditText(mTextarea!!)
		mFormatPanel = formatPanel
		val btnFormat = root.findViewById<ButtonView>(R.id.btnFormat)
		btnFormat.setTextColor(R.color.grey_to_black2)

		// Toggles the format panel and colours the button blue while the panel is open.
		btnFormat.setOnClickListener {
			mFormatPanel?.let {
				if (it.visibility == View.VISIBLE)
				{
					it.visibility = View.GONE
					btnFormat.setTextColor(R.color.grey_to_black2)
				}
				else
				{
					it.visibility = View.VISIBLE
					btnFormat.setTextColor(R.color.blue_to_black)
				}
			}
		}

		mReplyContainer = root.findViewById<RelativeLayout>(R.id.reply_container)
		mCommentReplyContainer = root.findViewById<LinearLayout>(R.id.comment_reply_container)
		mReplyAuthorContainer = root.findViewById<LinearLayout>(R.id.reply_author_widget)
		mReplyPrefixView = root.findViewById<TextView>(R.id.comment_reply_prefix)

		// The reply preview view is built in code and put into message_container; setReply fills
		// it for replies that are not comments.
		val replyMessage = MessageView(requireContext())
		replyMessage.thisIsTextareaReply()
		mReplyMessage = replyMessage
		val messageContainer = root.findViewById<LinearLayout>(R.id.message_container)
		messageContainer.addView(replyMessage)
		mMessageContainer = messageContainer

		val removeButton = root.findViewById<ImageView>(R.id.reply_remove_button)
		removeButton.setOnClickListener(this)
		mRemoveReplyButton = removeButton

		val btnEmoji = root.findViewById<ButtonView>(R.id.btnEmoji)
		btnEmoji.setTextColor(R.color.grey_to_black2)
		mBtnEmoji = btnEmoji
		val btnAttach = root.findViewById<ButtonView>(R.id.btnAttach)
		btnAttach.setTextColor(R.color.grey_to_black2)
		btnAttach.setOnClickListener(this)
		attachButton = btnAttach

		val attachmentEditView = root.findViewById<AttachmentsContainer>(R.id.attachmentEditView)
		attachmentEditView.setOnListChangeListener(this)
		if (savedInstanceState != null && savedInstanceState.containsKey(ATTACHMENTS))
		{
			savedInstanceState.getParcelableArrayList<Parcelable>(ATTACHMENTS)?.let {
				attachmentEditView.setParcelableAttachments(it)
			}
		}
		// The container's limit comes from getMax; when a link placeholder is removed, the newest
		// pasted link is forgotten so it can be pasted again.
		attachmentEditView.setMax(getMax())
		attachmentEditView.onDummyRemove = {
			if (loadedLinks.isNotEmpty())
			{
				loadedLinks.removeAt(loadedLinks.size - 1)
			}
		}
		attachmentsContainer = attachmentEditView
		// Runs the visibility check once so the attach button matches the empty container before
		// any change is reported.
		onCountChange(0)

		mRootLayout = root.findViewById<RelativeLayout>(R.id.textarea_root)
		// The attach menu anchors to the attach button; its items are handled in onMenuItemClick.
		val pup = PopupMenu(ContextThemeWrapper(activity, R.style.PopupMenuWhite_Spaces), attachButton!!)
		pup.menuInflater.inflate(R.menu.attach, pup.menu)
		pup.setOnMenuItemClickListener(this)
		mAttachPopup = pup

		mRoot = root.findViewById(R.id.ft_root)
		val cwe = root.findViewById<TextView>(R.id.cwe)
		cwe.movementMethod = LinkMovementMethod.getInstance()
		mCwe = cwe

		val send = root.findViewById<TextView>(R.id.send)
		send.setOnClickListener(this)
		mSend = send

		if (!notFocused)
		{
			setFieldFocused(true)
		}

		return root
	}

	override fun onActivityCreated(savedInstanceState: Bundle?)
	{
		super.onActivityCreated(savedInstanceState)

		var attach = ""
		// The key argument names an extra of the activity's intent: text is put in the field,
		// while image (one URI) and images (a list of URIs) become FilePickModel entries parsed by
		// the uploader with request code 1000.
		if (arguments != null && requireArguments().getString("key") != null)
		{
			attach = requireArguments().getString("key") as String
		}

		if (arguments != null)
		{
			setCwe(requireArguments().getCharSequence("cwe_mess"))
		}

		// The activity's container view is the one the layout listener measures to detect the
		// keyboard.
		mParentLayout = requireActivity().findViewById<View>(R.id.container)
		val subView = requireActivity().layoutInflater.inflate(R.layout.emoticons_popup, null)
		val sub = subView as ViewGroup
		val emojiView = EmojiView(requireActivity(), object : EmojiPagerAdapter.KeyClickListener
		{
			override fun keyClickedIndex(insert: CharSequence?)
			{
				// Emoji are inserted at the selection start; a selected range is not replaced.
				mTextarea?.text?.insert(mTextarea!!.selectionStart, insert)
			}
		})
		sub.addView(emojiView, ViewGroup.LayoutParams(-1, -1))
		// The dimension value serves as both the first keyboard height and the first baseline
		// difference, so the first layout pass is compared against it; a measured height replaces
		// it once the keyboard is seen.
		val keyboardHeight = resources.getDimension(R.dimen.keyboard_height).toInt()
		changeKeyboardHeight(keyboardHeight)
		checkKeyboardHeight(mParentLayout)
		mPreviousHeightDifference = keyboardHeight
		// Created non-focusable so the text field keeps focus and input while the popup shows.
		mPopupWindow = PopupWindow(sub as View, ViewGroup.LayoutParams.MATCH_PARENT, mKeyboardHeight, false)

		val fragment = this
		// The popup's backspace sends a DEL key flagged as a soft keyboard key, so onKey passes it
		// to the field instead of closing the popup.
		sub.findViewById<View>(R.id.back).setOnClickListener {
			fragment.mTextarea?.dispatchKeyEvent(
				KeyEvent(
					0,
					0,
					KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL,
					0,
					0,
					0,
					0,
					KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE
				)
			)
		}

		// Dismissal always removes the bottom margin that showPopup added.
		mPopupWindow?.setOnDismissListener {
			hideMargin()
		}

		// Tapping the field while the popup shows and the keyboard is down makes hidePopup bring
		// the keyboard up in its place; needShowPopup is also set, so the next drop of the
		// keyboard reopens the popup.
		mTextarea?.setOnClickListener {
			if (fragment.isKeyBoardVisible)
			{
				hidePopup()
			}
			else
			{
				if (fragment.mPopupWindow != null && fragment.mPopupWindow!!.isShowing)
				{
					needKeyboardAfterPopup = true
					needShowPopup = true
					hidePopup()
				}
			}
		}
		mBtnEmoji?.setOnClickListener(this)

		// INVISIBLE keeps the button's space in the row, unlike GONE.
		if (arguments != null && requireArguments().containsKey("attach_btn_hide"))
		{
			attachButton?.visibility = View.INVISIBLE
		}

		val attaches = mutableListOf<AttachModel>()
		val picks = mutableListOf<FilePickModel>()
		if (!TextUtils.isEmpty(attach))
		{
			val data = Intent()
			if ("text" == attach)
			{
				setText(requireActivity().intent.getStringExtra(attach))
			}
			else if ("image" == attach)
			{
				val pick = FilePickModel()

				pick.url = requireActivity().intent.getParcelableExtra<Parcelable>(attach).toString()
				picks.add(pick)

				data.putExtra("list", picks as Serializable)
				attaches.addAll(uploader.parseAttachment(1000, data, this))
			}
			else if ("images" == attach)
			{
				val objects = requireActivity().intent.getParcelableArrayListExtra<Uri>(attach)

				for (uri in objects!!)
				{
					val pick = FilePickModel()
					pick.url = uri.toString()
					picks.add(pick)
				}

				data.putExtra("list", picks as Serializable)
				attaches.addAll(uploader.parseAttachment(1000, data, this))
			}
		}

		if (attaches.isNotEmpty())
		{
			for (item in attaches)
			{
				addAttachment(item)
			}
		}

		// Registers for back presses so onBackPressed can close the popup; onDestroy unregisters.
		val activity = activity as AppActivity?
		activity?.addBackListener(this)
	}

	private var mUploader: Uploader? = null

	// Created lazily on first use because it needs the activity and getMax;
	// onRequestPermissionsResult reads mUploader directly, so it never creates one.
	private val uploader: Uploader
		get()
		{
			if (mUploader == null)
			{
				mUploader = Uploader(requireActivity(), this, getMax())
			}

			return mUploader!!
		}

	private var needKeyboardAfterPopup: Boolean = false

	val fileUpload: ActivityResultLauncher<Intent>
		get() = resultLauncher

	// Registered as a property initializer so the launcher exists before the fragment is created,
	// as the result API requires; the request code comes back inside the result intent under code.
	private val resultLauncher = registerForActivityResult(UploadFileResultContract())
	{ result ->
		try
		{
			if (result != null)
			{
				// Asks for focus together with the keyboard after returning from the picker.
				needKeyboardAfterFocus = true
				setFieldFocused(true)
				val list = uploader.parseAttachment(
					result.getIntExtra(
						"code",
						0
					), result, this
				)
				if (list.isNotEmpty())
				{
					for (item in list)
					{
						addAttachment(item)
					}
				}
			}
		}
		finally
		{
			// The pending URI is cleared whether parsing succeeds or throws.
			uploader.attachmentUri = null
		}
	}

	// Same parsing as resultLauncher, but keyed by requestCode and taken only for RESULT_OK; the
	// pending URI is cleared either way.
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
	{
		try
		{
			if (resultCode == Activity.RESULT_OK)
			{
				needKeyboardAfterFocus = true
				setFieldFocused(true)
				val list = uploader.parseAttachment(requestCode, data, this)
				if (list.isNotEmpty())
				{
					for (item in list)
					{
						addAttachment(item)
					}
				}
			}
		}
		finally
		{
			uploader.attachmentUri = null
		}
	}

	// Resets the form to an empty new message: text, attachments, reply, edit id, send label,
	// reply block and link tracking. The layout listener, hidePopup and setMessage also call it to
	// leave edit mode.
	open fun onSentMessage()
	{
		mTextarea?.setText("")
		attachmentsContainer?.clear()
		deleteReply()

		if (isHideKeyboard())
		{
			if (mTextarea != null)
			{
				Toolkit.hideKeyboard(mTextarea!!)
			}

			hidePopup()
		}

		mCommentReplyContainer?.visibility = View.GONE
		mSend?.setText(R.string.send)
		msgId = -1

		replyBlock = false
		loadedLinks.clear()
		attachmentToLink.clear()
	}

	// Adds on the UI thread; for a link answer, the attachment is tied to the newest pasted link.
	private fun addAttachment(attachment: AttachModel, fromLink: Boolean = false)
	{
		SpacesApp.runUI {
			attachmentsContainer?.addAttachment(attachment)
		}

		if (fromLink && loadedLinks.isNotEmpty())
		{
			attachmentToLink["${attachment.uploadType} ${attachment.outerId}"] = loadedLinks.last()
		}
	}

	override fun onAttachDelete(attachment: AttachModel)
	{
		val key = "${attachment.uploadType} ${attachment.outerId}"
		val uri = attachmentToLink[key]
		if (uri != null)
		{
			loadedLinks.remove(uri)
			attachmentToLink.remove(key)
		}
	}

	// Uploaded attachments get the shared uploader on their edit view before they are added.
	override fun onUploaded(attachment: AttachModel)
	{
		SpacesApp.runUI {
			attachment.getEditView().setUploader(uploader)

			addAttachment(attachment)
		}
	}

	override fun onFailed(attachment: AttachModel?, e: Exception)
	{
		uploader.alertError(activity, e)
	}

	override fun onProgress(attachment: AttachModel?, i: Int, t: Int)
	{
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String>,
		grantResults: IntArray
	)
	{
		if (mUploader != null)
		{
			mUploader!!.onRequestPermissionsResult(
				requestCode,
				permissions,
				grantResults
			)
		}
	}

	// Limits the picker to the remaining slots: with getMax of 10 and 3 attachments, the uploader
	// may take 7. Items the uploader does not handle fall back to onOptionsItemSelected.
	override fun onMenuItemClick(item: MenuItem): Boolean
	{
		uploader.setLimit(getMax() - (attachmentsContainer?.attachments?.size ?: 0))
		mGetAttach = true
		return uploader.onMenuItemClick(item, getDefaultDirId()) || super.onOptionsItemSelected(item)
	}

	override fun onSaveInstanceState(outState: Bundle)
	{
		super.onSaveInstanceState(outState)

		// Stores attachments, plain text and the pending URI, with an empty string meaning there
		// is none.
		outState.putParcelableArrayList(ATTACHMENTS, attachmentsContainer?.getParcelableAttachments())
		outState.putCharSequence(TEXT, mTextarea?.text?.toString())
		val uri = uploader.attachmentUri

		outState.putString(ATTACHMENT_URI, if (uri == null) "" else uri.toString())
	}

	override fun onDestroyView()
	{
		super.onDestroyView()

		// The instance is retained, so views are released here rather than kept pointing at the
		// old view tree.
		mTextarea = null
		mReplyContainer = null
		mCommentReplyContainer = null
		mReplyAuthorContainer = null
		mReplyPrefixView = null
		mReplyMessage = null
		mRemoveReplyButton = null
		mBtnEmoji = null
		attachButton = null
		attachmentsContainer = null
		mRootLayout = null
		mAttachPopup = null
		mRoot = null
		mCwe = null
		mSend = null
	}

	override fun onDestroy()
	{
		super.onDestroy()

		val activity = activity as AppActivity?
		activity?.removeBackListener(this)

		// The layout listener lives on the activity's view, so it is removed here on destroy.
		if (mGlobalLayoutListener != null)
		{
			mParentLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(mGlobalLayoutListener)
		}
		mGlobalLayoutListener = null
	}

	private var needShowPopup: Boolean = false

	override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean
	{
		// The IME send action goes through the same path as the send button; returning false
		// leaves the event unconsumed.
		if (actionId == EditorInfo.IME_ACTION_SEND)
		{
			onClick(mSend!!)
		}

		return false
	}

	protected abstract fun sendMessage(message: String, attachments: List<AttachModel>?, replyModel: BaseMessageModel?, msgId: Int)

	override fun onClick(v: View)
	{
		when (v.id)
		{
			R.id.btnEmoji ->
			{
				run {
					// With the keyboard up, the keyboard is hidden and needShowPopup makes the
					// layout listener open the popup once it sees the height drop. With the
					// keyboard down, the popup opens at once. A press while the popup shows closes
					// it.
					if (mTextarea == null)
					{
						return@run
					}

					if (mPopupWindow != null && !mPopupWindow!!.isShowing)
					{
						if (isKeyBoardVisible)
						{
							Toolkit.hideKeyboard(mTextarea!!)
							needShowPopup = true
						}
						else
						{
							showPopup()
						}
					}
					else
					{
						hidePopup()
					}
				}
			}

			R.id.btnAttach ->
			{
				mAttachPopup?.show()
			}

			R.id.send ->
			{
				if (mTextarea == null)
				{
					return
				}

				// Trims characters with code 32 or below from both ends: start moves right to the
				// first visible character, then end moves left to the last. For "  hi \n", start
				// stops at 2, end goes from 5 to 3, and the message is "hi". For blank or empty
				// text, the loop ends with start past end, giving an empty message.
				val text = mTextarea!!.text.toString()
				var start = 0
				var end = text.length - 1
				var startWasSpace = false
				while (start <= end)
				{
					val ch = text[if (startWasSpace) end else start] <= 32.toChar()

					if (!startWasSpace)
					{
						if (ch)
						{
							start++
						}
						else
						{
							startWasSpace = true
						}
					}
					else
					{
						if (!ch)
						{
							break
						}

						end--
					}
				}

				var message = text.subSequence(start, end + 1).toString()

				val lastUri = if (loadedLinks.isEmpty()) "" else loadedLinks.last()

				// When the trimmed text is exactly the last pasted link, the text is dropped so
				// the message carries only the attachment made from that link.
				if (!TextUtils.isEmpty(lastUri) && lastUri == message)
				{
					message = ""
				}

				// Empty text is refused unless the subclass allows it or at least one attachment
				// is present.
				if (!allowEmptyText() && TextUtils.isEmpty(message))
				{
					if (attachmentsContainer == null)
					{
						SpacesApp.getInstance().showToast(R.string.text_id_empty, 0)
						return
					}

					if (attachmentsContainer!!.attachments.isEmpty())
					{
						SpacesApp.getInstance().showToast(R.string.text_id_empty, 0)
						return
					}
				}

				// Sending waits until uploads finish and is blocked while any upload has failed.
				if (attachmentsContainer != null && attachmentsContainer!!.isLoading())
				{
					SpacesApp.getInstance().showToast(R.string.wait_is_loading, 0)
					return
				}

				if (attachmentsContainer != null && attachmentsContainer!!.isLoadError())
				{
					SpacesApp.getInstance().showToast(R.string.attach_load_error, 0)
					return
				}

				if (attachmentsContainer != null && attachmentsContainer!!.attachments.size > 0)
				{
					attachButton?.visibility = View.VISIBLE
				}

				// Nothing is reset here; the form keeps its content until onSentMessage runs.
				sendMessage(message, attachmentsContainer?.attachments, mReplyModel, msgId)
			}

			R.id.reply_remove_button ->
			{
				deleteReply()
			}
		}
	}

	private var mPopupWindow: PopupWindow? = null

	private var betweenPopupAndKeyboard: Boolean = false

	private var mParentLayout: View? = null

	private fun setCweStyle(style: Int)
	{
		if (mCwe != null)
		{
			if (style == CWE_STYLE.WARNING)
			{
				mCwe!!.setTextColor(SpacesApp.c(R.color.colorBlack))
				mCwe!!.setBackgroundColor(SpacesApp.c(R.color.warn_background))
			}
			else
			{
				if (style == CWE_STYLE.ERROR)
				{
					mCwe!!.setTextColor(SpacesApp.c(R.color.comment_form_cwe_text))
					mCwe!!.setBackgroundColor(SpacesApp.c(R.color.comment_form_cwe_back))
				}
			}
		}
	}

	// Sets the text first, then colours the banner by the style code.
	fun setCwe(cwe: CharSequence?, style: Int)
	{
		setCwe(cwe)
		setCweStyle(style)
	}

	private var mKeyboardHeight = 0

	private var mGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

	private fun changeKeyboardHeight(height: Int)
	{
		// Heights of 100 px or less are ignored, so a small inset change cannot shrink the popup.
		if (height > 100)
		{
			mKeyboardHeight = height
		}
	}

	// -1000 means no pass has been measured yet; onActivityCreated replaces it with the dimension
	// value.
	private var mPreviousHeightDifference = -1000

	private fun checkKeyboardHeight(parentLayout: View?)
	{

		// Only one listener is made per instance, and it is added to the given view; onDestroy
		// removes it from mParentLayout.
		if (mGlobalLayoutListener == null)
		{
			mGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
				mParentLayout?.let {
					checkKeyboardHeightLayout(
						it,
						this
					)
				}
			}
		}

		if (parentLayout != null)
		{
			val observer = parentLayout.viewTreeObserver
			observer?.addOnGlobalLayoutListener(mGlobalLayoutListener)
		}
	}

	// Infers the keyboard from the screen height below the visible window frame, minus the
	// navigation bar. A rise of more than 300 px over the previous pass counts as the keyboard
	// opening, a fall of more than 300 px as it closing, and smaller changes only move the
	// baseline. A baseline of 0 and a new difference of 800 means the keyboard opened with height
	// 800.
	private fun checkKeyboardHeightLayout(parentLayout: View, pf: TextareaFragment)
	{
		val r = Rect()
		parentLayout.getWindowVisibleDisplayFrame(r)
		val screenHeight = parentLayout.rootView.height
		var heightDifference = screenHeight - r.bottom
		heightDifference -= Toolkit.getNavigationBarSize(parentLayout.context).y

		if (pf.mPreviousHeightDifference > -1000)
		{
			if (heightDifference - pf.mPreviousHeightDifference > 300)
			{
				// A rise counts only while the field has focus and the popup is closed. A swap
				// from popup to keyboard posts no new KEYBOARD_SHOW, since showPopup already
				// posted one.
				if (pf.haveCurrentFocus && !pf.mPopupWindow!!.isShowing)
				{
					pf.isKeyBoardVisible = true
					pf.changeKeyboardHeight(heightDifference)
					if (!pf.betweenPopupAndKeyboard)
					{
						// keyboard opened
						Observation.getInstance().post(Observation.KEYBOARD_SHOW, pf)
					}
					else
					{
						pf.betweenPopupAndKeyboard = false
					}
				}
			}
			else if (heightDifference - pf.mPreviousHeightDifference < -300)
			{
				pf.isKeyBoardVisible = false
				// A pending emoji request turns the keyboard closing into a popup swap, and
				// needKeyboardAfterPopup lets the popup's later dismissal bring the keyboard back.
				if (pf.needShowPopup && !pf.mPopupWindow!!.isShowing)
				{
					pf.needShowPopup = false
					pf.needKeyboardAfterPopup = true
					pf.betweenPopupAndKeyboard = true
					pf.showPopup()
				}
				else
				{
					// keyboard closed
					Observation.getInstance().post(Observation.KEYBOARD_HIDE, pf)

					// In edit mode, the keyboard closing ends the edit unless it closed because
					// the attach menu was used.
					if (pf.msgId != -1)
					{
						if (!pf.mGetAttach)
						{
							// comment edited
							SpacesApp.runUI { pf.onSentMessage() }
						}
					}
				}

				// Both branches store the new baseline and clear mGetAttach, so the attach guard
				// lasts only until the next layout pass.
				pf.mPreviousHeightDifference = heightDifference
				pf.mGetAttach = false

				return
			}
		}

		pf.mPreviousHeightDifference = heightDifference
		pf.mGetAttach = false
	}

	protected abstract fun getMax(): Int
	// Sizes the popup to the last known keyboard height and pushes the form up by the same margin,
	// so the popup sits where the keyboard was. KEYBOARD_SHOW is posted only when the keyboard was
	// down and this is not a swap; any failure to show is logged.
	private fun showPopup()
	{
		mTextarea?.requestFocus()
		mPopupWindow?.height = mKeyboardHeight
		showMargin()
		try
		{
			mPopupWindow?.showAtLocation(mRootLayout, Gravity.BOTTOM, 0, 0)
			if (!isKeyBoardVisible)
			{
				if (!betweenPopupAndKeyboard)
				{
					Observation.getInstance().post(Observation.KEYBOARD_SHOW, this)
				}
				else
				{
					betweenPopupAndKeyboard = false
				}
			}
		}
		catch (ex: Throwable)
		{
			Log.e("ERROR", "smiles popup " + ex.message)
		}
	}

	private fun showMargin()
	{
		val params =
			mRootLayout?.layoutParams as? ViewGroup.MarginLayoutParams
		params?.bottomMargin = mKeyboardHeight
		mRootLayout?.requestLayout()
	}

	private fun hideMargin()
	{
		val params =
			mRootLayout?.layoutParams as? ViewGroup.MarginLayoutParams
		params?.bottomMargin = 0
		mRootLayout?.requestLayout()
	}

	// Returns true only when a showing popup was dismissed. If the keyboard is to follow, it is
	// shown and the swap flag set. Otherwise, with the keyboard down, KEYBOARD_HIDE is posted and,
	// for a back press, edit mode ends.
	private fun hidePopup(fromBack: Boolean = false): Boolean
	{
		return if (mPopupWindow != null && mPopupWindow!!.isShowing)
		{
			if (needKeyboardAfterPopup)
			{
				needKeyboardAfterPopup = false
				betweenPopupAndKeyboard = true

				if (mTextarea != null)
				{
					Toolkit.showKeyboard(mTextarea!!)
				}
			}
			else
			{
				if (!isKeyBoardVisible)
				{
					Observation.getInstance()
						.post(Observation.KEYBOARD_HIDE, this)
					// comment edited
					if (msgId != -1 && fromBack)
					{
						SpacesApp.runUI { onSentMessage()  }
					}
				}
			}

			mPopupWindow?.dismiss()
			true
		}
		else
		{
			false
		}
	}

	fun hideKeyboard()
	{
		// Clears needShowPopup first so hiding the keyboard does not open the emoji popup.
		needShowPopup = false
		if (mTextarea != null)
		{
			Toolkit.hideKeyboard(mTextarea!!)
		}
	}

	// Focus is requested 600 ms later and only if the field is not already focused; the keyboard
	// opens with it when needKeyboardAfterFocus was set. Clearing focus is skipped while the
	// keyboard is visible.
	fun setFieldFocused(state: Boolean)
	{
		if (mTextarea == null)
		{
			return
		}

		if (state)
		{
			if (!mTextarea!!.isFocused)
			{
				val fragment = this
				mTextarea!!.postDelayed({
					if (fragment.mTextarea != null)
					{
						try
						{
							fragment.mTextarea!!.requestFocus()
							if (fragment.needKeyboardAfterFocus)
							{
								fragment.needKeyboardAfterFocus = false
								Toolkit.showKeyboard(fragment.mTextarea)
							}
						}
						catch (ex: Exception)
						{
							ex.printStackTrace()
						}
					}
				}, 600)
			}
		}
		else
		{
			if (mTextarea!!.isFocused && !isKeyBoardVisible)
			{
				mTextarea!!.clearFocus()
			}
		}
	}

	// Locks screen orientation while the field has focus and restores the previous request when
	// focus leaves.
	override fun onFocusChange(v: View, hasFocus: Boolean)
	{
		if (mTextarea == null)
		{
			return
		}
		val id = mTextarea!!.id
		if (v.id == id)
		{
			haveCurrentFocus = hasFocus
		}

		if (v.id == id)
		{
			val activity = activity as Activity?
			if (hasFocus)
			{
				if (activity != null)
				{
					oldOrientation = activity.requestedOrientation
					activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
				}
			}
			else
			{
				if (activity != null)
				{
					activity.requestedOrientation = oldOrientation
				}
			}
		}
	}

	// -1 equals SCREEN_ORIENTATION_UNSPECIFIED; it is the value restored if focus is lost before
	// it was ever gained.
	private var oldOrientation = -1

	override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean
	{
		// Any hardware key closes the emoji popup. The key is consumed only when the popup was
		// actually dismissed. The popup's own backspace, a soft keyboard key, goes on to the field.
		return event.flags and KeyEvent.FLAG_SOFT_KEYBOARD == 0 && hidePopup(false)
	}

	// Consumes the back press only to close the popup. The pending flags are cleared first, so the
	// dismissal reopens neither the keyboard nor the popup.
	override fun onBackPressed(): Boolean
	{
		needShowPopup = false
		needKeyboardAfterFocus = false
		needKeyboardAfterPopup = false
		if (mPopupWindow != null && mPopupWindow!!.isShowing)
		{
			hidePopup(true)
			return true
		}

		return false
	}

	override fun onAction(id: Int, vararg args: Any?)
	{
		// attachment for a pasted link is loaded
		if (id == Observation.FILE_BY_LINK_ANSWER)
		{
			// The placeholder gives way to the answer, and the listener and timeout are removed
			// after this first answer.
			val model = args[0] as AttachModel?
			attachmentsContainer?.removeDummy()

			if (model != null)
			{
				addAttachment(model, true)
			}

			Observation.getInstance().removeListener(this, Observation.FILE_BY_LINK_ANSWER)
			mTextarea?.removeCallbacks(observationOffRunnable)
		}

	}

	override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)
	{
	}

	override fun afterTextChanged(s: Editable)
	{
	}

	// Each change queues a typing message. Then only the inserted span is checked, so only a
	// change whose new text is a whole valid URL, as a paste, starts a lookup. Links already
	// looked up and links for which Toolkit.isOurLink or isOurAnotherLink holds are skipped.
	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
	{
		if (mHandler != null)
		{
			mHandler?.sendEmptyMessage(TEXT_CHANGED)
		}

		val text = s.subSequence(start, start + count).toString()

		if (loadedLinks.contains(text))
		{
			return
		}

		if (URLUtil.isValidUrl(text))
		{
			val uri = Uri.parse(text)
			if (!Toolkit.isOurLink(uri) && !Toolkit.isOurAnotherLink(uri))
			{
				val fragment = this

				// The callback records the link, subscribes to FILE_BY_LINK_ANSWER, shows a
				// placeholder and schedules observationOffRunnable after 10000 ms to stop waiting.
				FilesController.fileByLink(
					text,
					getType(),
					11
				) {
					fragment.loadedLinks.add(text)
					Observation.getInstance().addListener(fragment, Observation.FILE_BY_LINK_ANSWER)

					fragment.attachmentsContainer?.addDummy()
					fragment.mTextarea?.postDelayed(fragment.observationOffRunnable, 10000)
				}
			}
		}
	}

	fun setText(text: CharSequence?)
	{
		mTextarea?.setText(text)
	}

	// Takes effect only when called before onCreateView, which is where the flag is read.
	fun setDontFocus(dontFocus: Boolean)
	{
		notFocused = dontFocus
	}

	// Enters edit mode: fetches the raw text through getRawText of api/comments, then, on the UI
	// thread, resets the form, shows the edit header, copies the message's attachments, loads the
	// HTML text and stores the id. replyBlock is set after onSentMessage, which would otherwise
	// clear it.
	fun setMessage(model: BaseMessageModel)
	{
		val params = ApiParams()
		params.put("Id", model.outerId)
		params.put("Type", model.type)

		val fragment = this

		ApiQuery.post(ApiQuery.getAction("api/comments"), "getRawText", params)
			.onSuccess { _, response ->
				val rawText = response.getString("text")

				SpacesApp.runUI {
					fragment.onSentMessage()

					fragment.mCommentReplyContainer?.visibility = View.VISIBLE
					fragment.mReplyAuthorContainer?.removeAllViews()
					fragment.mReplyPrefixView?.setText(R.string.edit_comment)
					fragment.mSend?.setText(R.string.change)

					fragment.replyBlock = true

					for (item in model.attachments!!)
					{
						fragment.addAttachment(item)
					}

					fragment.mTextarea?.setText(
						HtmlCompat.fromHtml(
							rawText,
							HtmlCompat.FROM_HTML_MODE_LEGACY
						)
					)
					fragment.msgId = model.outerId
					fragment.needKeyboardAfterFocus = true
					fragment.setFieldFocused(true)
				}
			}
			.execute()
	}

	fun setReply(replyModel: BaseMessageModel)
	{
		if (replyBlock)
		{
			return
		}

		// Keeps a clone so later changes to the given model do not alter the reply; if the clone
		// is null, nothing is shown.
		mReplyModel = replyModel.cloneOrNull() as BaseMessageModel?
		if (mReplyModel == null)
		{
			return
		}

		// Comment replies show the author widget in the comment header; other models go to the
		// MessageView preview and, given the cast, must be MessageModel.
		if (replyModel is CommentModel)
		{
			mCommentReplyContainer?.visibility = View.VISIBLE
			mReplyPrefixView?.setText(R.string.reply_comment)
			mReplyAuthorContainer?.removeAllViews()

			if (mReplyAuthorContainer != null)
			{
				val author: AuthorModel = replyModel.author!!
				mReplyAuthorContainer?.addView(author.display(requireContext()))
			}
		}
		else
		{
			// Layout rules are set in two steps. First the remove button sits at the parent's
			// right and the message fills the space left of it, so the preview is laid out within
			// the row. After that pass, the button moves to sit right after the message container.
			if (mRemoveReplyButton != null)
			{
				val removeParams = mRemoveReplyButton!!.layoutParams as RelativeLayout.LayoutParams
				removeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
				removeParams.removeRule(RelativeLayout.RIGHT_OF)
				mRemoveReplyButton!!.layoutParams = removeParams
			}

			if (mMessageContainer != null)
			{
				val messageParams = mMessageContainer!!.layoutParams as RelativeLayout.LayoutParams
				messageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
				messageParams.addRule(RelativeLayout.LEFT_OF, R.id.reply_remove_button)
				mMessageContainer!!.layoutParams = messageParams
			}

			if (mReplyMessage != null)
			{
				mReplyMessage!!.setModel(mReplyModel as MessageModel)

				val fragment = this
				mReplyMessage!!.post {
					if (fragment.mRemoveReplyButton != null)
					{
						val removeParams = fragment.mRemoveReplyButton!!.layoutParams as RelativeLayout.LayoutParams
						removeParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
						removeParams.addRule(RelativeLayout.RIGHT_OF, R.id.message_container)
						fragment.mRemoveReplyButton!!.layoutParams = removeParams
					}

					if (fragment.mMessageContainer != null)
					{
						val messageParams = fragment.mMessageContainer!!.layoutParams as RelativeLayout.LayoutParams
						messageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
						messageParams.removeRule(RelativeLayout.LEFT_OF)
						fragment.mMessageContainer!!.layoutParams = messageParams
					}
				}
			}

			mReplyContainer?.visibility = View.VISIBLE
		}
	}

	fun deleteReply()
	{
		// Hides the container for the reply kind, which is read from mReplyModel, so this check
		// must run before the model is cleared.
		if (mReplyModel is CommentModel)
		{
			mCommentReplyContainer?.visibility = View.GONE
		}
		else
		{
			mReplyContainer?.visibility = View.GONE
		}
		mReplyModel = null
	}

	// Non-empty banner text replaces the input row, and empty or null text restores it. The text
	// goes through Toolkit.processText, and the fixed phrase, when found, becomes a link that
	// opens BlackListFragment.
	fun setCwe(cweText: CharSequence?)
	{
		if (mCwe != null && mRoot != null)
		{
			if (TextUtils.isEmpty(cweText))
			{
				mCwe?.visibility = View.GONE
				mRoot?.visibility = View.VISIBLE
			}
			else
			{
				mRoot?.visibility = View.GONE

				var text = Toolkit.processText(cweText.toString(), true)
				val index = TextUtils.indexOf(text, "чёрный список")
				if (index >= 0)
				{
					val s = SpannableStringBuilder()
					s.append(text)
					// The span covers 13 characters, the length of the searched phrase.
					s.setSpan(object : ClickableSpan()
					{
						override fun onClick(widget: View)
						{
							BlackListFragment.start(SpacesApp.context(activity))
						}
					}, index, index + 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

					text = s
				}

				mCwe?.text = text
				mCwe?.visibility = View.VISIBLE
			}
		}
	}

	protected abstract fun getMaxTextLength(): Int

	// Keys for saved state and the handler's message code.
	companion object
	{
		const val TAG: String = "TextareaFragment"
		private const val TEXT = "text"
		private const val TEXT_CHANGED = 0
		private const val ATTACHMENTS = "attachments"
		private const val ATTACHMENT_URI = "attachmentUri"
		private const val BL_STRING = "чёрный список"
	}
}
