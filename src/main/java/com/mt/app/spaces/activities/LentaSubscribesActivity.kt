/*
 * Shows a LentaSubscribesFragment in R.id.container, passing on the optional "list" extra and the
 * swipe refresh layout. Unauthenticated users are redirected to AuthenticatorActivity before any
 * layout is set.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.lenta_subscribes.fragments.LentaSubscribesFragment
import com.mt.app.spaces.classes.AppAccountManager
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class LentaSubscribesActivity : AppActivity() {
    var mFragment: LentaSubscribesFragment? = null
    var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    var mRootView: View? = null

    private fun runFragment() {
        mFragment = LentaSubscribesFragment()
        if (intent != null) {
            val args = Bundle()
            if (intent.hasExtra("list")) {
                args.putInt("list", intent.getIntExtra("list", 0))
            }
            mFragment!!.arguments = args
        }
        // The refresh layout must already be looked up, so onCreate calls runFragment only after
        // findViewById.
        mFragment!!.setRefresher(mSwipeRefreshLayout!!)
        val ft = supportFragmentManager.beginTransaction()
        // Replaced without a back stack entry, so this fragment is the base of the container.
        ft.replace(R.id.container, mFragment!!, FRAGMENT_LIST).commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The early return leaves mSwipeRefreshLayout and mRootView null and builds no fragment.
        if (!AppAccountManager.getInstance().isAuth) {
            val intent = Intent(this, AuthenticatorActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return
        }
        setContentView(R.layout.activity_lenta_subscribes)
        mSwipeRefreshLayout = findViewById(R.id.lentaSubscribesRefresh)
        mRootView = findViewById(R.id.root)
        runFragment()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // mRootView is set in onCreate from R.id.root.
        mRootView!!.requestFocus()
    }

    companion object {
        private const val FRAGMENT_LIST = "list"
    }
}
