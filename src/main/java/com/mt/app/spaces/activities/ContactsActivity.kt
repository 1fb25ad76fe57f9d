/*
 * Shows either the contacts list or a contact picker in one container and keeps them in step with
 * incoming intents. onCreate sends unauthenticated users to login. Otherwise it opens the picker
 * for choosing talk members or builds the first ContactsFragment, passing share data along when a
 * "send" extra is present. mFragment tracks the current list fragment and is cleared through
 * fragmentDestroyed, while newMessageBlock and the weak picker reference decide how back presses
 * are handled. onNewIntent clears the back stack and rebuilds the list for the new intent.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.Button
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.contacts.fragments.ContactsFragment
import com.mt.app.spaces.activities.contacts.fragments.NewMessageFragment
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.models.mail.ContactModel
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import java.lang.ref.WeakReference

/**
 * Hosts the contacts list fragment and listens for Observation events ACTION_MAIL_CONTACT_TYPE_CHANGE and ACTION_MAIL_CONTACT_SWAP to refresh its
 * counters.
 */
class ContactsActivity : AppActivity(), Observation.OnActionListener {

    private var mRootView: View? = null
    var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    private var newMessageBlock = false
    private var mResumed = false
    private var mSend = false
    private var mSendKey: String? = null

    private var mNewContactBtn: Button? = null
    private var mFragment: ContactsFragment? = null
    private var mNewMessageFragmentRef: WeakReference<NewMessageFragment>? = null


    /**
     * Replaces the container with a new list fragment; a negative list leaves the fragment's own
     * list value. The first fragment is not added to the back stack, so pressing back from it
     * finishes the activity.
     */
    private fun runFragment(list: Int, position: Int, first: Boolean = false) {

        mFragment = ContactsFragment()
        mFragment!!.position = position

        if (list > -1)
            mFragment?.list = list

        mSwipeRefreshLayout?.let {
            mFragment!!.setRefresher(it)
        }

        mFragment?.arguments = this.setSendData(Bundle())

        val transaction = supportFragmentManager.beginTransaction()
        // The tag comes from tagList, so list 6 and list 0 both get the tag list0.
        transaction.replace(
            R.id.container, mFragment!!, FRAGMENT_LIST + tagList(list))

        if (!first)
            transaction.addToBackStack(null)

        transaction.commit()

        // The new-contact button opens the picker with an empty bundle, so the talk-selection mode
        // is off.
        mNewContactBtn!!.setOnClickListener { openContactList(Bundle()) }
    }

    /**
     * Name and contact id are moved from the intent and then removed, so only the first fragment
     * built after an intent arrives receives them.
     */
    private fun setSendData(bundle: Bundle): Bundle {

        if (intent.hasExtra("name")) {

            bundle.putString("name", intent.getStringExtra("name"))

            intent.removeExtra("name")

        }

        if (intent.hasExtra("contact_id")) {

            bundle.putInt("contact_id", intent.getIntExtra("contact_id", 0))

            intent.removeExtra("contact_id")

        }

        // With no send key, only name and contact id are passed on. Otherwise the key chooses
        // which shared payload is copied: one image, an image list or text. Any other key passes
        // only the key itself.
        if (!mSend) {

            return bundle

        }

        bundle.putString("send", mSendKey)

        when (mSendKey) {

            "image" -> bundle
                .putParcelable("image", intent.getParcelableExtra("image"))

            "images" -> bundle.putParcelableArrayList(
                "images",
                intent.getParcelableArrayListExtra("images"))

            "text" -> bundle.putString(
                "text", intent.getStringExtra("text"))

        }

        return bundle
    }

    /**
     * tagList(6) returns 0, and every other value is returned unchanged.
     */
    private fun tagList(list: Int): Int {
        return if (list == 6) 0 else list
    }

