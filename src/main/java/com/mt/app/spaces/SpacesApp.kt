/*
 * Android Application subclass that serves as the process-wide singleton for the app. On creation
 * in the main process it stores itself in mInstance, sets up the WebView user agent, cookies,
 * Picasso, broadcast receivers, ads and a network callback, and starts an asynchronous home-page
 * fetch that fills the country code and slogan. Activities report resume, pause, stop and destroy
 * through the onActivity methods, which maintain weak current and last activity references and
 * broadcast BECAME_ACTIVE or BECAME_INACTIVE. The companion helpers for resources, images and
 * threading all dereference mInstance with !!, so they throw until onCreate has run in the main
 * process. User, text size, server time offset and the database are built lazily and cached.
 */
package com.mt.app.spaces

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.text.TextUtils
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager
import androidx.room.Room

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.IconCountManager
import com.mt.app.spaces.classes.SpacCookieManager
import com.mt.app.spaces.classes.SpacNetworkCallback
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.controllers.CommonController
import com.mt.app.spaces.controllers.ReklamaController
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.TopPanelCountersModel
import com.mt.app.spaces.models.user.SessionUserModel
import com.mt.app.spaces.notification.NotificationUtils
import com.mt.app.spaces.receivers.ActiveReceiver
import com.mt.app.spaces.room.AppDatabase
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.yandex.mobile.ads.common.MobileAds

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale

import jp.wasabeef.picasso.transformations.BlurTransformation

import me.leolin.shortcutbadger.ShortcutBadger

import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

class SpacesApp : MultiDexApplication() {

    /**
     * Bound to the main looper; cancelToast, showToast and runUI post here so that toasts and
     * dialogs are only touched on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    var userAgent: String? = null
    /**
     * -1 means not yet read; getTextSize parses the preference once and caches it, and nothing in
     * this class resets it afterwards.
     */
    private var mTextSize = -1
    /**
     * Weak references keep finished activities collectable. mCurrentActivity is cleared on pause,
     * stop and destroy, while mLastActivity is only ever overwritten, so it still points at the
     * most recent activity after the app is backgrounded.
     */
    private var mCurrentActivity: WeakReference<AppActivity>? = null
    private var mLastActivity: WeakReference<AppActivity>? = null
    var firstInternetState = false
    /**
     * Set true by setCurrentActivity and false by onTrimMemory on TRIM_MEMORY_UI_HIDDEN; while
     * false, the next resume sends the onAppOpen request.
     */
    var appShowing = false
    private var currentToast: Toast? = null
    /**
     * Local seconds minus server seconds; null means not yet loaded from the "time" preference.
     */
    private var mServerTimeDiff: Int? = null
    /**
     * Holds "ru" until updateIP or the home-page fetch in onCreate overwrites it, so inRussia() is
     * true by default.
     */
    var countryCode = "ru"
    private var topCountersModel: TopPanelCountersModel? = null
    private var receiver: SpacesReceiver? = null
    private var activeReceiver: ActiveReceiver? = null
    private var database: AppDatabase? = null

    fun DBthread(): HandlerThread = sDBthread

    fun acceptRules() {
        sharedPreferences.edit().putBoolean("rules_accepted", true).apply()
    }

    private fun clearCurrentActivity(activity: AppActivity) {
        // Clears only when the given activity is the tracked one. Example: A resumes, then B
        // resumes (current = B), then A stops; A !== B, so current stays B.
        if (getCurrentActivity() != null && activity === mCurrentActivity!!.get()) mCurrentActivity =
            null
    }

