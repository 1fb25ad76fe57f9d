/*
 * Forwards each received broadcast to FCMWorker: every extra is copied as a string into
 * WorkManager input data and enqueued as one-time unique work.
 */
package com.mt.app.spaces.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.mt.app.spaces.services.FCMWorker

class NotificationReceiver : BroadcastReceiver() {
    @Volatile
    private var jobId = 0

    override fun onReceive(context: Context, intent: Intent) {
        val dataBuilder = Data.Builder()
        // Requires an intent with extras. getString yields null for any extra that is not a
        // String.
        intent.extras!!.keySet().forEach {
            dataBuilder.putString(it, intent.extras!!.getString(it))
        }
        val request = OneTimeWorkRequest.Builder(FCMWorker::class.java)
            .setInputData(dataBuilder.build())
            .build()
        // jobId counts per receiver instance. With KEEP, a request whose name matches work that is
        // still pending is not enqueued.
        ++jobId
        WorkManager.getInstance(context).enqueueUniqueWork(
            "FCMJob$jobId",
            ExistingWorkPolicy.KEEP,
            request
        )
    }
}
