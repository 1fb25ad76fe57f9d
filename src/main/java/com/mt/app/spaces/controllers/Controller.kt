/*
 * Sets up Handlers shared by every Controller subclass: database, network and main-thread UI.
 */
package com.mt.app.spaces.controllers

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

import com.mt.app.spaces.SpacesApp

public abstract class Controller<IP, LP> {
    companion object {
        protected var mDbHandler: Handler? = null
        protected var mNetworkHandler: Handler? = null
        protected var mUiHandler: Handler? = null

        init {
            // The database handler stays null when the app has no DB thread, so callers must allow
            // for that.
            SpacesApp.instance.DBthread()?.let {
                mDbHandler = Handler(it.looper)
            }

            // A dedicated low-priority thread keeps network work off the UI thread.
            val networkThread = HandlerThread("ControllerNetworkHandler")
            networkThread.priority = Thread.MIN_PRIORITY
            networkThread.start()
            mNetworkHandler = Handler(networkThread.looper)

            mUiHandler = Handler(Looper.getMainLooper())
        }
    }
}
