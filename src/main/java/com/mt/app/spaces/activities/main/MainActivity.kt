/*
 * Hosts the app's main WebView screen and routes in-app links either into that WebView or to
 * dedicated native screens. A ViewFlipper holds the web page at child 0 and an error panel at
 * child 1; refresh, connectivity and swipe handlers flip between them and reload the page. Three
 * counters (fullscreen, sidebar, swipe-to-refresh) let page scripts nest enable/disable calls,
 * with the UI changing only when a count crosses its threshold. The companion object is the shared
 * navigation entry: redirectOnClick loads a URL in place when possible, otherwise asks the server
 * for transfer info and hands the JSON to transfer, which maps name/action pairs to activities.
 * Incoming intents carry a "type" extra (NOTIFY_INTENT or RESTORE_INTENT) that
 * startingIntentProcess decodes at creation and on every new intent.
 */
package com.mt.app.spaces.activities.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.AuthenticatorActivity
import com.mt.app.spaces.activities.BillingActivity
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.JournalActivity
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.LentaSubscribesActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.SharedZoneActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.main.commands.DownloadCommand
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.IconCountManager
import com.mt.app.spaces.classes.PermissionUtils
import com.mt.app.spaces.classes.SpacCookieManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.controllers.CommonController
import com.mt.app.spaces.controllers.ContactsController
import com.mt.app.spaces.controllers.SharedZoneController
import com.mt.app.spaces.fragments.MailAttachesFragment
import com.mt.app.spaces.fragments.ShareFragment
import com.mt.app.spaces.fragments.SyncFragment
import com.mt.app.spaces.listeners.OnSwipeTouchListener
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.receivers.ConnectionChangeReceiver
import com.mt.app.spaces.result_contracts.AddFileToSZResultContract
import com.mt.app.spaces.utils.AudioServiceGetter
import com.mt.app.spaces.utils.SpacDrawableUtils

import kotlin.system.exitProcess