    /**
     * Called by a fragment as it goes away; the identity check stops an older fragment from
     * clearing a newer one that has already replaced it.
     */
    fun fragmentDestroyed(fragment: ContactsFragment) {
        if (fragment == mFragment)
            mFragment = null
    }

    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            // Counters refresh only for those two events, and only while a fragment exists.
            Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE, Observation.ACTION_MAIL_CONTACT_SWAP -> if (mFragment != null)
                mFragment!!.updateCounters()

        }
    }

    override fun onBackPressed() {
        // The picker first steps back out of a group or the talk selection
        if (newMessageBlock && mNewMessageFragmentRef?.get()?.onBackPressed() == true) return
        super.onBackPressed()

        if (mNewContactBtn != null)
            mNewContactBtn!!.visibility = View.VISIBLE

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Redraws only a fragment whose view exists.
        if (mFragment?.view != null && mFragment != null)
            mFragment!!.redraw()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clears the task and starts login, then returns before any layout or listener is set up.
        if (!AppAccountManager.getInstance().isAuth) {
            val intent = Intent(this, AuthenticatorActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
            return
        }

        setContentView(R.layout.activity_contacts)
        mSwipeRefreshLayout = findViewById(R.id.contactsRefresh)
        mNewContactBtn = findViewById(R.id.new_contact_btn) as Button?
        mSendKey = intent.getStringExtra("send")

        // mSend is set only for a non-empty send key; null and empty both mean there is nothing to
        // share.
        if (!TextUtils.isEmpty(mSendKey))
            mSend = true

        val list = intent.getIntExtra("list", 0)
        mRootView = findViewById(R.id.root)

        Observation.getInstance()
            .addListener(this, Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE)
        Observation.getInstance()
            .addListener(this, Observation.ACTION_MAIL_CONTACT_SWAP)

        val talkChoose = intent.getStringExtra("user")

        // A non-empty user extra opens the picker in talk-selection mode, with min_size taken from
        // the intent (0 when absent). The method then returns, so no ContactsFragment is built.
        if (!TextUtils.isEmpty(talkChoose)) {

            val args = Bundle()
            args.putBoolean("talk_choose", true)
            args.putBoolean("select", true)

            args.putString("name", talkChoose)

            args.putInt("min_size", intent.getIntExtra("min_size", 0))

            openContactList(args)
            return

        }

        when {

            mSend -> {

                setTitle(R.string.choose_contact)
                runFragment(list, 0, true)

            }

            else -> {

                runFragment(list, 0, true)
                invalidateOptionsMenu()

            }

        }

    }

    override fun onDestroy() {
        super.onDestroy()

        Observation.getInstance()
            .removeListener(this)

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Send state is read again from the new intent before the reset, so setSendData sees it.
        mSendKey = intent.getStringExtra("send")
        mSend = !TextUtils.isEmpty(mSendKey)
        resetActivity()

    }

    override fun onPause() {
        super.onPause()
        mResumed = false

        if (mFragment != null)
            // Ends any running search in the list when the screen leaves the foreground.
            mFragment!!.endSearch()

    }

    override fun onResume() {
        super.onResume()

        if (mRootView != null)
            mRootView!!.requestFocus()

        mResumed = true

    }

    /**
     * The picker goes on the back stack. While it is shown, pull-to-refresh is disabled and the
     * new-contact button is hidden.
     */
    fun openContactList(args: Bundle) {

        val fragment = NewMessageFragment()
        fragment.arguments = args

        fragment.setOnContactSelected(object : NewMessageFragment.OnContactSelected {
            override fun onContactSelected(contact: ContactModel) {
                val i = Intent(this@ContactsActivity, MailDialogActivity::class.java)
                i.putExtra("data", contact as Parcelable)
                // With CLEAR_TOP, if a mail dialog already exists in the task, the activities
                // above it are removed instead of a second dialog being stacked.
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                fragment.startActivity(i)
            }

            override fun onUserListChange(usernames: Set<String>) {
                //Nothing
            }
        })

        supportFragmentManager.beginTransaction().replace(R.id.container, fragment, FRAGMENT_LIST).addToBackStack(null).commit()

        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout!!.isEnabled = false

        if (mNewContactBtn != null)
            mNewContactBtn!!.visibility = View.GONE

        newMessageBlock = true
        // The weak reference lets the picker be released once its fragment is gone; onBackPressed
        // then falls through to the normal back handling.
        mNewMessageFragmentRef = WeakReference(fragment)

    }

    /**
     * Queues one pop for each back stack entry, then commits list 0 as the root fragment. The pops
     * are queued first, so they run before the new replace.
     */
    fun resetActivity() {

        newMessageBlock = false

        if (mNewContactBtn != null)
            mNewContactBtn!!.visibility = View.VISIBLE

        val count = supportFragmentManager.backStackEntryCount

        for (i in 0 until count) {
            supportFragmentManager.popBackStack()
        }

        runFragment(0, 0, true)

        invalidateOptionsMenu()
    }

    fun updateList(list: Int) {

        // List switches are ignored unless the activity is resumed, so no fragment transaction
        // starts in the background.
        if (!mResumed)
            return

        runFragment(list, 0)

        invalidateOptionsMenu()

    }

    companion object {

        private const val FRAGMENT_LIST = "list"
    }

}
