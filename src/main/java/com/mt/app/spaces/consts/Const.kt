/*
 * Holds app-wide constants and the current site host, from which the https domain URL is built.
 * setHost accepts only the primary host or one mirror. Switching to that mirror starts a timer
 * that probes the primary host every 30 seconds while the app is in the foreground. When the probe
 * succeeds, the timer switches back and stops itself; setHostForce skips both the check and the
 * timer. Nested objects group the mirror hosts, request codes, notification and layout ids,
 * preference keys and picture extensions.
 */
package com.mt.app.spaces.consts

import android.util.Log
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import java.net.HttpURLConnection
import java.net.URL
import java.util.Scanner
import java.util.Timer
import java.util.TimerTask

object Const {
    private const val PROTOCOL_HTTPS = "https"
    @JvmField
    var PROTOCOL_HTTP = "http"
    @JvmField
    val SHARED_PREFERENCES_OFFLINE_NAME = SpacesApp.getInstance().packageName + ".SpacesSettingsOffline"
    @JvmField
    val SHARED_PREFERENCES_NAME: String = SpacesApp.getInstance().packageName + ".SpacesSettings"
    const val AUTHTOKEN_TYPE_FULL_ACCESS = "Full access"
    /**
     * Always yields https, whatever PROTOCOL_HTTP holds.
     */
    @JvmStatic
    val protocol: String
        get() = PROTOCOL_HTTPS

    /**
     * Written by setHost from the timer thread while other threads read host and domain.
     */
    @Volatile
    private var currentHost: String = Const.SPACES.HOST

    @JvmStatic
    val host: String
        get() = currentHost

    @JvmStatic
    val domain: String
        get() = hostToDomain(currentHost)

    @JvmName("obtainProtocol")
    fun getProtocol() = protocol

    @JvmName("obtainHost")
    fun getHost() = host

    @JvmName("obtainDomain")
    fun getDomain() = domain

    @JvmField
    var DOMAIN_SITE = "http://site.example/"

    fun hostToDomain(host: String): String {
        return "$protocol://$host/"
    }

    // Только известные хосты; на запасном хосте периодически проверяется доступность основного
    @JvmStatic
    fun setHost(host: String?) {
        // Null and every other host, including the rest of ANOTHER_HOSTS, are ignored without a
        // change.
        if (host != null && (host == Const.SPACES.HOST || host == Const.SPACES.ANOTHER_HOST)) {
            currentHost = host
            // At most one timer exists; a second switch to the mirror while it runs keeps the
            // existing one.
            if (host != Const.SPACES.HOST && timer == null) {
                timerTask = BestDomainTimerTask()
                timer = Timer()
                timer!!.schedule(timerTask, 30000, 30000) //каждые 30 сек. проверять, доступен ли основной хост
            }
        }
    }

    @JvmStatic
    fun setHostForce(host: String) {
        // Takes any host and neither starts nor stops the timer.
        currentHost = host
    }

    private var timerTask: TimerTask? = null
    private var timer: Timer? = null

    class BestDomainTimerTask : TimerTask() {
        override fun run() {
            // In the background the probe is skipped, but the timer keeps firing.
            if (!SpacesApp.getInstance().isForeground) return
            try {
                val url = URL(hostToDomain(Const.SPACES.HOST) + Const.SPACES.FILE_FOR_CHECK)
                with (url.openConnection() as HttpURLConnection) {
                    try {
                        connect()
                        val i = inputStream
                        // The "\A" delimiter makes Scanner return the whole body as one token; an
                        // empty body gives "".
                        val s = Scanner(i).useDelimiter("\\A")
                        val result = if (s.hasNext()) s.next() else ""
                        // Only a 200 whose body holds "cross-domain-policy" triggers the switch.
                        // For error codes, HttpURLConnection's inputStream throws, and the outer
                        // catch logs it, so the mirror stays in use.
                        if (responseCode == 200) {
                            if (result.contains("cross-domain-policy")) {
                                // Records the mirror in use, read through the host getter, before
                                // switching back.
                                SpacesApp.getInstance().oldHost = host
                                // setHost with the primary host starts no timer; the task and the
                                // timer are then cancelled here.
                                setHost(Const.SPACES.HOST)
                                this@BestDomainTimerTask.cancel()
                                timer?.cancel()
                                timer = null
                            }
                        }
                    } finally {
                        disconnect()
                    }
                }
            }
            catch (e: Exception) {
                Log.e("ERROR", e.toString())
            }
        }
    }

    /**
     * setHost accepts only HOST and ANOTHER_HOST; the timer probes FILE_FOR_CHECK on HOST.
     */
    object SPACES {
        const val HOST = "primary.example"
        const val ANOTHER_HOST = "mirror10.example"
        const val ANOTHER_ANOTHER_HOST = "mirror9.example"
        @JvmField
        val ANOTHER_HOSTS = listOf( "mirror1.example", "mirror2.example", "mirror3.example", "mirror4.example", "mirror5.example", "mirror6.example", "mirror7.example",
            "mirror8.example", "mirror9.example", "mirror10.example", "mirror11.example", "mirror12.example", "mirror13.example", "mirror14.example",
            "mirror15.example"
        )
        const val CHOOSER_TITLE = "Выбрать файл"
        const val FILE_FOR_CHECK = "crossdomain.xml"
    }

    object PERMISSION_CASE {
        const val SELECT_FILE = 1
        const val DOWNLOAD_FILE = 2
        const val SHOW_CONTACTS = 3
    }

    object NOTIFICATION_ID {
        const val LENTA_UPDATE = 1000
    }

    object LAYOUT_INDEX {
        const val MAIN = 0
        const val ERROR = 1
    }

    object ERROR_DESCR {
        /**
         * Read once when ERROR_DESCR is first used and kept afterwards.
         */
        @JvmField
        val NOT_AVAIL = SpacesApp.s(R.string.site_not_avail)
    }

    object EXT {
        val PICTURE = arrayOf(
            "jpg", "jpeg", "gif", "png", "bmp", "webp"
        )
    }

    object PREFERENCES {
        const val DIFF_TIME = "time"
        const val ICON_CNT = "iconCount"
        const val OFFLINE_NOTIFICATION_CNT = "offlineNotificationCount"
        const val ENTERED = "entered"
        const val RULES_ACCEPTED = "rules_accepted"
        const val DOMAIN = "Domain"
        const val INFO_MODEL = "info_model"
        const val SIDEBAR = "sidebar"
        const val SANDBOX_COOKIE = "sandbox"
        const val CURRENT_RESOLUTION = "current_resolution"
        const val LENTA_SORT = "lenta_sort"
        const val LENTA_MOTIVATOR_OFF = "lenta_motivator_off"
        const val UNVERIFIED_PURCHASES = "unverified_purchases"
    }
}
