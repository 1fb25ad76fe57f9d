/*
 * Handles a push payload passed through WorkManager input data when the app is not in the
 * foreground. It parses the "text" entry as JSON and passes its "act" code to
 * GCMService.onMessage, running the matching command only when that call returns true. Malformed
 * JSON is logged, and the work still reports success, so it is not retried.
 */
package com.mt.app.spaces.services

import android.content.Context
import android.util.Log

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.mt.app.spaces.SpacesApp

import org.json.JSONException
import org.json.JSONObject

class FCMWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {

    override fun doWork(): ListenableWorker.Result {
        if (SpacesApp.mInstance != null && SpacesApp.instance.isForeground) {
            return Result.success()
        }

        val data = inputData

        try {
            val json = JSONObject(data.getString("text")!!)
            val act = json.getInt("act")
            // An event already handled (by the long poll or an earlier push) shows no notification again
            if (GCMService.onMessage(applicationContext, act, json, true)) {
                val comm = Commands.INSTANCE.processGCM(act)
                comm?.execute(json)
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "GCM error $e")
        }
        return Result.success()
    }

    override fun onStopped() {
    }
}
