/*
 * Receives VIEW intents, whether at launch or re-delivered to a running instance. It forwards the
 * link's string form to MainActivity.redirectOnClick, then finishes without a transition
 * animation.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.mt.app.spaces.activities.main.MainActivity

/**
 * Активность для обработки диплнинков
 */

class DeepLinkingActivity : AppActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        redirect(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        redirect(intent)
    }

    fun redirect(intent: Intent) {
        if (Intent.ACTION_VIEW == intent.action) {
            val data = intent.data
            if (data != null) {
                val linking = data.toString()
                // Only a non-empty link leads to the redirect and finish; any other intent leaves
                // this activity open.
                if (!TextUtils.isEmpty(linking)) {
                    MainActivity.redirectOnClick(this, linking, 0, false)
                    overridePendingTransition(0, 0)
                    finish()
                }
            }
        }
    }
}
