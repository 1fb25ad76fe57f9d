/*
 * Receives Firebase data messages and decides where each one goes. If the app is in the
 * foreground, or UsageStatsManager does not mark it inactive, the payload is queued to FCMWorker.
 * If the app is inactive, a payload with a "notification" object is shown at once through
 * NotificationObject and counted per act in shared preferences, and other payloads also go to
 * FCMWorker. Refreshed tokens are stored, and they are sent to the backend when an account is
 * signed in.
 */
package com.mt.app.spaces.services

import android.app.usage.UsageStatsManager
import android.content.Context
import android.util.Log

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.notification.NotificationObject

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

class SpacFCMService : FirebaseMessagingService() {

    /**
     * Counter that makes each work name new ("FCMJob1", "FCMJob2", ...), so messages are not
     * appended behind one another.
     */
    @Volatile
    private var jobId: Int = 0

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        var sendToActivity = false

        val data = remoteMessage.data
        // Messages without a data payload are ignored.
        if (data.isNotEmpty()) {
            if (SpacesApp.mInstance == null || !SpacesApp.instance.isForeground) {
                // The safe cast yields null if the service is unavailable; the comparison below is
                // then false and the message goes to the worker.
                val mgr: UsageStatsManager? =
                    applicationContext.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
                when {
                    mgr?.isAppInactive(applicationContext.packageName) == true -> {
                        try {
                            val text = remoteMessage.data["text"]
                            // A missing "text" entry becomes a JSONException, so the outer catch
                            // sends the message to the worker.
                            val json = JSONObject(text ?: throw JSONException("No text entry"))
                            if (json.has("notification")) {
                                val notification = json.getJSONObject("notification")

                                try {
                                    val offlineNotiffCountJSON = applicationContext
                                        .getSharedPreferences(Const.SHARED_PREFERENCES_OFFLINE_NAME, Context.MODE_PRIVATE)
                                        .getString("offlineNotificationCount", null)

                                    // Stored per-act counts as a JSON string; with none stored,
                                    // counting starts from an empty object.
                                    val offlineNotiffCount = offlineNotiffCountJSON?.let { json ->
                                        JSONObject(
                                            json
                                        )
                                    } ?: JSONObject()

                                    val notifCountInGroup = offlineNotiffCount.optInt(json.getString("act"), 0)

                                    // E.g. stored {"5":2} and act "5" gives {"5":3}.
                                    offlineNotiffCount.put(json.getString("act"), notifCountInGroup + 1)

                                    val prefs = applicationContext.getSharedPreferences(Const.SHARED_PREFERENCES_OFFLINE_NAME, Context.MODE_PRIVATE)
                                    prefs.edit()
                                        .putString("offlineNotificationCount", offlineNotiffCount.toString()).apply()

                                    NotificationObject(applicationContext, notification.getString("id"),
                                        json.getString("act").toInt(), notification.getString("title"),
                                        notification.getString("message"), notification.getString("ticker"),
                                        notification.getString("url")).send()
                                } catch (e: JSONException) {
                                    // Missing notification fields are logged, and the message is
                                    // dropped rather than forwarded.
                                    Log.e("ERROR", "Bad notification info $e")
                                }

                            } else {
                                sendToActivity = true
                            }
                        } catch (e: JSONException) {
                            // Unparsable text is forwarded to the worker, which parses it again.
                            Log.e("ERROR", "Bad notification info $e")
                            sendToActivity = true
                        }
                    }
                    else -> sendToActivity = true
                }
            } else {
                sendToActivity = true
            }
            if (sendToActivity) {
                scheduleJob(remoteMessage.data)
            }
        }
    }

    /**
     * Copies every data entry as a string into WorkManager input data, where FCMWorker reads
     * "text".
     */
    private fun scheduleJob(data: Map<String, String>) {
        val dataBuilder = Data.Builder()
        for (entry in data.entries) {
            dataBuilder.putString(entry.key, entry.value)
        }

        val bsObjectBuilder = OneTimeWorkRequest.Builder(FCMWorker::class.java)
        val bsObject = bsObjectBuilder.setInputData(dataBuilder.build()).build()
        jobId++
        WorkManager.getInstance(this).enqueueUniqueWork("FCMJob$jobId", ExistingWorkPolicy.APPEND, bsObject)
    }

    override fun onNewToken(token: String) {
        // The token is kept in the "_" preferences under "fcm", the same place getToken reads it
        // from.
        val prefs = getSharedPreferences("_", Context.MODE_PRIVATE)
        prefs.edit().putString(TOKEN_SP, token).apply()
        if (AppAccountManager.getInstance().isAuth) {
            AppAccountManager.registerGcmToBackend(this)
        }
    }

    companion object {

        private const val TOKEN_SP = "fcm"

        @JvmStatic
        fun getToken(context: Context): String? {
            val prefs = context.getSharedPreferences("_", Context.MODE_PRIVATE)
            // Returns "" rather than null when no token has been stored yet.
            return prefs.getString(TOKEN_SP, "")
        }
    }
}
