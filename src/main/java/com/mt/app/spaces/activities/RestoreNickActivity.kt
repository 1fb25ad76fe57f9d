package com.mt.app.spaces.activities

import android.os.Bundle
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.restore_nick.fragments.RestoreNickFragment

class RestoreNickActivity : AppActivity() {
    var fragment: RestoreNickFragment? = null

    /**
     * The fragment may consume back. If it returns false, or no fragment is held, default handling
     * runs.
     */
    override fun onBackPressed() {
        if (fragment == null || !fragment!!.OnBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        isNeedSideMenu = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // On recreation the fragment manager restores the fragment itself, so none is added. The
        // fragment field then takes the restored fragment, so back still reaches it.
        if (savedInstanceState == null) {
            fragment = RestoreNickFragment()
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, fragment!!, null)
                    .commit()
        } else {
            fragment = supportFragmentManager.findFragmentById(android.R.id.content) as? RestoreNickFragment
        }
    }
}