import me.leolin.shortcutbadger.ShortcutBadger

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppActivity() {
    /**
     * Child 0 is the main web layout and child 1 the error layout, both added in onCreate;
     * showError and refreshClick switch between them by index.
     */
    @JvmField
    var flipper: ViewFlipper? = null
    /**
     * The setter is private so only this activity replaces or clears the WebView; Java callers
     * read it through obtainWebview.
     */
    var webview: LollipopFixedWebView? = null
        private set
    @JvmName("obtainWebview") fun getWebview() = webview
    var progressBar: ProgressBar? = null
    @JvmField
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Both views are inflated into the flipper in onCreate, and errorView is dereferenced with !!
     * in showError, so showError must not run before onCreate has built them.
     */
    private var mainView: View? = null
    private var errorView: View? = null
    private var connectionChangeReceiver: ConnectionChangeReceiver? = null

    /**
     * Set from outside through setUploadHandler; receives the file picker result and a
     * RESULT_CANCELED when the permission with request code 1 is denied.
     */
    private var mUploadHandler: UploadHandler? = null

    private var savedYPosition: Int = 0

    /**
     * Set true by refreshClick and false by showError and by an offline swipe refresh.
     */
    @JvmField
    var errorRefresh: Boolean = false
    var firstPageLoaded: Boolean = false
    @JvmField
    var prevUrl: String? = null

    @JvmField
    var backLoad: Boolean = false

    private var onSwipeTouchListener: OnSwipeTouchListener? = null

    /**
     * Nesting count: 0 means the action bar is shown, and each fullscreenEnable(true) must be
     * matched by a false before it is revealed again.
     */
    private var fullscreenEnabled: Int = 0
    /**
     * Starts at 1, meaning the sidebar is usable; onSwipeRight refuses to open the menu while this
     * is below 1.
     */
    var sidebarEnabled: Int = 1
    /**
     * Starts at 1, meaning pull-to-refresh is enabled; it is turned off only when the count drops
     * to 0.
     */
    private var swipeEnabled: Int = 1

    /**
     * Guards onPause, onResume and onDestroy from touching the WebView while it is being torn
     * down; destroyWebView clears it after destroying and nulling the view.
     */
    private var destroyingWebview = false

    /**
     * Launcher for the add-to-shared-zone screen, fired from transfer's "SharedZone"/"put" branch:
     * true finishes this activity, false reloads the page, and a null result does nothing.
     */
    val addFileToSZ = registerForActivityResult(AddFileToSZResultContract()) { b: Boolean? ->
        b?.let {
            if (it) {
                finish()
            } else {
                webview?.reload()
            }
        }
    }

    /**
     * Forwards the picker's result code and data to the current upload handler, if one was set;
     * with no handler the result is dropped.
     */
    val fileSelected = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        mUploadHandler?.onResult(it.resultCode, it.data)
    }

    /**
     * When the launched video screen returns, with any result, the page script is told the video
     * paused.
     */
    val videoShow = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        evaluateJS(webview, "SpacesApp.onVideoPause();void(0);")
    }

    /**
     * Destroys the WebView before dropping the reference so later null checks on webview skip all
     * further calls to it.
     */
    private fun destroyWebView() {
        webview?.destroy()
        webview = null
        destroyingWebview = false
    }

    /**
     * Configures the WebView once in onCreate; the auth cookie is stored first so the first page
     * load already carries it.
     */
    private fun initWebview(webview: WebView) {
        AppAccountManager.getInstance().addAuthCookieToStore()
        val websettings = webview.settings
        websettings.allowFileAccess = true
        websettings.allowContentAccess = true
        websettings.domStorageEnabled = true
        // Every load goes to the network rather than the HTTP cache.
        websettings.cacheMode = WebSettings.LOAD_NO_CACHE
        websettings.loadWithOverviewMode = true
        websettings.useWideViewPort = true
        websettings.setSupportZoom(false)
        websettings.builtInZoomControls = true
        websettings.displayZoomControls = false
        websettings.mediaPlaybackRequiresUserGesture = false
        websettings.userAgentString = SpacesApp.getInstance().userAgent
        // These three flags are set through methodInvoke, which looks each method up by name at
        // runtime and only logs if it is missing.
        methodInvoke(websettings, "setAllowUniversalAccessFromFileURLs", arrayOf(false))
        methodInvoke(websettings, "setAllowFileAccessFromFileURLs", arrayOf(false))
        methodInvoke(websettings, "setJavaScriptEnabled", arrayOf(true))

        webview.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        webview.isScrollbarFadingEnabled = true
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Any download the page starts is passed to downloadFile, which goes through the storage
        // permission check before downloading.
        webview.setDownloadListener { url: String, _: String, _: String, _: String, _: Long ->
            downloadFile(Uri.parse(url))
        }

        webview.webChromeClient = MainWebChromeClient(this)
    }

    /**
     * Wraps the download in a DownloadCommand and hands it to PermissionUtils with request code 2,
     * the same code onRequestPermissionsResult matches to run getCommandAfterGranted(2); a null
     * URI throws at the !! before any check.
     */
    fun downloadFile(fileUri: Uri?) {
        PermissionUtils.doWithPermissionCheck(
            this,
            2,
            listOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            DownloadCommand(this, fileUri!!)
        )
    }

    /**
     * Runs the script in the given WebView, or in this activity's own WebView when the argument is
     * null; the elvis works because the safe call yields null only when the argument is null.
     */
    fun evaluateJS(webview: WebView?, js: String) {
        webview?.evaluateJavascript(js, null)
            ?: this.webview?.evaluateJavascript(js, null)
    }

    /**
     * Refreshes the action bar and the launcher badge count for the signed-in user; a
     * SecurityException from the badge library is printed and ignored, while a null user throws at
     * the !!.
     */
    private fun onAuth() {
        updateActionBar()

        try {
            IconCountManager.getInstance().setUserId(SpacesApp.getInstance().user!!.userId)
            ShortcutBadger.applyCount(
                SpacesApp.getInstance(),
                IconCountManager.getInstance().count
            )
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /**
     * Handler for the error panel's refresh button: offline it only shows a toast, online it flips
     * back to the page and reloads the current URL, or the domain when the WebView has no URL yet.
     */
    private fun refreshClick() {
        if (!SpacesApp.getInstance().isOnline) {
            SpacesApp.getInstance().showToast(Const.ERROR_DESCR.NOT_AVAIL, Toast.LENGTH_SHORT)
        } else {
            flipper?.displayedChild = 0
            webview?.let {
                webview!!.loadUrl(it.url ?: Const.getDomain())
            }
        }
        // Set in both branches, so it is true even when the device was offline and nothing was
        // reloaded.
        errorRefresh = true
    }

    /**
     * Stops any pull-to-refresh spinner, puts the message into the error panel's text view and
     * flips to the error child at index 1.
     */
    private fun showError(description: CharSequence) {
        swipeRefreshLayout?.isRefreshing = false
        (errorView!!.findViewById<View>(R.id.error_text) as TextView).text = description

        flipper!!.displayedChild = 1
        errorRefresh = false
    }

    /**
     * Posted to the UI thread because WebView calls must run there; does nothing when the WebView
     * has been destroyed.
     */
    fun onChangeDomain() {
        SpacesApp.runUI {
            webview?.let {
                webview!!.loadUrl(Const.getDomain())
            }
        }
    }

    private fun isWebUrl(url: String): Boolean {
        val scheme = Uri.parse(url).scheme
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    /**
     * Looks up a public method taking one primitive boolean and invokes it with the given
     * arguments; every caller passes a single Boolean, and any reflection failure is only logged
     * with the method name.
     */
    private fun methodInvoke(obj: Any, methodName: String, methodArgs: Array<Any>) {
        try {
            obj.javaClass.getMethod(methodName, Boolean::class.javaPrimitiveType).invoke(obj, *methodArgs)
        } catch (e: Exception) {
            Log.e("ERROR", "invoke method $methodName")
        }
    }

    /**
     * Acts on the intent's "type" extra and returns false only when there is none (0), telling
     * onCreate to load the domain itself; any other value, including unknown ones, returns true
     * with or without a page being loaded.
     */
    private fun startingIntentProcess(intent: Intent): Boolean {
        when (intent.getIntExtra("type", 0)) {
            0 -> return false
            // Loads the notification URL only when it is http(s); a nonzero "id" extra is then
            // reported to the api/common endpoint as androidNotificationGo.
            NOTIFY_INTENT -> {
                val url_notify = intent.getStringExtra("url")
                if (url_notify != null && isWebUrl(url_notify)) {
                    webview!!.loadUrl(url_notify)
                    val notify_id = intent.getIntExtra("id", 0)
                    if (notify_id != 0) {
                        val apiParams = ApiParams()
                        apiParams.put("Nid", notify_id)
                        ApiQuery.post(ApiQuery.getAction("api/common"), "androidNotificationGo", apiParams)
                            .execute()
                    }
                }
                return true
            }
            // With clearHistory set, the URL is stored in this activity's own intent as "loadUrl",
            // the intent is restarted without its flags and without an animation, and this
            // instance finishes; the new instance then takes the loadUrl branch in onCreate,
            // giving a WebView with no back history.
            RESTORE_INTENT -> {
                val url = intent.getStringExtra("url")
                if (url != null && isWebUrl(url)) {
                    if (intent.getBooleanExtra("clearHistory", false)) {
                        val newIntent = this.intent
                        newIntent.putExtra("loadUrl", url)
                        newIntent.putExtra("closeOnResult", intent.getBooleanExtra("closeOnResult", false))
                        newIntent.flags = 0
                        startActivity(this.intent)
                        overridePendingTransition(0, 0)
                        finish()
                    } else {
                        webview!!.loadUrl(url)
                    }
                }
                return true
            }
        }
        // Reached for type values other than 0, NOTIFY_INTENT and RESTORE_INTENT.
        return true
    }

    /**
     * Counts nested requests: two enables make the count 2, the first disable leaves it at 1 with
     * the bar still hidden, and only the second reveals it; the bar hides only on the step from 0
     * to 1.
     */
    fun fullscreenEnable(enable: Boolean) {
        when {
            enable -> {
                fullscreenEnabled++

                if (fullscreenEnabled == 1) {
                    hideActionBar()
                }
            }
            else -> {
                fullscreenEnabled--

                if (fullscreenEnabled == 0) {
                    revealActionBar()
                }
            }
        }
    }

    /**
     * Drops all nesting at once; the bar is revealed only when asked, so a caller can reset
     * without a visible change.
     */
    fun fullscreenEnableReset(reveal: Boolean) {
        fullscreenEnabled = 0

        if (reveal) revealActionBar()
    }

    fun setUploadHandler(handler: UploadHandler?) {
        mUploadHandler = handler
    }

    /**
     * Same counting scheme as fullscreenEnable but starting from 1: a disable taking the count to
     * 0 turns off swipe gestures and locks the sidebar, and an enable returning it to 1 undoes
     * both.
     */
    fun sidebarEnable(enable: Boolean) {
        when {
            enable -> {
                sidebarEnabled++

                if (sidebarEnabled == 1) {
                    onSwipeTouchListener?.enabled = true
                    lockSidebar(false)
                }
            }
            else -> {
                sidebarEnabled--

                if (sidebarEnabled == 0) {
                    onSwipeTouchListener?.enabled = false
                    lockSidebar(true)
                }
            }
        }
    }

    /**
     * Forces the count back to its initial 1 and unlocks the sidebar and swipe gestures whatever
     * the previous nesting was.
     */
    fun sidebarEnableReset() {
        sidebarEnabled = 1
        onSwipeTouchListener?.enabled = true
        lockSidebar(false)
    }

    /**
     * Same counting scheme starting from 1: pull-to-refresh turns off when the count reaches 0 and
     * on again when it returns to 1.
     */
    fun swipeReloadEnable(enable: Boolean) {
        when {
            enable -> {
                swipeEnabled++

                if (swipeEnabled == 1) {
                    swipeRefreshLayout?.isEnabled = true
                }
            }
            else -> {
                swipeEnabled--

                if (swipeEnabled == 0) {
                    swipeRefreshLayout?.isEnabled = false
                }
            }
        }
    }

    /**
     * Resets the count to 1 but only re-enables the layout when asked, so with false the layout
     * can stay disabled while the count says enabled.
     */
    fun swipeReloadEnableReset(enable: Boolean) {
        swipeEnabled = 1
        if (enable) swipeRefreshLayout?.isEnabled = true
    }

    /**
     * Builds the flipper with its two children, wires swipe refresh and swipe gestures, configures
     * the WebView, then picks the first page from the launching intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.flipper)

        //call layout xml
        flipper = findViewById(R.id.flipper)
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        //get main layout from xml
        mainView = inflater.inflate(R.layout.main, flipper, false)
        // Explicit indices keep the main view at 0 and the error view at 1, which showError and
        // refreshClick rely on.
        flipper!!.addView(mainView, 0)

        errorView = inflater.inflate(R.layout.error, flipper, false)
        flipper!!.addView(errorView, 1)

        errorView?.apply {
            findViewById<Button>(R.id.refresh_button)?.setOnClickListener {
                refreshClick()
            }
        }

        flipper!!.displayedChild = 0

        //set up swipe to refresh feature
        swipeRefreshLayout = mainView!!.findViewById(R.id.swiperefresh)

        // Pull-to-refresh reloads the current URL online; offline it shows a toast and stops the
        // spinner so it does not keep spinning.
        swipeRefreshLayout!!
            .setOnRefreshListener {
                if (SpacesApp.getInstance().isOnline) {
                    webview?.run {
                        url?.let { loadUrl(it.replace("#([A-z0-9\\-]+)$".toRegex(), "")) }
                    }
                } else {
                    SpacesApp.getInstance().showToast(Const.ERROR_DESCR.NOT_AVAIL, Toast.LENGTH_SHORT)
                    errorRefresh = false
                    if (swipeRefreshLayout!!.isRefreshing) {
                        swipeRefreshLayout!!.isRefreshing = false
                    }
                }
            }

        // Reports that the child can still scroll up whenever the WebView is not at its top, so
        // the pull gesture starts a refresh only at the top of the page.
        swipeRefreshLayout?.setOnChildScrollUpCallback { _, _ ->
            webview?.canScrollVertically(-1) ?: false
        }

        if (!SpacesApp.getInstance().isOnline) {
            showError(Const.ERROR_DESCR.NOT_AVAIL)
        }

        if (AppAccountManager.getInstance().isAuth) {
            onAuth()
        }

        // Turn on webview debugging if developing
        if (0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)
        ) {
            // Only debuggable builds on devices with the WebView feature enable remote debugging
            // of web contents.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        webview = mainView!!.findViewById(R.id.web_view)
        progressBar = mainView!!.findViewById<ProgressBar>(R.id.progressBar).apply {
            progressDrawable = SpacDrawableUtils.getProgressBackground(R.color.light_blue, R.color.transparent)
        }
        // Third-party cookies are accepted for this WebView.
        SpacCookieManager.getInstance().cookieManager.setAcceptThirdPartyCookies(webview, true)

        // Configure WebView
        webview?.webViewClient = MainWebViewClient(this)

        // A right swipe opens the side menu only while sidebarEnabled is at least 1; a left swipe
        // always closes it, and both set interrupted on the listener.
        onSwipeTouchListener = object : OnSwipeTouchListener(this@MainActivity) {
            override fun onSwipeLeft() {
                closeSideMenu()
                interrupted = true
            }

            override fun onSwipeRight() {
                if (sidebarEnabled < 1) return

                openSideMenu()
                interrupted = true
            }
        }

        webview?.apply {
            setOnTouchListener(onSwipeTouchListener)
        }
        // The !! here requires the layout to contain the web_view id; configuration happens only
        // after the client and touch listener are attached.
        initWebview(webview!!)

        if (!SpacesApp.getInstance().isOnline) {
            showError(Const.ERROR_DESCR.NOT_AVAIL)
        } else {
            showProgressDialog()

            // An explicit "loadUrl" extra wins, falling back to the domain when it is not http(s);
            // otherwise the typed intent is processed unless the activity was only reordered to
            // the front, in which case nothing is loaded.
            val url = intent.getStringExtra("loadUrl")
            if (url != null) {
                webview!!.loadUrl(if (isWebUrl(url)) url else Const.getDomain())
            } else if ((intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0) {
                // Removing clearHistory makes a RESTORE_INTENT at creation load its URL in this
                // instance instead of restarting the activity again.
                intent.removeExtra("clearHistory")
                if (!startingIntentProcess(intent)) {
                    webview!!.loadUrl(Const.getDomain())
                }
            }
        }
        // The receiver is only created here; it is registered in onResume and unregistered in
        // onPause.
        connectionChangeReceiver = ConnectionChangeReceiver()
    }

    /**
     * Destroys the WebView before the superclass call, unless teardown is already in progress.
     */
    override fun onDestroy() {
        if (webview != null && !destroyingWebview) {
            destroyWebView()
        }

        super.onDestroy()
    }

    /**
     * Back key order: close an open sidebar, then let onBackListener consume it, then go back in
     * WebView history or leave the screen; with no URL loaded the event falls through to the
     * default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    when {
                        sidebarOpened() -> {
                            closeSideMenu()
                            return true
                        }
                        onBackListener() -> return true
                        // The !! requires the WebView to still exist when the back key arrives.
                        webview!!.url != null -> {
                            if (webview!!.canGoBack()) {
                                webview!!.goBack()
                            } else {
                                super.onBackPressed()
                            }
                            return true
                        }
                        else -> {
                        }
                    }
                }

                else -> {
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Typed intents sent to the running instance, such as notifications or restores with
     * SINGLE_TOP, are handled here; the false return for a missing type is ignored, so nothing is
     * loaded then.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        startingIntentProcess(intent)
    }

    /**
     * Pauses the WebView and drops any pending toast.
     */
    override fun onPause() {
        super.onPause()
        SpacesApp.getInstance().cancelToast()
        webview?.let {
            if (!destroyingWebview) {
                it.onPause()
            }
        }

        // unregisterReceiver throws IllegalArgumentException when the receiver was not registered;
        // that case is only printed.
        try {
            connectionChangeReceiver?.let {
                unregisterReceiver(it)
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Request codes: 1 runs the stored command or cancels the pending upload, 3 opens the sync
     * screen, and 2 runs the stored download command; for 2 and 3 a denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getCommandAfterGranted(1)?.execute()
                } else {
                    // Giving the upload handler a cancelled result lets it finish its pending file
                    // request when access is refused.
                    mUploadHandler?.onResult(Activity.RESULT_CANCELED, null)
                }
            3 ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    WrapActivity.start(this, null, SyncFragment::class.java, true, true)
                }
            2 ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getCommandAfterGranted(2)?.execute()
                }
        }
    }

    /**
     * Resumes the WebView and re-registers the connectivity receiver, matching the unregister in
     * onPause.
     */
    override fun onResume() {
        super.onResume()
        webview?.let {
            if (!destroyingWebview) {
                it.onResume()

                // Until the first page has loaded, each resume forces a full reload through a
                // javascript: URL.
                if (!firstPageLoaded) {
                    webview!!.loadUrl("javascript:window.location.reload( true )")
                }
            }
        }
        SpacesApp.getInstance().firstInternetState = true
        // The receiver is registered for the connectivity change broadcast on every resume.
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(connectionChangeReceiver, intentFilter)
    }

    //save y pos when do not want to scroll more
    fun savePosition() {
        savedYPosition = webview?.scrollY ?: 0
    }

    //restore y pos saved by savePosition
    fun restorePosition() {
        webview?.scrollTo(0, savedYPosition)
    }

    /**
     * Shared navigation helpers used from any screen; they look up the foreground activity through
     * SpacesApp and post UI work with SpacesApp.runUI.
     */
    companion object {
        const val NOTIFY_INTENT = 1
        const val RESTORE_INTENT = 2

        // Whether the current page of the main activity is an app URL
        private fun inSpaces(): Boolean {
            // True only when the foreground activity is a MainActivity whose current page is an
            // app URL; any other activity or an empty WebView gives false.
            val currentActivity = SpacesApp.getInstance().currentActivity
            return (currentActivity as? MainActivity)?.run {
                webview!!.url?.run { inSpaces(this) }
            } ?: false
        }

        /**
         * A null URL is never an app URL; otherwise the check is delegated to
         * Toolkit.isSpacesAppUrl.
         */
        private fun inSpaces(url: String?): Boolean {
            return url != null && Toolkit.isSpacesAppUrl(Uri.parse(url))
        }

        /**
         * View-based overload for click handlers; the view's context is used to find the hosting
         * activity.
         */
        @JvmStatic
        @JvmOverloads
        fun redirectOnClick(v: View?, url: String, flags: Int = 0, closeOnResult: Boolean = false) {
            redirectOnClick(v?.context, url, flags, closeOnResult)
        }

        @JvmStatic
        fun redirectOnClick(context: Context?, url: String, flags: Int, closeOnResult: Boolean) {
            // Unwraps the context to an activity, falls back to the foreground activity, and
            // silently returns when neither exists.
            val activity = Toolkit.unwrapContext(context)
                ?: SpacesApp.getInstance().currentActivity
                ?: return

            // Inside MainActivity the URL is opened in its WebView; from any other activity the
            // server is asked how to handle it.
            if (activity is MainActivity) {
                SpacesApp.runUI {
                    // When both the current page and the target are app URLs, the page script
                    // navigates itself, keeping the loaded page's state; otherwise the WebView
                    // loads the URL directly.
                    if (inSpaces() && inSpaces(url)) {
                        // JSON quoting yields a valid JavaScript string literal, so quotes or
                        // backslashes in the URL cannot break the script.
                        val quotedUrl = JSONObject.quote(url)
                        activity.evaluateJS(
                            null,
                            "try { SpacesApp.loadPage($quotedUrl) } catch (e) { window.prompt(\"loadPage\", $quotedUrl); }"
                        )
                    } else {
                        activity.webview!!.loadUrl(url)
                    }
                    // After navigating, the foreground activity's side menu is closed on a second
                    // UI post.
                    SpacesApp.getInstance().currentActivity?.let { currentActivity ->
                        SpacesApp.runUI {
                            currentActivity.closeSideMenu()
                        }
                    }
                }
            } else {
                // The server maps the URL to a native screen; on success the JSON goes to
                // transfer, and on failure the URL is opened in MainActivity or an external app.
                CommonController.getTransferInfo(url, object : CommonController.TransferProcessor {
                    override fun onTransfer(json: JSONObject) {
                        SpacesApp.getInstance().currentActivity?.let { currentActivity ->
                            SpacesApp.runUI {
                                currentActivity.closeSideMenu()
                            }
                        }
                        transfer(activity, json)
                    }

                    // Links to our own, related, OAuth or webview-allowed hosts reopen
                    // MainActivity with a history-clearing restore; any other URL goes to an
                    // ACTION_VIEW intent if an app can handle it, and is dropped otherwise.
                    override fun onTransferFail() {
                        SpacesApp.runUI {
                            SpacesApp.getInstance().currentActivity?.closeSideMenu()
                            val uri = Uri.parse(url)
                            if (uri.host != null
                                && (Toolkit.isOurLink(uri) || Toolkit.isOurAnotherLink(uri) || Toolkit.isOAuthLink(uri) || Toolkit.isExternalLinkForWebview(uri))
                            ) {
                                val bundle = Bundle()
                                bundle.putString("url", url)
                                bundle.putInt("type", MainActivity.RESTORE_INTENT)
                                bundle.putBoolean("clearHistory", true)
                                bundle.putBoolean("closeOnResult", closeOnResult)

                                // FLAG_ACTIVITY_NO_HISTORY is masked out of the caller's flags, so
                                // NO_HISTORY together with NEW_TASK leaves only NEW_TASK.
                                startMainActivityWithFlags(
                                    activity,
                                    bundle,
                                    flags and Intent.FLAG_ACTIVITY_NO_HISTORY.inv()
                                )
                            } else {
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                if (intent.resolveActivity(SpacesApp.getInstance().packageManager) != null) {
                                    activity.startActivity(intent)
                                }
                            }
                        }
                    }
                })
            }
        }

        /**
         * Starts with no extra flags; see startMainActivityWithFlags for how the target screen is
         * chosen.
         */
        @JvmStatic
        fun startMainActivity(context: Context, extras: Bundle?) {
            startMainActivityWithFlags(context, extras, 0)
        }

        /**
         * Wraps the URL in a RESTORE_INTENT bundle without clearHistory, so a running instance
         * loads it in place.
         */
        fun startMainActivity(context: Context, url: String) {
            val bundle = Bundle()
            bundle.putString("url", url)
            bundle.putInt("type", RESTORE_INTENT)
            startMainActivityWithFlags(context, bundle, 0)
        }

        /**
         * Always starts with FLAG_ACTIVITY_SINGLE_TOP plus the caller's flags, so an instance
         * already on top gets onNewIntent instead of being recreated.
         */
        fun startMainActivityWithFlags(context: Context, extras: Bundle?, flags: Int) {
            val intent: Intent
            // A bundle whose url differs from the domain, compared case-sensitively, opens
            // MainActivity; a null bundle or the bare domain opens MainPageActivity instead; a
            // missing url compared this way matches only a null domain.
            if (extras != null && !extras.getString("url").equals(Const.getDomain(), ignoreCase = false)) {
                intent = Intent(context, MainActivity::class.java)
                intent.putExtras(extras)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.addFlags(flags)
                context.startActivity(intent)
            } else {
                intent = Intent(context, MainPageActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.addFlags(flags)
                context.startActivity(intent)
            }
        }

        /**
         * Turns a server transfer description (name plus action) into a native screen launch;
         * returns true when a screen was started or the work continues asynchronously, otherwise
         * the need-to-finish flag, and false after a JSONException.
         */
        @JvmStatic
        fun transfer(context: Context, json: JSONObject): Boolean {
            try {
                val name = json.getString("name")
                val action = json.getString("action")
                var intent: Intent? = null

                var flags = 0
                var isNeedToFinish = false

                // Unknown names or actions leave intent null, so the result falls back to
                // isNeedToFinish, which is false in those cases.
                when (name) {
                    "Index" -> {
                        when (action) {
                            "logout" -> {
                                // The logout type is passed only when the JSON has one; otherwise
                                // null is passed.
                                AppAccountManager.getInstance().logout(null, if (json.has("type")) json.getInt("type") else null)
                                isNeedToFinish = true
                            }
                            "share" -> {
                                // The share link is fetched asynchronously, but the method reports
                                // the action as handled right away through isNeedToFinish.
                                CommonController.getCopyUrl(json.getInt("link_id")) { url ->
                                    val link = url.replace(Const.getHost(), InfoModel.getInstance().siteDomain!!)
                                    val intentSend = Intent().apply {
                                        this.action = Intent.ACTION_SEND
                                        putExtra(Intent.EXTRA_TEXT, link)
                                        type = "text/html"
                                    }

                                    val chooser = Intent.createChooser(intentSend, null).apply {
                                        putExtra(
                                            Intent.EXTRA_CHOOSER_TARGETS,
                                            arrayOf(ShareFragment.copyShareIntent(context, link))
                                        )
                                    }

                                    // The chooser is started only from an activity context.
                                    if (context is AppCompatActivity) {
                                        CommonController.onAction(429)
                                        context.startActivity(chooser)
                                    }
                                }
                                isNeedToFinish = true
                            }
                            "main" -> {
                                isNeedToFinish = true

                                if (context is AppCompatActivity) {
                                    val intentMain = Intent(context, MainPageActivity::class.java)
                                    intentMain.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

                                    context.startActivity(intentMain)
                                }
                            }
                        }
                    }
                    "Mail" -> {
                        // With a "user" field the contacts screen opens by name; otherwise the
                        // method always returns true, and only a "Contact" field triggers the
                        // asynchronous lookup.
                        when (action) {
                            "message_list" -> {
                                if (json.has("user")) {
                                    intent = Intent(SpacesApp.getInstance(), ContactsActivity::class.java)
                                    intent.putExtra("name", json.getString("user"))
                                } else {
                                    // The list number defaults to 0 when absent and is passed to
                                    // the contact lookup.
                                    val list = json.optInt("List", 0)
                                    if (json.has("Contact")) {
                                        ContactsController.findContact(
                                            SpacesApp.getInstance(),
                                            json.getInt("Contact"),
                                            "",
                                            list
                                        ) { fo ->
                                            SpacesApp.runUI {
                                                val intent = if (fo != null) {
                                                    Intent(SpacesApp.getInstance(), MailDialogActivity::class.java).apply {
                                                        putExtra("list", fo.list)
                                                        putExtra("data", fo)
                                                    }
                                                } else {
                                                    Intent(SpacesApp.getInstance(), ContactsActivity::class.java)
                                                }
                                                // The flags are replaced rather than added, so
                                                // NEW_TASK is the only flag set on this intent.
                                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                                context.startActivity(intent)
                                                // A MainActivity with no WebView history to return
                                                // to is finished, since the dialog or contact list
                                                // now takes its place.
                                                if (context is MainActivity) {
                                                    if (context.webview?.canGoBack() != true)
                                                        context.finish()
                                                }
                                            }
                                        }
                                    }
                                    return true
                                }
                            }
                            "contact_list" -> {
                                intent = Intent(SpacesApp.getInstance(), ContactsActivity::class.java)
                                if (json.has("List")) {
                                    intent.putExtra("list", json.getInt("List"))
                                }
                            }
                            "attaches_list" -> {
                                intent = Intent(SpacesApp.getInstance(), WrapActivity::class.java)
                                intent.putExtra("fragment", MailAttachesFragment::class.java.name)
                                val contact_bundle = Bundle().apply {
                                    putInt("type", json.getInt("T"))
                                    putInt("contact_id", json.getInt("Contact"))
                                    putInt("style", R.style.Theme_Spaces)
                                }
                                intent.putExtra("extra_bundle", contact_bundle)
                            }
                        }
                    }
                    "Reg" -> {
                        when (action) {
                            "registration", "authorization" -> {
                                // Registration and authorization both open the authenticator, on
                                // tab 1 when the signed-in account was auto-registered; a null
                                // user with isAuth true throws at the !!.
                                intent =
                                    if (AppAccountManager.getInstance().isAuth && SpacesApp.getInstance().user!!.isAutoreg) {
                                        Intent(
                                            SpacesApp.getInstance(),
                                            AuthenticatorActivity::class.java
                                        ).apply {
                                            putExtra("tab_id", 1)
                                        }
                                    } else {
                                        Intent(SpacesApp.getInstance(), AuthenticatorActivity::class.java)
                                    }

                                if (json.has("authback")) {
                                    intent.putExtra("authback", true)
                                }
                            }
                        }
                        // CLEAR_TASK is set for every "Reg" action, but only the two handled
                        // actions create an intent that uses it.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    "Lenta" -> {
                        if (action == "read") {
                            intent = Intent(SpacesApp.getInstance(), LentaActivity::class.java)
                            if (json.has("author_id")) {
                                intent.putExtra("author_id", json.getInt("author_id"))
                            }
                            if (json.has("author_type")) {
                                intent.putExtra("author_type", json.getInt("author_type"))
                            }
                        } else if (action == "subscribes") {
                            intent = Intent(SpacesApp.getInstance(), LentaSubscribesActivity::class.java)

                            if (json.has("list")) {
                                intent.putExtra("list", json.getInt("list"))
                            }

                            // Only the subscriptions screen clears activities above an existing
                            // copy of itself.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                    }
                    "SharedZone" -> {
                        when (action) {
                            "list" -> {
                                intent = Intent(SpacesApp.getInstance(), SharedZoneActivity::class.java)

                                if (json.has("list_id")) {
                                    intent.putExtra("list_id", json.getInt("list_id"))
                                }
                                if (json.has("list_type")) {
                                    intent.putExtra("list_type", json.getInt("list_type"))
                                }
                            }
                            "put" -> {
                                // Without both file fields the branch falls through with no intent
                                // and returns false; with them it checks the file asynchronously
                                // and returns true at once.
                                if (json.has("file_id") && json.has("file_type")) {
                                    val list_id = json.optInt("dir_id", 0)
                                    val file_id = json.getInt("file_id")
                                    val file_type = json.getInt("file_type")
                                    SharedZoneController.checkFileForAdd(file_type, file_id, list_id) { addInfo ->
                                        SpacesApp.runUI {
                                            if (context is MainActivity) {
                                                val addFileToSz = (context).addFileToSZ
                                                val bndl = Bundle().apply {
                                                    putParcelable("add_info", addInfo)
                                                    putInt("list_id", list_id)
                                                }

                                                addFileToSz.launch(bndl)
                                            }
                                        }
                                    }
                                    return true
                                }
                            }
                        }
                    }
                    "Journal" -> {
                        if (action == "index") {
                            intent = Intent(SpacesApp.getInstance(), JournalActivity::class.java)

                            if (json.has("sort")) {
                                intent.putExtra("sort", json.getInt("sort"))
                            }
                            if (json.has("filter")) {
                                intent.putExtra("filter", json.getInt("filter"))
                            }
                            if (json.has("mode")) {
                                intent.putExtra("mode", json.getInt("mode"))
                            }
                        }
                    }
                    "Services" -> {
                        if (action == "billing") {
                            intent = Intent(SpacesApp.getInstance(), BillingActivity::class.java)
                        }
                    }
                    "LogoutApp" -> {
                        // Stops audio playback, finishes every activity in the affinity when
                        // possible, then kills the process, so nothing after this branch runs.
                        AudioServiceGetter.get()?.forceStop()
                        if (context is AppCompatActivity) {
                            context.finishAffinity()
                        }
                        Process.killProcess(Process.myPid())
                        exitProcess(0)
                    }
                }
                // Started from the application context, which is why NEW_TASK is required; the
                // branch flags such as CLEAR_TASK or CLEAR_TOP are added on top.
                if (intent != null) {
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(flags)
                    SpacesApp.getInstance().startActivity(intent)
                    return true
                }
                return isNeedToFinish
            } catch (e: JSONException) {
                Log.e("ERROR", e.toString())
            }
            // Reached only after a JSONException, such as a missing name, action or required
            // integer field.
            return false
        }
    }
}
