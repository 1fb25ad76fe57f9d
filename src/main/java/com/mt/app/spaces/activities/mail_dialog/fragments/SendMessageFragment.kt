/*
 * Shows a dialog that forwards an existing message to one chosen recipient, with optional new text
 * and attachments. setupAndShow puts the message into the fragment arguments, and onCreateDialog
 * reads it back. onCreateDialog then builds the layout through createView and wraps it in an
 * AlertDialog, while onCreateView hands back that same view. A toggle button swaps the embedded
 * text area for a contact picker held by the child fragment manager. Picking a contact stores its
 * name in receiver and adds a chip view for it. The nested text area reads receiver through a weak
 * reference to this dialog when sending, and opens the resulting conversation on success.
 */
package com.mt.app.spaces.activities.mail_dialog.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.contacts.fragments.NewMessageFragment
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.MessagesController
import com.mt.app.spaces.fragments.TextareaFragment
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.contacts.SelectedContactView
import java.lang.ref.WeakReference

class SendMessageFragment : DialogFragment() {
    /**
     * Name of the single chosen recipient; an empty string means nobody is chosen, and sendMessage
     * then refuses to send.
     */
    var receiver: String = ""
    /**
     * Set when the select button opens the picker and cleared whenever it closes, so the button's
     * click handler checks it to decide between opening and closing.
     */
    var mailSelectorFragment: NewMessageFragment? = null
    var mSelectUsersContainer: LinearLayout? = null
    var mSelectUsersButton: ButtonView? = null
    /**
     * Read from the "message" argument in onCreateDialog; createView and sendMessage dereference
     * it with !!.
     */
    private var mMessageModel: MessageModel? = null
    private var mObjectContainer: LinearLayout? = null
    var textarea: SendMessageTextareaFragment? = null
    private var customView: View? = null

    companion object {
        @JvmStatic
        fun setupAndShow(message: MessageModel) {
            val fragment = SendMessageFragment()
            val bundle = Bundle()
            bundle.putParcelable("message", message)
            fragment.arguments = bundle

            fragment.show(
                SpacesApp.instance.currentActivity?.supportFragmentManager!!,
                SendMessageFragment::class.java.name
            )
        }
    }

