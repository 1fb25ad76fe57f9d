/*
 * Downloads files requested through start intents and reports each one to an optional
 * ResultReceiver and to a notification keyed by the url's hash. download registers a tag for the
 * hash in the shared mTagsList, starts the request with FileCallback as its response handler, and
 * updates the notification from progress callbacks. FileCallback writes the body to a temp file
 * and posts a success or error notification, while interrupt cancels the request by its stored
 * tag. A hash present in mTagsList marks a download as active: the progress and failure handlers
 * check it, and the success, error, failure and interrupt paths all remove it. All access to
 * mTagsList is synchronized on the array itself.
 */
package com.mt.app.spaces.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import android.util.SparseArray
import androidx.core.content.FileProvider

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.notification.NotificationBuilderCreator
import com.mt.app.spaces.notification.UnitedNotificationBuilder

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import okio.BufferedSource
import okio.buffer
import okio.sink

class DownloadService : Service() {

    /**
     * Not a bound service; callers get results through the ResultReceiver passed in the intent.
     */
    override fun onBind(paramIntent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val url = intent.getStringExtra("url")
            // An intent without "action" gets -1, matches no branch and does nothing.
            val action = intent.getIntExtra("action", -1)
            val receiver = intent.getParcelableExtra<ResultReceiver?>("receiver")
            when (action) {
                ACTION_DOWNLOAD -> download(url, receiver)
                ACTION_INTERUPT -> interrupt(url, receiver)
            }
        }
        return Service.START_NOT_STICKY
    }

    private fun download(url: String?, receiver: ResultReceiver?) {
        val filename = File(url!!).name
        val hash = url.hashCode()
        synchronized(mTagsList) {
            // A download for this url is already active, so CODE_DUPLICATE is reported and nothing
            // new starts.
            if (mTagsList[hash] != null) {
                receiver?.send(CODE_DUPLICATE, Bundle().apply {
                    putString("data", filename)
                })
                return
            }
        }

        try {
            // Any IOException from here through execute lands in the catch below, which drops the
            // entry, clears the notification and reports CODE_FAIL.
            val tmp = Toolkit.createDownloadFile(filename)
            val notificationBuilder = NotificationBuilderCreator.download(tmp.name)
            val request = ApiQuery.get(url)
            request.setResponseCallback(FileCallback(tmp, hash, filename, notificationBuilder, receiver))
            request.onProgress { progress: Long, goal: Long ->
                synchronized(mTagsList) {
                    // Once interrupt or completion has removed the entry, late progress callbacks
                    // return here, so they neither re-post the notification nor report progress.
                    if (mTagsList[hash] == null) {
                        return@onProgress
                    }
                }

                // Integer percent: progress 512 of goal 2048 gives 51200 / 2048 = 25.
                val v = progress * 100 / goal
                notificationBuilder.setProgress(goal.toInt(), progress.toInt(), false)
                        .setContentText(SpacesApp.s(R.string.downloading) + ": " + v + "%")
                (SpacesApp.instance.getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                        .notify("download", hash, notificationBuilder.build())

                receiver?.send(CODE_PROGRESS, Bundle().apply {
                    putString("data", filename)
                    putInt("progress", v.toInt())
                })
            }
            // The tag is stored before execute, so interrupt can find the request and progress
            // callbacks pass the check above.
            val tag = "DOWNLOAD_" + hash
            request.setTag(tag)
            synchronized(mTagsList) {
                mTagsList.put(hash, tag)
            }

            // An indeterminate bar is shown until the first progress callback sets real values.
            notificationBuilder.setProgress(0, 0, true)
            (SpacesApp.instance.getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                    .notify("download", hash, notificationBuilder.build())
            request.execute()
        } catch (e: IOException) {
            e.printStackTrace()
            synchronized(mTagsList) { mTagsList.remove(hash) }
            (SpacesApp.instance.getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel("download", hash)
            receiver?.send(CODE_FAIL, Bundle().apply {
                putString("data", filename)
            })
        }
    }

    /**
     * Carries the state of one download into the HTTP callbacks; its hashCode property is the url
     * hash from download, used both as the mTagsList key and as the notification id.
     */
    inner class FileCallback
    (private val tmp: File,
     private val hashCode: Int,
     private val filename: String,
     private val notificationBuilder: UnitedNotificationBuilder,
     private val receiver: ResultReceiver?) : Callback {

        // Deletes the temp file, but notifies only if the entry was still present, so a download
        // already removed by interrupt sends no CODE_FAIL after CODE_INTERUPTED.
        override fun onFailure(call: Call, e: IOException) {
            tmp.delete()
            val active = synchronized(mTagsList) {
                val present = mTagsList[hashCode] != null
                mTagsList.remove(hashCode)
                present
            }
            if (active) {
                (SpacesApp.instance.getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                        .cancel("download", hashCode)
                receiver?.send(CODE_FAIL, Bundle().apply {
                    putString("data", filename)
                })
            }
        }

        override fun onResponse(call: Call, response: Response) {
            if (response.isSuccessful) {
                var source: BufferedSource? = null
                try {
                    // The whole body is copied into tmp; use closes the sink and finally closes
                    // the source on both the success and error paths.
                    source = response.body!!.source()
                    tmp.sink().buffer().use { sink ->
                        sink.writeAll(source!!)
                    }
                } catch (e: IOException) {
                    // Write errors reuse onFailure, which deletes the partial file and reports the
                    // failure if the download is still active.
                    onFailure(call, e)
                    return
                } finally {
                    if (source != null) {
                        source.close()
                    }
                }
                // Removing the entry once the file is written stops later progress callbacks from
                // overwriting the result notification and lets the same url be downloaded again.
                synchronized(mTagsList) { mTagsList.remove(hashCode) }

                // FileProvider.getUriForFile throws unless a provider with the authority
                // "<package>.provider" is declared for this file's location.
                val uri = FileProvider.getUriForFile(SpacesApp.instance, "${SpacesApp.instance.packageName}.provider", tmp)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(uri, Toolkit.getMimeType(uri))
                // Lets the app that handles ACTION_VIEW read the content uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later targets.
                val contentIntent = PendingIntent.getActivity(SpacesApp.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                notificationBuilder.setContentText(SpacesApp.s(R.string.downloading_success))
                        .setContentIntent(contentIntent)
                (SpacesApp.instance.getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                        .notify("download", hashCode, notificationBuilder.build())

                receiver?.send(CODE_SUCCESS, Bundle().apply {
                    putString("data", filename)
                })
            } else {
                // A response that is not successful shows an error notification with a full bar (1
                // of 1) that dismisses on tap, then deletes the temp file.
                synchronized(mTagsList) { mTagsList.remove(hashCode) }
                val contentIntent = PendingIntent.getActivity(SpacesApp.instance, 0, Intent(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                notificationBuilder.setContentText(SpacesApp.s(R.string.error))
                        .setProgress(1, 1, false).setAutoCancel(true)
                        .setContentIntent(contentIntent)
                (SpacesApp.instance.getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                        .notify("download", hashCode, notificationBuilder.build())

                tmp.delete()

                receiver?.send(CODE_FAIL, Bundle().apply {
                    putString("data", filename)
                })
            }
        }
    }

    /**
     * Removes the entry before cancelling, so if the cancelled call ends in onFailure, that
     * handler sees no entry and stays silent.
     */
    private fun interrupt(url: String?, receiver: ResultReceiver?) {
        // A null url maps to key 0.
        val hashCode = url?.hashCode() ?: 0
        synchronized(mTagsList) {
            val tag = mTagsList[hashCode]
            if (tag != null) {
                mTagsList.remove(hashCode)
                ApiQuery.cancelRequestsByTAG(tag, true)
                (SpacesApp.instance.getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                        .cancel("download", hashCode)
                receiver?.send(CODE_INTERUPTED, Bundle().apply {
                    putString("data", File(url!!).name)
                })
            }
        }
    }

    companion object {

        /**
         * Values read from the "action" extra.
         */
        const val ACTION_DOWNLOAD = 0
        const val ACTION_INTERUPT = 1

        /**
         * Result codes sent to the receiver, each with the file name under "data"; CODE_PROGRESS
         * also carries "progress" as a percent.
         */
        const val CODE_PROGRESS = 1
        const val CODE_SUCCESS = 0
        const val CODE_FAIL = 2
        const val CODE_INTERUPTED = 3
        const val CODE_DUPLICATE = 4

        /**
         * Maps the url hash to the request tag "DOWNLOAD_<hash>". It lives in the companion
         * object, so every service instance shares it.
         */
        private val mTagsList = SparseArray<String>()
    }
}
