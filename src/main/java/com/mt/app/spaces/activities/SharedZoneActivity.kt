/*
 * Hosts a drill-down browser of shared-zone directories, with one SharedZoneFilesFragment per
 * directory in R.id.list and each one pushed onto the back stack under a tag built from its
 * directory id and list type. The starting directory and list type come from the launching intent.
 * Breadcrumb clicks and results from the lookFileFromSZ launcher both go through returnLocation,
 * which unwinds the stack to the requested directory. An optional add-file model from the intent
 * shows an AddFileView and is passed on to every fragment the activity creates.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.shared_zone.fragments.SharedZoneFilesFragment
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.controllers.SharedZoneController
import com.mt.app.spaces.result_contracts.LookFileFromSZResultContract
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.shared_zone.AddFileView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import java.util.ArrayList

class SharedZoneActivity : AppActivity() {

    /**
     * Directory currently shown; it is updated on every push and on every return through
     * returnLocation.
     */
    private var mDirId : Int = 0
    private var mListType: Int = 0
    /**
     * Directory the activity was opened with; returnLocation uses it to decide whether an
     * unmatched target needs a new fragment.
     */
    private var mStartDirId = 0

    private var mSwipeRefreshLayout : SwipyRefreshLayout? = null
    private var mAddFileContainer : LinearLayout? = null
    private var mAddFileModel : SharedZoneController.CheckFileForAddModel? = null
    private var mLocationContainer : LinearLayout? = null
    /**
     * The contract's result is a directory id, and a null result is ignored;
     * registerForActivityResult has to run during construction, before the activity is started.
     */
    val lookFileFromSZ: ActivityResultLauncher<Bundle> = registerForActivityResult(LookFileFromSZResultContract()) {
        it?.let {returnLocation(it)}
    }

    companion object {
        private const val FRAGMENT_FILES = "files"
    }

    /**
     * Example: directory 12 with list type 0 gives the tag "files12:0", and that tag names both
     * the fragment and its back stack entry.
     */
    private fun fragmentTag(dirId: Int, listType: Int): String {
        return "$FRAGMENT_FILES$dirId:$listType"
    }

    // Pops the back stack down to the fragment showing the given directory, opening it if none is found
    private fun returnLocation(dirId: Int) {
        // Walks the entries from the top down; popBackStack is queued and not immediate, so each
        // non-matching entry schedules one pop while the loop still reads entries that have not
        // yet been removed.
        var i = supportFragmentManager.backStackEntryCount - 1
        while (i > -1) {
            val tag = supportFragmentManager.getBackStackEntryAt(i).name
            val f = supportFragmentManager.findFragmentByTag(tag)
            if (f is SharedZoneFilesFragment) {
                if (f.dirId == dirId) {
                    mDirId = dirId
                    break
                } else {
                    supportFragmentManager.popBackStack()
                }
            } else {
                supportFragmentManager.popBackStack()
            }
            i--
        }
        when {
            // Nothing matched and the target is not the start directory: after everything has been
            // popped, the target opens as a new fragment with list type 0. Example: start 5 and
            // target 9 with no fragment for 9 leads to changeWithList(0, 9).
            i == - 1 && dirId != mStartDirId -> {
                changeWithList(0, dirId)
            }
            // Nothing matched but the target is the start directory: only the current id is reset,
            // and no fragment is pushed.
            i == - 1 -> {
                mDirId = mStartDirId
            }
        }
    }

    fun addLocation(items : ArrayList<LocationView.LocationItem>) {
        mLocationContainer?.let {
            it.removeAllViews()
            val v = LocationView(this, items, 3)
            // Tapping a breadcrumb item returns to that item's directory through the same
            // unwinding as an activity result.
            v.setClickCommand {
                returnLocation(it)
            }
            it.addView(v)
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Pushes a new directory fragment; commitAllowingStateLoss lets this run after state has been
     * saved, at the cost of the transaction possibly being lost on restore.
     */
    fun changeWithList(listType: Int, dirId: Int) {
        val f = SharedZoneFilesFragment()
        mDirId = dirId
        mListType = listType
        val bundle = Bundle()
        bundle.putInt("list_id", mDirId)
        bundle.putInt("list_type", mListType)
        // The add-file model may be null, just as in onCreate.
        bundle.putParcelable("add_info", mAddFileModel)
        f.arguments = bundle
        mSwipeRefreshLayout?.let {
            f.setRefresher(it)
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.list, f, fragmentTag(mDirId, mListType))
            .addToBackStack(fragmentTag(mDirId, mListType))
            .commitAllowingStateLoss()
    }

    /**
     * Has no effect when the intent carried no add-file model, because the container is only
     * assigned in that case.
     */
    fun hideAddInfo() {
        SpacesApp.runUI {
            mAddFileContainer?.let {
                it.visibility = View.GONE
            }
        }
    }

    fun showAddInfo() {
        SpacesApp.runUI {
            mAddFileContainer?.let {
                it.visibility = View.VISIBLE
            }
        }
    }

    override fun onBackPressed() {
        // One entry means only the first directory fragment remains, so back leaves the activity
        // rather than emptying R.id.list.
        if (supportFragmentManager.backStackEntryCount == 1) {
            if (isTaskRoot)
                onLastActivityFinish()
            else
                finish()
        } else {
            // The fragment being left is stopped before the pop.
            val f = supportFragmentManager.fragments.last()
            (f as? SharedZoneFilesFragment)?.let {
                f.stop()
            }

            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so an unauthenticated launch inflates nothing and goes
        // straight to the login screen.
        if (!AppAccountManager.getInstance().isAuth) {
            val intent = Intent(this, AuthenticatorActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            this.startActivity(intent)
            finish()
            return
        }
        setContentView(R.layout.activity_shared_zone)

        mDirId = intent.getIntExtra("list_id", 0)
        mListType = intent.getIntExtra("list_type", 0)
        mStartDirId = mDirId

        mLocationContainer = findViewById<LinearLayout>(R.id.location_container)
        mSwipeRefreshLayout = findViewById(R.id.sharedZoneRefresh)
        mAddFileModel = intent.getParcelableExtra("add_info")

        mAddFileModel?.let {
            val c = findViewById<LinearLayout>(R.id.add_file_container)
            c.addView(AddFileView(this, it))
            mAddFileContainer = c
        }

        // On recreation the fragment manager restores the existing stack, so the first fragment is
        // only added on a fresh start.
        if (savedInstanceState == null) {


            val f = SharedZoneFilesFragment()
            val bundle = Bundle()
            bundle.putInt("list_id", mDirId)
            bundle.putInt("list_type", mListType)
            bundle.putParcelable("add_info", mAddFileModel)
            f.arguments = bundle
            mSwipeRefreshLayout?.let {
                f.setRefresher(it)
            }

            supportFragmentManager.beginTransaction()
                .replace(R.id.list, f, fragmentTag(mDirId, mListType))
                .addToBackStack(fragmentTag(mDirId, mListType))
                .commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops view references so they are not kept past the activity's lifetime.
        mSwipeRefreshLayout = null
        mAddFileContainer = null
        mLocationContainer = null
    }
}
