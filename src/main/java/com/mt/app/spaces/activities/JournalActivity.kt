/*
 * Shows one JournalFragment in R.id.container, first built from the launching intent and later
 * swapped by loadFragmentWith for one with explicit mode, sort and filter values, pushed onto the
 * back stack. mFragment points at the fragment on screen and mOldFragment at the one it replaced.
 * onExitFromShutup uses mOldFragment to step back to that fragment. Unauthenticated users are sent
 * to AuthenticatorActivity before any layout is set. A new intent with the top_click extra resets
 * the screen through resetActivity.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.journal.fragments.JournalFragment
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.WeakEqReference
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class JournalActivity : AppActivity() {
    /**
     * Both references are read through get(), and every reader checks the result for null before
     * using it.
     */
    var mFragment = WeakEqReference<JournalFragment>(null)
    var mOldFragment = WeakEqReference<JournalFragment>(null)
    var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    var mRootView: View? = null

    private fun runFragment() {
        val fragment = JournalFragment()
        // Each extra is copied only when hasExtra finds it, so the defaults given to getIntExtra
        // are never used and an absent extra stays absent from the arguments.
        if (intent != null) {
            val args = Bundle()
            if (intent.hasExtra("sort")) {
                args.putInt("sort", intent.getIntExtra("sort", 2))
            }
            if (intent.hasExtra("filter")) {
                args.putInt("filter", intent.getIntExtra("filter", 0))
            }
            if (intent.hasExtra("mode")) {
                args.putInt("mode", intent.getIntExtra("mode", 0))
            }
            fragment.arguments = args
        }
        // The refresh layout exists only after onCreate has looked it up, which is why onCreate
        // calls runFragment last.
        if (mSwipeRefreshLayout != null) {
            fragment.setRefresher(mSwipeRefreshLayout!!)
        }
        val transaction = supportFragmentManager.beginTransaction()
        // No back stack entry is added here, so this fragment is the base that later back presses
        // and pops return to.
        transaction.replace(R.id.container, fragment, FRAGMENT_LIST).commit()
        mFragment = WeakEqReference(fragment)
    }

    fun loadFragmentWith(mode: Int, sort: Int, filter: Int) {
        // Remembers the fragment on screen before it is replaced, so onExitFromShutup can make it
        // current again.
        mOldFragment = WeakEqReference(mFragment.get())
        val fragment = JournalFragment()
        val args = Bundle()
        args.putInt("mode", mode)
        args.putInt("sort", sort)
        args.putInt("filter", filter)
        fragment.arguments = args
        if (mSwipeRefreshLayout != null) {
            fragment.setRefresher(mSwipeRefreshLayout!!)
        }
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        // Unlike runFragment, this adds a back stack entry, so a back press or popBackStack undoes
        // the replace.
        transaction.replace(R.id.container, fragment, FRAGMENT_LIST).addToBackStack(null).commit()
        mFragment = WeakEqReference(fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The early return skips setContentView, so mSwipeRefreshLayout and mRootView stay null
        // and no fragment is built.
        if (!AppAccountManager.getInstance().isAuth) {
            val intent = Intent(this, AuthenticatorActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return
        }
        setContentView(R.layout.activity_journal)
        mSwipeRefreshLayout = findViewById(R.id.journalRefresh)
        mRootView = findViewById(R.id.root)
        runFragment()
    }

    fun onExitFromShutup() {
        val fragment = mOldFragment.get()
        if (fragment != null) {
            val fm = supportFragmentManager
            // Removes the remembered fragment and then pops the entry pushed by loadFragmentWith.
            // Clearing mOldFragment makes a second call find null and do nothing.
            fm.beginTransaction().remove(fragment).commit()
            fm.popBackStack()
            mFragment = WeakEqReference(fragment)
            mOldFragment = WeakEqReference(null)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.extras != null) {
            // getBoolean returns false when the key is missing, so only an explicit true triggers
            // the reset.
            if (intent.extras!!.getBoolean("top_click")) {
                resetActivity()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mRootView!!.requestFocus()
    }

    fun resetActivity() {
        // Steps back first, so the reset below applies to the restored fragment rather than the
        // one being left.
        onExitFromShutup()
        val fragment = mFragment.get()
        fragment?.reset()
        mSwipeRefreshLayout!!.isEnabled = true
    }

    companion object {
        private const val FRAGMENT_LIST = "list"
    }
}