    fun cancelToast() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (currentToast != null) {
                currentToast?.cancel()
                currentToast = null
            }
        } else {
            handler.post(Runnable {
                if (currentToast != null) {
                    currentToast?.cancel()
                    currentToast = null
                }
            })
        }
    }

    /**
     * Lazily builds the Room database named "database". fallbackToDestructiveMigration lets Room
     * drop and recreate tables when no migration exists for a schema change. Callers go through
     * the synchronized companion base().
     */
    private fun getBase(): AppDatabase {
        if (database == null) {
            database = Room.databaseBuilder(
                applicationContext,
                AppDatabase::class.java, "database"
            ).fallbackToDestructiveMigration().build()
        }
        return database!!
    }

    val ck: String
        get() {
            // Returns "0" when there is no session user; the !! throws if a user exists whose ck
            // is null.
            return if (user != null) user!!.ck!! else "0"
        }

    val currentActivity: AppActivity?
        @JvmName("currentActivity") get() = getCurrentActivity()

    fun getCurrentActivity(): AppActivity? {
        return if (mCurrentActivity != null) {
            mCurrentActivity!!.get()
        } else null
    }

    val lastActivity: AppActivity?
        @JvmName("lastActivity") get() = getLastActivity()

    fun getLastActivity(): AppActivity? {
        return if (mLastActivity != null) {
            mLastActivity!!.get()
        } else null
    }

    /**
     * Matches this process's pid against the running processes. Returns null for a null context, a
     * null process list or no match.
     */
    private fun getProcessName(context: Context?): String? {
        if (context == null) return null
        val manager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        if (manager.runningAppProcesses != null) {
            for (info in manager.runningAppProcesses) {
                if (info.pid == Process.myPid()) return info.processName
            }
        }
        return null
    }

    val serverTimeDiff: Int
        get() {
            // Reads from the default shared preferences, not the named file behind
            // sharedPreferences; defaults to 0 when never stored.
            if (mServerTimeDiff == null) mServerTimeDiff =
                PreferenceManager.getDefaultSharedPreferences(mInstance!!.applicationContext)
                    .getInt("time", 0)
            return mServerTimeDiff!!
        }
    val sharedPreferences: SharedPreferences
        get() = getSharedPreferences(Const.SHARED_PREFERENCES_NAME, MODE_PRIVATE)

    val sid: String?
        get() = SpacCookieManager.getInstance()
            .getWebViewCookie("sid")

    fun getTextSize(): Int {
        if (mTextSize == -1) {
            // Default is "16"; a stored value that is not an integer makes parseInt throw
            // NumberFormatException.
            mTextSize = Integer.parseInt(
                sharedPreferences.getString(
                    "textSize",
                    "16"
                )!!
            )
        }
        return mTextSize
    }

    val topPanelCounterModel: TopPanelCountersModel
        @JvmName("topPanelCounterModel") get() = getTopPanelCounterModel()

    fun getTopPanelCounterModel(): TopPanelCountersModel {
        if (topCountersModel == null) {
            topCountersModel = TopPanelCountersModel()
        }
        // One model instance is reused, but it is refilled from preferences on every call, so
        // callers always see stored values.
        topCountersModel!!.fillFromPref()
        return topCountersModel!!
    }

    @get:Synchronized
    val user: SessionUserModel?
        get() {
            // Built from the stored account JSON on first access once authenticated, then cached
            // until updateUser replaces it.
            if (mUser == null && AppAccountManager.getInstance().isAuth) {
                mUser = SessionUserModel(AppAccountManager.getInstance().accountUserJson!!)
            }
            return mUser
        }

    fun inRussia(): Boolean {
        return countryCode.lowercase(Locale.ROOT) == "ru"
    }

    val isForeground: Boolean
        get() = mCurrentActivity?.get() != null

    val isOnline: Boolean
        get() {
            val cm =
                applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // Returns false when there is no active network or it has no capabilities. Otherwise
            // it returns true for Wi-Fi, Ethernet, cellular or VPN transport. It does not check
            // whether the network actually reaches the internet.
            val n = cm.activeNetwork ?: return false
            val nc = cm.getNetworkCapabilities(n) ?: return false
            return if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                nc.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET
                )
            ) true else (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    nc.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN
                    )
                    )
        }

    fun onActivityDestroyed(activity: AppActivity) {
        clearCurrentActivity(activity)
    }

    fun onActivityPaused(activity: AppActivity) {
        clearCurrentActivity(activity)
        val intent = Intent()
        intent.action = packageName + ".BECAME_INACTIVE"
        // Sent with a permission, so only receivers holding it, such as the ActiveReceiver
        // registered in onCreate, get the event.
        sendBroadcast(intent, "com.mt.spcs.permission.ACCESS_DATA")
    }

    fun onActivityResumed(activity: AppActivity?) {
        // No tracked activity means the app is returning from background or between activities.
        // The launcher badge is refreshed and notifications are cancelled here. A
        // SecurityException from the badge library is swallowed.
        if (getCurrentActivity() == null) {
            try {
                IconCountManager.getInstance().onAppResume()
                ShortcutBadger.applyCount(mInstance, IconCountManager.getInstance().getCount())
            } catch (ignored: SecurityException) {
            }
            NotificationUtils.cancel()
        }
        setCurrentActivity(activity)
        val intent = Intent()
        intent.action = mInstance!!.packageName + ".BECAME_ACTIVE"
        sendBroadcast(intent, "com.mt.spcs.permission.ACCESS_DATA")
    }

    fun onActivityStopped(activity: AppActivity) {
        clearCurrentActivity(activity)
    }

    override fun onCreate() {
        super.onCreate()
        val processName = getProcessName(this)
        val packageName = packageName
        // Secondary processes set a per-process WebView data directory on P and later and return
        // before mInstance is set, so companion helpers throw if used there.
        if (processName != null && packageName != processName) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WebView.setDataDirectorySuffix(processName)
            }
            return
        }
        mInstance = this
        // The main process also gets a suffix equal to its own name whenever the name is known.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && processName != null) {
            WebView.setDataDirectorySuffix(processName)
        }
        val webSettingsUserAgent =
            WebSettings.getDefaultUserAgent(this)
        // Appends an app token to the system WebView user agent.
        userAgent = "$webSettingsUserAgent SpacesApp/1.9.1.11"
        AppAccountManager.getInstance().addAuthCookieToStore()
        val sp = getSharedPreferences(
            Const.SHARED_PREFERENCES_NAME,
            MODE_PRIVATE
        )
        // Restores a saved host before any request objects are built below.
        val oldDomain = sp.getString("Domain", null)
        if (oldDomain != null) Const.setHostForce(oldDomain)
        val picasso = Picasso.Builder(this)
            .downloader(ApiQuery.getDownloader()).build()
        // setSingletonInstance has to run before any Picasso.get() call made by the companion
        // image helpers.
        Picasso.setSingletonInstance(picasso)
        SpacCookieManager.getInstance().OnAppRestart()
        receiver = SpacesReceiver(this)
        // Only senders holding the permission can deliver LOGOUT to SpacesReceiver.
        registerReceiver(
            receiver, IntentFilter().apply {
                addAction(packageName + ".LOGOUT")
            }, "com.mt.spcs.permission.ACCESS_DATA", null
        )
        activeReceiver = ActiveReceiver()
        val onlineStatusFilter = IntentFilter()
        onlineStatusFilter.addAction(packageName + ".BECAME_ACTIVE")
        onlineStatusFilter.addAction(packageName + ".BECAME_INACTIVE")
        registerReceiver(
            activeReceiver,
            onlineStatusFilter,
            "com.mt.spcs.permission.ACCESS_DATA",
            null
        )

        InfoModel.getInstance().load()

        // The callback is empty; the call is made only for its side effects inside
        // ReklamaController.
        ReklamaController.getYandexId {
        }

        val client = OkHttpClient()

        val request: Request = Request.Builder()
            .url(Const.DOMAIN_SITE)
            .build()

        // The callback runs on an OkHttp worker thread, not on the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val res = response.body?.string()
                if (res != null) {

                    // The +7 skips the six characters of "right=" plus the following character.
                    // The range ends at the first "</a>", including its '<'.
                    val slBegin = res.indexOf("right=") + 7
                    val slEnd = res.indexOf("</a>")

                    var slogan = res.slice(slBegin..slEnd)

                    // Trims to the last '>' in the range. If "</a>" is missing or comes before
                    // slBegin, the range is empty, lastIndexOf gives -1, slogan becomes "", and
                    // the length check returns early.
                    slogan = slogan.slice(0..slogan.lastIndexOf(">"))
                    if (slogan.length < 2) return

                    // The first two characters after the marker become the country code; whatever
                    // follows, up to the last '>', becomes the slogan.
                    getInstance().countryCode = slogan.slice(0..1)

                    if (slogan.length > 2)
                        slogan = slogan.slice(2 until slogan.length)

                    InfoModel.getInstance().slogan = slogan
                    InfoModel.getInstance().title = s(R.string.app_name)
                }
            }

            override fun onFailure(call: okhttp3.Call, e: IOException) {
            }
        })

        // The fetch above is asynchronous, so countryCode here usually still holds its default
        // "ru".
        if (inRussia()) {
            MobileAds.initialize(this) {}
        }

        // onCreate runs on the main thread, so runBackground posts this Google ads initialization
        // to the background handler thread.
        runBackground {
            com.google.android.gms.ads.MobileAds.initialize(this@SpacesApp) {}
        }

        val mgr = applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        // Removing NOT_VPN from the request lets the callback also receive VPN networks.
        mgr.registerNetworkCallback(
            NetworkRequest.Builder().removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(), SpacNetworkCallback()
        )
    }

    override fun onTerminate() {
        super.onTerminate()
        unregisterReceiver(receiver)
        unregisterReceiver(activeReceiver)
        IconCountManager.getInstance().save()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // UI_HIDDEN means all UI went to the background, so the next resume counts as a fresh app
        // open.
        if (level == TRIM_MEMORY_UI_HIDDEN) appShowing = false
    }

    private fun setCurrentActivity(activity: AppActivity?) {
        if (!appShowing) {
            val params = ApiParams()
            // Runs synchronously through execute() on whatever thread calls onActivityResumed.
            ApiQuery.post(ApiQuery.getAction("api/common"), "onAppOpen", params).execute()
        }
        appShowing = true
        mCurrentActivity = WeakReference<AppActivity>(activity)
        mLastActivity = WeakReference<AppActivity>(activity)
    }

    fun setError(s: String?) {
        // The dialog is built on the UI thread, using whichever activity is current when the
        // runnable executes.
        if (getCurrentActivity() != null && isForeground) {
            runUI {
                AlertDialog.Builder(getCurrentActivity()!!)
                    .setTitle(R.string.error)
                    .setMessage(s)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    fun setServerTimeDiff(serverTime: Int) {
        // Example: local clock 1000 s and server time 940 → diff 60. The preference is written
        // only when the value is new or changed.
        val diff = (Date().time / 1000 - serverTime).toInt()
        if (mServerTimeDiff == null || serverTimeDiff != diff) {
            mServerTimeDiff = diff
            val edit = PreferenceManager.getDefaultSharedPreferences(
                mInstance!!.applicationContext
            ).edit()
            edit.putInt("time", diff).apply()
        }
    }

    fun showToast(resource: Int, duration: Int) {
        showToast(s(resource), duration)
    }

    fun showToast(text: String, duration: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The previous toast is cancelled so that rapid calls replace each other instead of
            // queuing.
            if (currentToast != null) currentToast?.cancel()
            val tmp = Toast.makeText(applicationContext, text, duration)
            tmp.show()
            currentToast = tmp
        } else {
            handler.post {
                if (currentToast != null) currentToast?.cancel()
                val tmp = Toast.makeText(applicationContext, text, duration)
                tmp.show()
                currentToast = tmp
            }
        }
    }

    fun startMainWithURL(url: String?, applyNoAuth: Boolean) {
        // Does nothing when no activity is current. Otherwise it starts MainActivity with the url,
        // type 2 and the no_auth flag.
        val current = mInstance!!.getCurrentActivity() ?: return
        val args = Bundle()
        args.putString("url", url)
        args.putInt("type", 2)
        args.putBoolean("no_auth", applyNoAuth)
        MainActivity.startMainActivity(current, args)
    }

    @Synchronized
    fun updateIP() {
        // The country code is updated asynchronously when CommonController delivers it.
        CommonController.countryCode {
            countryCode = it
        }
    }

    @Synchronized
    fun updateUser(key: String, value: Any?) {
        // Rewrites a single key in the stored account JSON. The cached user is rebuilt only if it
        // was already created. Malformed JSON is ignored, and nothing happens when no account JSON
        // is stored.
        try {
            val accountUserJson = AppAccountManager.getInstance().accountUserJson
            if (accountUserJson != null) {
                val userJson = JSONObject(accountUserJson)
                userJson.put(key, value)
                AppAccountManager.getInstance().accountUserJson = userJson.toString()
                if (mUser != null) mUser = SessionUserModel(userJson)
            }
        } catch (e: JSONException) {

        }
    }

    /**
     * Holds the app weakly and, on LOGOUT, clears auth using the current activity, which is null
     * when none is in front.
     */
    private class SpacesReceiver(app: SpacesApp) : BroadcastReceiver() {
        private val mApp: WeakReference<SpacesApp>
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            val app = mApp.get() ?: return
            if (app.packageName + ".LOGOUT" == intent.action) {
                AppAccountManager.getInstance()
                    .clearUserAuth(mInstance?.getCurrentActivity() as AppCompatActivity?)
            }
        }

        init {
            mApp = WeakReference<SpacesApp>(app)
        }
    }

    private var mUser: SessionUserModel? = null

    var oldHost: String? = null


    /**
     * Reads the flag written by acceptRules; false until it is set.
     */
    val isRulesAccepted: Boolean
        get() = mInstance!!.sharedPreferences.getBoolean("rules_accepted", false)

    companion object {
        var mInstance: SpacesApp? = null
            private set

        @Synchronized
        fun base(): AppDatabase {
            return mInstance!!.getBase()
        }

        // Both threads are started in the companion init when the class loads. backgroundHandler
        // serves runBackground, and sDBthread, exposed through DBthread(), runs at minimum
        // priority.
        var mBackgroundThread = HandlerThread("BackgroundHandler")

        private var sDBthread = HandlerThread("DbHandler").apply {
            priority = Thread.MIN_PRIORITY
        }

        private var backgroundHandler: Handler

        init {
            mBackgroundThread.start()
            sDBthread.start()
            backgroundHandler = Handler(mBackgroundThread.looper)

        }

        @Throws(Resources.NotFoundException::class)
        fun s(id: Int, vararg formatArgs: Any?): String {
            return mInstance!!.resources.getString(id, *formatArgs)
        }

        fun d(resource: Int): Drawable {
            return AppCompatResources.getDrawable(getInstance(), resource)!!
        }

        @Throws(Resources.NotFoundException::class)
        fun c(id: Int): Int {
            return ContextCompat.getColor(mInstance!!, id)
        }

        @Throws(Resources.NotFoundException::class)
        fun c(id: Int, theme: Resources.Theme?): Int {
            return mInstance!!.resources.getColor(id, theme)
        }

        @Throws(Resources.NotFoundException::class)
        fun s(id: Int): String {
            return mInstance!!.resources.getString(id)
        }

        @Throws(Resources.NotFoundException::class)
        fun dim(id: Int): Float {
            return mInstance!!.resources.getDimension(id)
        }

        // Fallback order: the given context, then the current activity, then the application.
        fun context(context: Context?): Context {
            if (context != null) return context
            val currentActivity = mInstance!!.getCurrentActivity()
            return currentActivity ?: getInstance()
        }

        // Decodes an asset into a Drawable with 16dp square bounds. Returns null on IOException or
        // when decoding fails.
        fun a(path: String): Drawable? {
            return try {
                val assets = getInstance().assets
                val `is` = assets.open(path)
                val d = `is`.use { Drawable.createFromStream(it, null) }
                if (d != null) {
                    val w = Toolkit.dpToPx(16)
                    val h = Toolkit.dpToPx(16)
                    d.setBounds(0, 0, w, h)
                }
                d
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }

        }
        /**
         * load picture into the view
         *
         * @param url  Picture url
         * @param view ImageView to fill
         */
        fun loadPictureInView(url: String, view: ImageView?) {
            // Empty URLs and null views are ignored; a load failure shows no_image.
            if (!TextUtils.isEmpty(url) && view != null) Picasso.get().load(url).error(R.drawable.no_image)
                .into(view)
        }

        fun cancelLoadPictureInView(view: ImageView?) {
            // Cancels a pending Picasso request so that a recycled view is not filled with a stale
            // image.
            if (view != null) Picasso.get().cancelRequest(view)
        }

        fun getInstance(): SpacesApp {
            return mInstance!!
        }

        val instance: SpacesApp
            @JvmName("instance") get() = mInstance!!

        // Downloads synchronously and blocks the calling thread. An IOException yields null.
        fun getPictureByUrl(url: String?): Bitmap? {
            return try {
                Picasso.get().load(url).error(R.drawable.no_image)
                    .get()
            } catch (ignored: IOException) {
                null
            }
        }

        fun isCurrentActivity(activity: AppActivity?): Boolean {
            // Compares with ==, so it is false whenever no activity is current.
            return activity != null &&
                    mInstance!!.getCurrentActivity() != null &&
                    activity == mInstance!!.getCurrentActivity()
        }

        // Glide resizes to a 200 px square bound and caches both the source and the transformed
        // image on disk.
        fun loadAttachInView(url: String?, view: ImageView) {
            if (TextUtils.isEmpty(url)) return
            Glide.with(view.context)
                .load(url)
                .override(200)
                .error(R.drawable.no_image)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view)
        }

        fun loadPictureWithCommand(url: String, target: Target?) {
            // Only the exact empty string is skipped; the !! throws if target is null.
            if ("" == url) return
            val creator = Picasso.get().load(url).error(
                R.drawable.no_image
            )
            creator.into(target!!)
        }

        // fit() sizes the decode to the view's measured size, so it requires a view without
        // wrap_content dimensions.
        fun loadPictureInViewWithFit(
            url: String,
            view: ImageView?,
            callback: com.squareup.picasso.Callback?
        ) {
            if (!TextUtils.isEmpty(url) && view != null) Picasso.get().load(url).error(R.drawable.no_image).fit()
                .into(view, callback)
        }

        fun loadPictureInView(
            url: String,
            view: ImageView?,
            callback: com.squareup.picasso.Callback?
        ) {
            if (!TextUtils.isEmpty(url) && view != null) Picasso.get().load(url).error(R.drawable.no_image)
                .into(view, callback)
        }

        // Blur radius 25 with sampling 1; the callback variants below sample by 2, which blurs a
        // half-size image.
        fun loadBlurredPictureInView(url: String, view: ImageView?) {
            if (TextUtils.isEmpty(url) || view == null) return
            Picasso.get().load(url).error(R.drawable.no_image)
                .transform(BlurTransformation(view.context, 25, 1))
                .into(view)
        }

        fun loadBlurredPictureInView(
            url: String,
            view: ImageView?,
            callback: com.squareup.picasso.Callback?
        ) {
            if (TextUtils.isEmpty(url) || view == null) return
            Picasso.get().load(url).error(R.drawable.no_image)
                .transform(BlurTransformation(view.context, 25, 2))
                .into(view, callback)
        }

        fun loadBlurredPictureInViewWithFit(
            url: String,
            view: ImageView?,
            callback: com.squareup.picasso.Callback?
        ) {
            if (TextUtils.isEmpty(url) || view == null) return
            Picasso.get().load(url).error(R.drawable.no_image)
                .fit()
                .transform(BlurTransformation(view.context, 25, 2))
                .into(view, callback)
        }

        // Runs inline on any thread other than main. From the main thread it posts to the
        // background handler.
        fun runBackground(runnable: Runnable) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runnable.run()
            } else {
                backgroundHandler.post(runnable)
            }
        }

        // Runs inline on the main thread; otherwise posts to the main handler, and the task is
        // dropped if mInstance is null.
        fun runUI(runnable: Runnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run()
            } else {
                mInstance?.handler?.post(runnable)
            }
        }
    }
}
