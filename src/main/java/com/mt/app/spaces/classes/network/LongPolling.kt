package com.mt.app.spaces.classes.network

import android.util.Log
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Real-time events while the app is in front. Wire form: GET <url>?channel=<channel_id>, where url
 * is "https://<lp host>/lp/". The server holds the request until events are queued for the
 * channel, or for up to 25 s, then answers 200 with a JSON array of the queued events in order
 * ([] at time-out) and drops them from its queue. Each event is {"text": {"act": <int>,
 * "_e_tag": <long, unique>, ...}}. 403 or 404 means an unknown channel: polling stops and
 * onFailure is called. Any other failure is retried after 5 s, until disconnect().
 */
class LongPolling(private val url: String, private val channelId: String, private val listener: OnMessageListener) {

    interface OnMessageListener {
        fun onMessage(response: JSONObject)
        fun onFailure()
    }

    @Volatile private var mThread: Thread? = null
    @Volatile private var mCall: Call? = null

    /**
     * Does nothing while already polling.
     */
    @Synchronized
    fun connect() {
        if (mThread != null) return
        val thread = Thread({ poll() }, "LongPolling")
        thread.isDaemon = true
        mThread = thread
        thread.start()
    }

    @Synchronized
    fun disconnect() {
        val thread = mThread ?: return
        mThread = null
        mCall?.cancel()
        thread.interrupt()
    }

    private fun polling(): Boolean = mThread === Thread.currentThread()

    private fun poll() {
        val address = url.toHttpUrlOrNull()
        if (address == null) {
            fail()
            return
        }
        val request = Request.Builder().url(address.newBuilder().addQueryParameter("channel", channelId).build()).build()
        while (polling()) {
            try {
                val call = client.newCall(request)
                mCall = call
                call.execute().use { response ->
                    if (response.code == 403 || response.code == 404) {
                        fail()
                        return
                    }
                    if (!response.isSuccessful) throw IOException("HTTP " + response.code)
                    val events = JSONArray(response.body!!.string())
                    for (i in 0 until events.length()) {
                        if (!polling()) return
                        listener.onMessage(events.getJSONObject(i))
                    }
                }
            } catch (e: Exception) {
                if (!polling()) return
                Log.e("ERROR", "Long polling error $e")
                try {
                    Thread.sleep(RETRY_DELAY)
                } catch (ie: InterruptedException) {
                    return
                }
            }
        }
    }

    private fun fail() {
        synchronized(this) {
            if (!polling()) return
            mThread = null
        }
        listener.onFailure()
    }

    companion object {
        private const val RETRY_DELAY = 5000L

        /**
         * Reads wait longer than the server holds a request. Cookies are shared with the API
         * client, so the session goes along.
         */
        private val client: OkHttpClient = OkHttpClient().newBuilder()
                .proxy(Proxy.NO_PROXY)
                .cookieJar(WebviewCookieHandler())
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
    }
}
