/*
 * Hosts one Fragment at a time, named by class in the intent, so screens can be opened without an
 * activity of their own. The companion's start methods either build an intent carrying the class
 * name and an "extra_bundle" of arguments, or, when already called from a WrapActivity, swap the
 * fragment in place through startFragment. startFragment replaces the container's content,
 * attaches the pull-to-refresh view to RecyclerFragments and sets the title. mEmpty tracks whether
 * a fragment was ever shown: the first one is not put on the back stack, so goBack finishes the
 * activity instead of leaving an empty container.
 */
package com.mt.app.spaces.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.mt.app.spaces.R
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.interfaces.FragmentForWrap
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class WrapActivity : AppActivity(),
    FragmentManager.OnBackStackChangedListener {
    private var mOnCreateOptionsMenuListener: OnCreateOptionsMenuListener? = null
    private var mOnOptionsItemSelectedListener: OnOptionsItemSelectedListener? = null
    private var mEmpty = true

    /**
     * One back stack entry is popped per call; with none left the activity closes.
     */
    fun goBack() {
        val entryCount = supportFragmentManager.backStackEntryCount
        if (entryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    override fun onBackStackChanged() {}
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate so that the views and action bar are built
        // with it; 0 means keep the default theme.
        val extraBundle = intent.getBundleExtra("extra_bundle")
        if (extraBundle != null) {
            val style = extraBundle.getInt("style", 0)
            if (style != 0) {
                setTheme(style)
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportFragmentManager.addOnBackStackChangedListener(this)
        if (savedInstanceState == null) {
            // The extra holds a fully qualified class name, loaded by reflection; an unknown name
            // is only logged, leaving the container empty.
            val fragmentName = intent.getStringExtra(FRAGMENT)!!
            if (!TextUtils.isEmpty(fragmentName)) {
                try {
                    val fragmentClass =
                        Class.forName(fragmentName) as Class<out Fragment>
                    startFragment(fragmentClass, intent.getBundleExtra("extra_bundle"))
                } catch (e: ClassNotFoundException) {
                    Log.e("ERROR", e.toString())
                }
            }
        } else {
            // Restores mEmpty so that after recreation the next startFragment keeps adding back
            // stack entries.
            mEmpty = savedInstanceState.getBoolean("empty", mEmpty)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_SHOW_TITLE)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // A registered listener may handle the menu; otherwise, or when it returns false, the
        // default handling decides.
        val created = mOnCreateOptionsMenuListener != null && mOnCreateOptionsMenuListener!!.onCreateOptionsMenu(menu)
        return created || super.onCreateOptionsMenu(menu)
    }

    /**
     * Called by a hosted fragment when it resumes, so the title, subtitle and side menu follow
     * whichever fragment is now on screen, including one shown again by popping the back stack.
     */
    fun onFragmentResume(fragment: FragmentForWrap) {
        title = fragment.title
        setSubtitle(fragment.subtitle)
        isTop = fragment.isTop
        isNeedSideMenu = fragment.isNeedSideMenu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val selected =
            mOnOptionsItemSelectedListener != null && mOnOptionsItemSelectedListener!!.onOptionsItemSelected(item)
        return selected || super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("empty", mEmpty)
    }

    /**
     * The fragment is created through its no-argument constructor; any failure there or in the
     * transaction is logged and the current screen stays as it was.
     */
    fun startFragment(fragmentClass: Class<out Fragment>, bundle: Bundle?) {
        try {
            val fragment = fragmentClass.newInstance()
            fragment.arguments = bundle
            val refresher: SwipyRefreshLayout = findViewById(R.id.refresh)
            if (fragment is RecyclerFragment) {
                fragment.setRefresher(refresher)
            } else {
                // Only RecyclerFragments drive the shared pull-to-refresh view, so it is turned
                // off for every other fragment.
                refresher.isEnabled = false
            }
            val fragmentTag = tag(fragmentClass)
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, fragment, fragmentTag)
                .also {
                    // For example, the first fragment is committed with mEmpty true and gets no
                    // entry; a second one does, so Back returns to the first.
                    if (!mEmpty) {
                        it.addToBackStack(fragmentTag)
                    }
                }.commit()
            // Listeners belonging to the old fragment are dropped and the menu rebuilt so it no
            // longer handles the new screen's menu.
            mOnOptionsItemSelectedListener = null
            mOnCreateOptionsMenuListener = null
            invalidateOptionsMenu()
            if (fragment is FragmentForWrap) {
                val wrap = fragment
                title = wrap.title
            } else {
                setTitle(R.string.app_name)
            }
            mEmpty = false
        } catch (e: Exception) {
            Log.e("ERROR", e.toString())
        }
    }

    interface OnCreateOptionsMenuListener {
        fun onCreateOptionsMenu(menu: Menu): Boolean
    }

    interface OnOptionsItemSelectedListener {
        fun onOptionsItemSelected(item: MenuItem): Boolean
    }

    companion object {
        private const val FRAGMENT = "fragment"
        /**
         * For example, called from another activity with force false, a new WrapActivity is
         * launched with FLAG_ACTIVITY_CLEAR_TOP; called from a WrapActivity with force false, the
         * fragment is swapped in the same activity and gets a back stack entry.
         */
        @JvmOverloads
        fun start(
            context: Context,
            bundle: Bundle?,
            fragmentClass: Class<out Fragment>,
            force: Boolean = false,
            clearTop: Boolean = false
        ) {
            val isThisActivity = context is WrapActivity
            if (!isThisActivity || force) {
                val intent = Intent(context, WrapActivity::class.java)
                if (!isThisActivity || clearTop) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                intent.putExtra(FRAGMENT, fragmentClass.name)
                intent.putExtra("extra_bundle", bundle)
                context.startActivity(intent)
            } else {
                (context as WrapActivity).startFragment(fragmentClass, bundle)
            }
        }

        /**
         * Builds the same intent as start without launching it; context may be null, in which case
         * CLEAR_TOP is always added.
         */
        @JvmStatic
        fun getStartIntent(
            context: Context?,
            bundle: Bundle?,
            fragmentClass: Class<out Fragment>,
            clearTop: Boolean
        ): Intent {
            val intent = Intent(context, WrapActivity::class.java)
            if (context !is WrapActivity || clearTop) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            intent.putExtra(FRAGMENT, fragmentClass.name)
            intent.putExtra("extra_bundle", bundle)
            return intent
        }

        /**
         * Launches for a result; when a fragment is given the result is delivered to it, else to
         * the activity, and with neither nothing is started.
         */
        fun start(
            context: Context?,
            bundle: Bundle?,
            fragmentClass: Class<out Fragment>,
            requestCode: Int,
            fragment: Fragment?
        ) {
            val intent = Intent(context, WrapActivity::class.java)
            intent.putExtra(FRAGMENT, fragmentClass.name)
            intent.putExtra("extra_bundle", bundle)
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode)
            } else if (context is AppCompatActivity) {
                context.startActivityForResult(intent, requestCode)
            }
        }

        /**
         * The tag is "fragment" followed by the class's hash code, or just "fragment" when the
         * class is null.
         */
        fun tag(fragmentClass: Class<out Fragment>?): String {
            val builder = StringBuilder()
            builder.append("fragment")
            if (fragmentClass != null) {
                builder.append(fragmentClass.hashCode())
            }
            return builder.toString()
        }
    }
}
