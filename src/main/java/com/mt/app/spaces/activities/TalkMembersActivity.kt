/*
 * Shows the members of a talk whose ContactModel arrives in the "contact" extra, inside a toolbar
 * tinted with the app's top panel color. onCreate checks for a signed-in account and for the
 * contact, wires the toolbar through DialogToolbarUpdater, and hosts a TalkMembersFragment that
 * gets the same contact and the pull-to-refresh layout. Each onResume reloads the contact's
 * subtitle and redraws it through the updater, which onDestroy releases.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.mail_dialog.fragments.TalkMembersFragment
import com.mt.app.spaces.activities.mail_dialog.utils.DialogToolbarUpdater
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.models.mail.ContactModel
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class TalkMembersActivity : AppActivity() {
    var mToolbarUpdater: DialogToolbarUpdater? = null
    private var mToolbar: Toolbar? = null
    private var mActionBarMenuButton: ImageButton? = null
    private var contactModel: ContactModel? = null
    private var mTitleView: TextView? = null
    private var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        noExtendedPlayer(true)
        super.onCreate(savedInstanceState)
        // Without a signed-in account the login screen replaces the whole task, so Back cannot
        // return here.
        if (!AppAccountManager.getInstance().isAuth) {
            startActivity(
                Intent(this, AuthenticatorActivity::class.java).setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                )
            )
            finish()
            return
        }
        setContentView(R.layout.activity_talk_members)
        isTop = false
        // The contact is required: the updater, the fragment arguments and the title all read it,
        // so the activity closes at once when it is missing.
        contactModel = intent.getParcelableExtra("contact")
        if (contactModel == null) {
            finish()
            return
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The color string from topPanelCounterModel is parsed by Color.parseColor, so it must be
        // in a form that method accepts, such as "#RRGGBB".
        toolbar.background = ColorDrawable(
            Color.parseColor(SpacesApp.getInstance().topPanelCounterModel.color)
        )
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.navigationContentDescription = SpacesApp.s(R.string.back)
        mToolbar = toolbar
        mActionBarMenuButton = toolbar.findViewById(R.id.menu_button)
        if (mActionBarMenuButton != null) {
            mActionBarMenuButton!!.visibility = View.GONE
        }
        mToolbarUpdater = DialogToolbarUpdater(mToolbar!!, contactModel!!)
        mTitleView = mToolbarUpdater!!.titleView
        // On recreation the fragment manager restores the existing fragment under
        // FRAGMENT_MEMBERS, so a new one is only added on the first creation.
        if (savedInstanceState == null) {
            val fragment: TalkMembersFragment
            val arguments: Bundle
            arguments = Bundle()
            arguments.putParcelable("contact", contactModel)
            mSwipeRefreshLayout = findViewById(R.id.membersRefresh)
            fragment = TalkMembersFragment()
            fragment.arguments = arguments
            if (mSwipeRefreshLayout != null) {
                fragment.setRefresher(mSwipeRefreshLayout!!)
            }
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.list, fragment, FRAGMENT_MEMBERS)
                .commit()
        }
        // The name is read as HTML, so markup in it is shown as styled text in the title.
        mTitleView!!.text = HtmlCompat.fromHtml(contactModel!!.name!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mToolbarUpdater != null) {
            mToolbarUpdater!!.onDestroy()
        }
    }

    override fun onResume() {
        super.onResume()
        if (contactModel != null) {
            // The load callback may not run on the main thread, so the subtitle update is posted
            // through SpacesApp.runUI before the toolbar is touched.
            contactModel!!.loadSubtitle {
                SpacesApp.runUI {
                    mToolbarUpdater?.updateTalkSubtitle()
                }
            }
        }
    }

    companion object {
        private const val FRAGMENT_MEMBERS = "members"
    }
}
