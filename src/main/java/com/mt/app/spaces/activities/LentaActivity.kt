/*
 * Shows one LentaFragment in R.id.container. Every fragment it builds shares the AdsHub created in
 * onCreate, and the hub is paused, resumed and destroyed with the activity. The first fragment
 * takes its author and sort from the intent and a per-user stored sort. changeWithAuthor pushes an
 * author-filtered fragment onto the back stack. A back stack listener keeps mFragment equal to
 * what is shown, and isCurrentFragment compares against it. Unauthenticated users are redirected
 * to AuthenticatorActivity.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.os.Bundle
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.lenta.fragments.LentaFragment
import com.mt.app.spaces.classes.AdsHub
import com.mt.app.spaces.classes.AppAccountManager
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class LentaActivity : AppActivity() {
    var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    private var mAdsHub: AdsHub? = null
    private var mFragment: LentaFragment? = null
    /**
     * An authorId of 0 means no author filter; resetActivity sets it back to 0.
     */
    var authorId = 0
    var authorType = 0
    var sort = 0

    private fun runFragment() {
        // mAdsHub must already be set, so onCreate creates it before calling runFragment.
        mFragment = LentaFragment(mAdsHub)
        if (intent != null) {
            val args = Bundle()
            if (intent.hasExtra("author_id")) {
                authorId = intent.getIntExtra("author_id", 0)
                authorType = intent.getIntExtra("author_type", 0)
                args.putInt("author_id", authorId)
                args.putInt("author_type", authorType)
            }
            val preferences = SpacesApp.getInstance().sharedPreferences
            val user = SpacesApp.getInstance().user
            // The key is per user, e.g. userId 42 reads "lenta_sort_42". A user must be present,
            // or the !! throws.
            val defSort = preferences.getInt("lenta_sort_" + user!!.userId, 0)
            // the stored sort is used only if it is a known value
            sort = if (!listOf(0, 2).contains(defSort)) {
                // An intent "sort" extra wins in both branches. E.g. stored 2 with no extra gives
                // 2, while stored 5 with no extra gives 0.
                intent.getIntExtra("sort", 0)
            } else {
                intent.getIntExtra("sort", defSort)
            }
            args.putInt("sort", sort)
            mFragment!!.arguments = args
        }
        if (mSwipeRefreshLayout != null) {
            mFragment!!.setRefresher(mSwipeRefreshLayout!!)
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, mFragment!!, FRAGMENT_LIST).commit()
    }

    fun changeWithAuthor(type: Int, id: Int) {
        // Unlike runFragment, this puts no "sort" into the arguments.
        mFragment = LentaFragment(mAdsHub)
        authorId = id
        authorType = type
        val args = Bundle()
        args.putInt("author_id", authorId)
        args.putInt("author_type", authorType)
        mFragment!!.arguments = args
        if (mSwipeRefreshLayout != null) {
            mFragment!!.setRefresher(mSwipeRefreshLayout!!)
        }
        val fragment = mFragment
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        // The back stack entry lets a back press return to the previous fragment; the listener in
        // onCreate then points mFragment at it again.
        transaction.replace(R.id.container, fragment!!, FRAGMENT_LIST).addToBackStack(null).commit()
    }

    fun isCurrentFragment(fragment: LentaFragment): Boolean {
        // Compares with the fragment last set by runFragment, changeWithAuthor or the back stack
        // listener.
        return mFragment == fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!AppAccountManager.getInstance().isAuth) {
            val intent = Intent(this, AuthenticatorActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return
        }
        setContentView(R.layout.activity_lenta)
        // Created before runFragment because every LentaFragment receives this hub in its
        // constructor.
        mAdsHub = AdsHub(this, 1)
        mSwipeRefreshLayout = findViewById(R.id.lentaRefresh)
        supportFragmentManager.addOnBackStackChangedListener {
            // Re-reads the container after every back stack change; the result is null when the
            // container holds no fragment.
            mFragment = supportFragmentManager.findFragmentById(R.id.container) as LentaFragment?
        }
        runFragment()
    }

    override fun onDestroy() {
        super.onDestroy()
        // mAdsHub is still null when onCreate returned early for an unauthenticated user.
        if (mAdsHub != null) {
            mAdsHub!!.destroy()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.extras != null) {
            if (intent.extras!!.getBoolean("top_click")) {
                resetActivity()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mAdsHub!!.pause()
    }

    override fun onResume() {
        super.onResume()
        contentLayout!!.requestFocus()
        mAdsHub!!.resume()
    }

    fun resetActivity() {
        if (mFragment != null) {
            mFragment!!.reset()
        }
        // Only the remembered author fields are cleared; the fragment is reset above, not
        // replaced.
        if (authorId > 0) {
            authorType = 0
            authorId = 0
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout!!.isEnabled = true
        }
    }

    companion object {
        private const val FRAGMENT_LIST = "list"
    }
}
