package com.mt.app.spaces.classes

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import com.mt.app.spaces.SpacesApp

/**
 * Connectivity broadcasts no longer reach ActiveReceiver, so on every network gain or loss the
 * app's current state is sent to it again; it then connects or stops by isOnline.
 */
class SpacNetworkCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        notifyActiveReceiver()
    }

    override fun onLost(network: Network) {
        notifyActiveReceiver()
    }

    private fun notifyActiveReceiver() {
        val app = SpacesApp.getInstance()
        val intent = Intent()
        intent.action = app.packageName + if (app.isForeground) ".BECAME_ACTIVE" else ".BECAME_INACTIVE"
        app.sendBroadcast(intent, "com.mt.spcs.permission.ACCESS_DATA")
    }
}
