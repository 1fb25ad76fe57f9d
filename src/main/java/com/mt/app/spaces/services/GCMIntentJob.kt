/*
 * Copies every extra of its start intent into an intent for GCMService, starting it as a
 * foreground service on Android O and later and as a plain service before; it does nothing while
 * the app is in the foreground.
 */
package com.mt.app.spaces.services

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import com.mt.app.spaces.SpacesApp

class GCMIntentJob : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (SpacesApp.mInstance != null && SpacesApp.instance.isForeground) {
            return START_NOT_STICKY
        }

        val intent1 = Intent(SpacesApp.instance, GCMService::class.java)
        if (intent != null) {
            intent1.putExtras(intent)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SpacesApp.instance.startForegroundService(intent1)
        } else {
            SpacesApp.instance.startService(intent1)
        }
        return START_NOT_STICKY
    }
}