    /**
     * Must run after mMessageModel is set, because the first step renders it with !!; inflates
     * with a null parent because the dialog, not a container, hosts the result.
     */
    fun createView(inflater: LayoutInflater): View {
        val view: View = inflater.inflate(R.layout.send_message_fragment, null, false)

        // Object container
        mObjectContainer = view.findViewById<LinearLayout>(R.id.object_container)
            .also { it.addView(mMessageModel!!.display(view.context)) }

        // Select users
        mSelectUsersContainer = view.findViewById(R.id.select_users_container)
        mSelectUsersButton = view.findViewById<ButtonView>(R.id.select_users)
            .also { button ->
                button.setTextColor(R.color.button_view_gray)
                button.setRightIcon(R.drawable.ic_arrow_down)
                button.setOnClickListener {
                    // Picker open: point the arrow down, pop the child back stack, clear the
                    // picker reference and show the text area again.
                    if (mailSelectorFragment != null) {
                        mSelectUsersButton!!.setRightIcon(R.drawable.ic_arrow_down)

                        childFragmentManager.popBackStack()

                        mailSelectorFragment = null
                        textarea?.view?.visibility = View.VISIBLE
                    } else {
                        // Picker closed: pass a back press to the text area (its result is
                        // ignored) and hide it, then open the picker in mail_user_list_container,
                        // preselecting the current receiver if there is one.
                        textarea?.onBackPressed()
                        textarea?.view?.visibility = View.GONE

                        mSelectUsersButton!!.setRightIcon(R.drawable.ic_arrow_up)
                        mailSelectorFragment = NewMessageFragment.start(
                            childFragmentManager,
                            R.id.mail_user_list_container,
                            if (TextUtils.isEmpty(receiver)) arrayListOf() else arrayListOf(receiver),
                            false,
                            object : NewMessageFragment.OnContactSelected {
                                // A pick replaces the recipient rather than adding one, then
                                // closes the picker exactly as the button's close branch does;
                                // contact.name!! throws for a contact without a name.
                                override fun onContactSelected(contact: ContactModel) {
                                    removeCurrentUser()
                                    addUser(contact.name!!)

                                    mSelectUsersButton!!.setRightIcon(R.drawable.ic_arrow_down)

                                    childFragmentManager.popBackStack()

                                    mailSelectorFragment = null
                                    textarea?.view?.visibility = View.VISIBLE
                                }

                                // Changes to a multi-user selection are ignored; only single picks
                                // set the recipient.
                                override fun onUserListChange(usernames: Set<String>) {}

                                private fun addUser(user: String) {
                                    receiver = user
                                    val uView = SelectedContactView(
                                        SpacesApp.context(button.context),
                                        receiver
                                    )
                                    uView.setButtonPadding(Toolkit.dpToPx(10))
                                    // The chip's cancel button clears the recipient through
                                    // removeCurrentUser, which removes whatever view is last in
                                    // the container.
                                    uView.cancelButton.setOnClickListener {
                                        removeCurrentUser()
                                    }
                                    mSelectUsersContainer!!.addView(uView)
                                }

                                private fun removeCurrentUser() {
                                    // Removes a view only when the container holds at least two
                                    // children: with two, the last one goes; with one, nothing is
                                    // removed. receiver is cleared in both cases.
                                    if (mSelectUsersContainer!!.childCount > 1) {
                                        mSelectUsersContainer!!.removeView(
                                            mSelectUsersContainer!!.getChildAt(mSelectUsersContainer!!.childCount - 1)
                                        )
                                    }
                                    receiver = ""
                                }
                            })
                    }
                }
            }

        // Put into the textarea slot with replace, so any fragment already in that slot is removed
        // instead of being stacked under the new one.
        textarea = SendMessageTextareaFragment(this).also {
            it.setDontFocus(true)
        }

        childFragmentManager
            .beginTransaction()
            .replace(R.id.textarea, textarea!!, "textarea")
            .commit()

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        if (arguments == null) {
            dismiss()
        }

        mMessageModel = requireArguments().getParcelable("message")
        if (mMessageModel == null)
            dismiss()

        // Built here, before the dialog exists, so that the same view serves as the dialog content
        // and as the return value of onCreateView.
        customView = createView(LayoutInflater.from(activity))

        return AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
            .setView(customView).create().also { dialog ->
                dialog.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                        textarea?.onBackPressed() ?: false
                    } else false
                })
            }
    }

    /**
     * Returns the view built in onCreateDialog instead of inflating a second one.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = customView

    /**
     * The no-argument constructor leaves the weak reference empty, so such an instance sends
     * nothing, because sendMessage does nothing when the reference is empty.
     */
    class SendMessageTextareaFragment : TextareaFragment {
        private val maxTextLength: Int = 20000
        private val type: Int = 19
        /**
         * Stays 0, and isHideKeyboard stays false, since nothing here assigns either one.
         */
        private var max: Int = 0
        private var isHideKeyboard: Boolean = false
        private val fragmentRef: WeakReference<SendMessageFragment?>

        constructor() {
            fragmentRef = WeakReference(null)
        }

        constructor(fragment: SendMessageFragment) : super() {
            fragmentRef = WeakReference(fragment)
        }

        override fun isHideKeyboard(): Boolean = isHideKeyboard

        override fun allowEmptyText(): Boolean = true

        override fun getMaxTextLength(): Int = maxTextLength

        override fun getType(): Int = type

        override fun getMax(): Int = max

        /**
         * Ignores replyModel and msgId. With no recipient it shows a toast; otherwise it shares
         * the text and attachments with the receiver, passing 80 when the forwarded message's
         * contact is a talk and 19 otherwise, plus the message's outerId.
         */
        override fun sendMessage(
            message: String,
            attachments: List<AttachModel>?,
            replyModel: BaseMessageModel?,
            msgId: Int
        ) {
            val dialog = fragmentRef.get()

            dialog?.let {
                if (TextUtils.isEmpty(dialog.receiver)) {
                    SpacesApp.instance.showToast(R.string.send_min_users_cnt, 0)
                } else {
                    MessagesController.shareMessage(
                        dialog.receiver,
                        message,
                        attachments,
                        if (dialog.mMessageModel!!.contact!!.isTalk) {
                            80
                        } else 19,
                        dialog.mMessageModel!!.outerId
                    ) { model ->
                        val intent = Intent(context, MailDialogActivity::class.java)
                        intent.putExtra("data", model.contact)
                        intent.putExtra("standard_back", true)
                        startActivity(intent)

                        dialog.dismiss()
                    }
                }
            }
        }
    }
}
