/*
 * Shows one of two member screens for a talk contact passed as the "contact" extra, and finishes
 * at once if that extra is absent. With the "add_talker" flag it shows a NewMessageFragment picker
 * whose selection is posted as addTalkMembers to api/mail, finishing on success; without the flag
 * it shows a TalkControlFragment. A DialogToolbarUpdater owns the toolbar title and subtitle, and
 * the subtitle is reloaded on every resume. Back navigation always returns to MailDialogActivity
 * with the contact.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.contacts.fragments.NewMessageFragment
import com.mt.app.spaces.activities.mail_dialog.fragments.TalkControlFragment
import com.mt.app.spaces.activities.mail_dialog.utils.DialogToolbarUpdater
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.mail.ContactModel
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
import java.lang.ref.WeakReference

class TalkControlActivity : AppActivity() {

    /**
     * Given to TalkControlFragment as its refresher; disabled in picker mode.
     */
    var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    /**
     * Only set in picker mode, and it stays empty otherwise, so onBackPressed then goes straight
     * to backAction.
     */
    private var mNewMessageFragmentRef = WeakReference<NewMessageFragment?>(null)
    private var contactModel: ContactModel? = null
    var toolbarUpdater: DialogToolbarUpdater? = null

    companion object {
        private const val FRAGMENT_MEMBERS = "members"
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing MailDialogActivity in the task and clears the
     * activities above it, and the contact is passed back as "data".
     */
    fun backAction() {
        val intent = Intent(this, MailDialogActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("data", contactModel)
        this.startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        // The picker gets the first chance to consume back, for example to leave a nested state;
        // false from it, or no picker at all, returns to the dialog.
        val f = mNewMessageFragmentRef.get()
        f?.let {
            if (!f.onBackPressed()) {
                backAction()
            }
        } ?: backAction()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        noExtendedPlayer(true)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_talk_members)

        // Unlike SharedZoneActivity, the layout is already set before this check.
        if (!AppAccountManager.getInstance().isAuth) {
            val intent = Intent(this, AuthenticatorActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            this.startActivity(intent)
            finish()
            return
        }

        isTop = false

        contactModel = intent.getParcelableExtra("contact")

        // A missing "contact" extra skips all setup and finishes the activity.
        contactModel?.let { contact ->
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            // parseColor throws IllegalArgumentException if the stored color string cannot be
            // parsed.
            toolbar.background = ColorDrawable(
                Color.parseColor(
                    SpacesApp.getInstance().topPanelCounterModel.color
                )
            )
            toolbar.setNavigationOnClickListener { onBackPressed() }
            toolbar.navigationContentDescription = SpacesApp.s(R.string.back)
            val menuButton = toolbar.findViewById<ImageButton>(R.id.menu_button)
            menuButton.visibility = View.GONE

            val toolbarUpdater = DialogToolbarUpdater(
                toolbar,
                contact
            )
            this.toolbarUpdater = toolbarUpdater
            val titleView = toolbarUpdater.titleView

            val refresh = findViewById<SwipyRefreshLayout>(R.id.membersRefresh)
            refresh.direction = SwipyRefreshLayoutDirection.TOP
            mSwipeRefreshLayout = refresh

            // Picker mode: the user chooses contacts to add as members of this talk.
            if (intent.getBooleanExtra("add_talker", false)) {
                val f = NewMessageFragment()
                val bundle = Bundle()
                bundle.putBoolean("talk_choose", true)
                bundle.putBoolean("select", true)
                f.arguments = bundle
                f.setOnContactSelected(object: NewMessageFragment.OnContactSelected {
                    override fun onContactSelected(contact: ContactModel) {
                        val receivers = contact.getReceivers()
                        // A selection with no receivers closes the screen without sending a
                        // request.
                        if (receivers == null || receivers.isEmpty()) {
                            SpacesApp.runUI {
                                finish()
                            }
                            return
                        }

                        val query = ApiQuery.getAction(
                            "api/mail"
                        )
                        val params = ApiParams()
                        // contactModel is non-null here because this code only runs inside its let
                        // block; each receiver is added under the same repeated "reCeivers" key.
                        params.put("Contact", contactModel!!.outerId)
                        receivers.forEach { params.put("reCeivers", it) }
                        val request = ApiQuery
                            .post(query, "addTalkMembers", params)
                        // The activity only finishes when the request succeeds; otherwise the
                        // picker stays open.
                        request.onSuccess { _, _ ->
                            SpacesApp.runUI {
                                finish()
                            }
                        }
                        request.execute()
                    }

                    override fun onUserListChange(usernames: Set<String>) {}
                })

                // This is committed even when restoring from saved state, so a recreated activity
                // gets a fresh picker with the listener above attached instead of a restored one
                // without it.
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.list, f, FRAGMENT_MEMBERS)
                    .commit()
                mNewMessageFragmentRef = WeakReference(f)
                mSwipeRefreshLayout?.isEnabled = false
            } else {
                // A restored TalkControlFragment is reused by the fragment manager, so a new one
                // is only created on a fresh start.
                if (savedInstanceState == null) {
                    val f = TalkControlFragment()
                    val bundle = Bundle()
                    bundle.putParcelable("contact", contactModel)
                    bundle.putParcelable("info", intent.getParcelableExtra("info"))
                    f.arguments = bundle
                    mSwipeRefreshLayout?.let {
                        f.setRefresher(it)
                    }

                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.list, f, FRAGMENT_MEMBERS)
                        .commit()
                }
            }

            // The contact name is HTML and is rendered as such; the !! throws if the name is null.
            titleView.text = HtmlCompat.fromHtml(contact.name!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
        } ?: finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets the toolbar updater release whatever it holds for this activity.
        toolbarUpdater?.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The subtitle is reloaded on every resume, and the toolbar is updated through
        // SpacesApp.runUI when loading completes.
        contactModel?.loadSubtitle {
            SpacesApp.runUI {
                toolbarUpdater?.updateTalkSubtitle()
            }
        }
    }
}
