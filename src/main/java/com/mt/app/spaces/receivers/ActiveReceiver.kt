/*
 * Keeps the bound GCMService connection in step with connectivity and app activity. onReceive sets
 * the shared mActive flag from network, Wi-Fi supplicant and the package's
 * BECAME_ACTIVE/BECAME_INACTIVE broadcasts, then calls start or schedules stop. All state sits in
 * the companion object, so every receiver instance shares one binder, flag and timer. When the app
 * is online but inactive or signed out, stop is delayed five seconds on a Timer; when offline,
 * stop runs at once on the UI thread.
 */
package com.mt.app.spaces.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.IBinder
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.ObjectViewDetector
import com.mt.app.spaces.classes.OnlineStatusDetector
import com.mt.app.spaces.services.GCMService
import java.util.Timer
import java.util.TimerTask

class ActiveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Connectivity changes also count as active, so a network change sets mActive to true even
        // without a BECAME_ACTIVE broadcast.
        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION || intent.action == WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) {
            mActive = true
        } else if (intent.action == SpacesApp.getInstance().packageName + ".BECAME_ACTIVE") {
            mActive = true
        } else if (intent.action == SpacesApp.getInstance().packageName + ".BECAME_INACTIVE") {
            mActive = false
        }

        val isOnline = SpacesApp.getInstance().isOnline
        if (isOnline && mActive && AppAccountManager.getInstance().isAuth) {
            if (null != mTimer) {
                // purge only drops cancelled tasks from the queue; start then cancels and clears
                // the timer.
                mTimer!!.purge()
            }
            start(context)
        } else {
            synchronized(LOCK) {
                if (null != mTimer) {
                    mTimer!!.cancel()
                }

                if (isOnline) {
                    mTimer = Timer()
                    // The 5000 ms delay lets a quick return to the active state reach start first,
                    // which cancels this timer; stop also rechecks the conditions itself.
                    mTimer!!.schedule(StopTimerTask(), 5000)
                } else {
                    mTimer = null
                    // Offline, stop runs on the UI thread with no delay and no timer is kept.
                    SpacesApp.runUI { stop() }
                }
            }
        }
    }

    private class StopTimerTask : TimerTask() {
        override fun run() {
            stop()
        }
    }

    private fun start(context: Context) {
        if (null != mTimer) {
            mTimer!!.cancel()
        }
        mTimer = null

        synchronized(LOCK) {
            // With a binder already held, the service is only told to connect again. Otherwise
            // bindService creates it, and onServiceConnected calls connect.
            if (null != binder) {
                binder!!.connect()
            } else {
                val intent = Intent(context, GCMService::class.java)
                intent.action = GCMService.ACTION_START
                SpacesApp.getInstance().bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
            }
        }
        OnlineStatusDetector.start()
        ObjectViewDetector.getInstance().start()
    }

    companion object {
        private var binder: GCMService.GCMServiceBinder? = null
        private var mActive = false
        private var mTimer: Timer? = null
        private val LOCK = Any()

        private fun stop() {
            // If the app is active, online and authenticated again before a delayed stop fires,
            // the connection is left up.
            if (mActive && SpacesApp.getInstance().isOnline && AppAccountManager.getInstance().isAuth) return

            synchronized(LOCK) {
                if (null != binder) {
                    // unbindService is called only while a binder is held, and binder is cleared
                    // so the next start binds afresh.
                    SpacesApp.getInstance().unbindService(mConnection)
                    binder = null
                }
            }
            OnlineStatusDetector.stop()
            ObjectViewDetector.getInstance().stop()
        }

        private val mConnection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // Any other binder type is ignored, and binder stays null.
                if (service !is GCMService.GCMServiceBinder) return
                binder = service
                // connect is skipped if the app became inactive or signed out while binding was
                // pending.
                if (mActive && AppAccountManager.getInstance().isAuth) {
                    binder!!.connect()
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // Clearing binder makes the next start call bindService instead of connect.
                synchronized(LOCK) { binder = null }
            }
        }
    }
}
