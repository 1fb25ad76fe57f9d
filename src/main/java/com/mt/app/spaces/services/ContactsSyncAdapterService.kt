/*
 * Binds the sync framework to one SyncContactsAdapter kept in the companion object. onCreate
 * builds it lazily under LOCK, so each later bind, even from a new service instance, gets that
 * adapter's binder.
 */
package com.mt.app.spaces.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.mt.app.spaces.adapters.SyncContactsAdapter

class ContactsSyncAdapterService : Service() {

    companion object {
        private var sSyncAdapter: SyncContactsAdapter? = null
        private val LOCK = Any()
    }

    override fun onCreate() {
        synchronized(LOCK) {
            if (sSyncAdapter == null) {
                sSyncAdapter = SyncContactsAdapter(applicationContext, true)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // onCreate runs before onBind, so the adapter is set by this point.
        return sSyncAdapter!!.syncAdapterBinder
    }
}
