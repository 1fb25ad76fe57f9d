package com.mt.app.spaces.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.consts.Const

/**
 * Registered by MainActivity while it is resumed. Losing the network shows a toast; getting it
 * back while the error page is up loads the page again, as the refresh button does.
 */
class ConnectionChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = SpacesApp.getInstance()
        // The broadcast that comes at once on registering reports the current state, not a change.
        if (app.firstInternetState) {
            app.firstInternetState = false
            return
        }
        if (!app.isOnline) {
            app.showToast(Const.ERROR_DESCR.NOT_AVAIL, Toast.LENGTH_SHORT)
        } else if (context is MainActivity && context.flipper?.displayedChild == 1) {
            context.flipper!!.displayedChild = 0
            context.errorRefresh = true
            context.webview?.let { it.loadUrl(it.url ?: Const.getDomain()) }
        }
    }
}
