/*
 * Steers the main WebView's navigation and keeps the host activity's interface in step with each
 * page. Links on an alternate domain are reloaded on Const.host, and picture URLs are downloaded.
 * Own, OAuth and listed external links stay in the WebView, and anything else goes to another app.
 * Page start and finish callbacks drive the progress dialog, the error flipper, swipe refresh, the
 * action bar, the sidebar and zoom. Two flags carry state from one finished page into the next
 * page's callbacks. Most callbacks dereference the weakly held activity with !!, so they expect it
 * to still exist.
 */
package com.mt.app.spaces.activities.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.services.SpacFCMService
import java.lang.ref.WeakReference

/**
 * The activity is held through a WeakReference so that this client does not keep it alive.
 */
class MainWebViewClient(activity: MainActivity) : WebViewClient() {
    private val activity: WeakReference<MainActivity> = WeakReference(activity)
    /**
     * Set while a game link or a WebView-external link has the action bar hidden. The next
     * ordinary page restores the bar, and onPageStarted passes the negation of this flag to the
     * fullscreen and swipe resets.
     */
    private var isPrevLinkWithoutActionBar: Boolean = false
    /**
     * Lets zoom be switched off only once, when leaving a media-host page.
     */
    private var isPrevLinkZoomed: Boolean = false

    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        activity.get()!!.firstPageLoaded = true
    }

    override fun onLoadResource(view: WebView, url: String) {
        super.onLoadResource(view, url)
    }

    /**
     * Host lookup and connect failures get the fixed not-available text. Any other code builds a
     * message from the description and the URL.
     */
    private fun getErrorDescription(errorCode: Int, description: CharSequence, url: String): String {
        when (errorCode) {
            WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT -> return Const.ERROR_DESCR.NOT_AVAIL
            else -> return "Произошла ошибка.\n Описание: " + description + "\n Ссылка: " + url
        }
    }

    /**
     * Returns true when this client handled the navigation itself (reload, download, logout or
     * another app) and false to let the WebView load it. The checks run in order, and the first
     * match wins.
     */
    private fun handleUri(view: WebView, uri: Uri?): Boolean {
        // Если зашли со старого домена на новый
        if (SpacesApp.instance.oldHost != null) {
            val oldHost = SpacesApp.instance.oldHost!!
            view.loadUrl(uri.toString().replace(oldHost, Const.host))
            SpacesApp.instance.oldHost = null
            return true
        }

        // replace swaps every occurrence of the host in the whole URL string, the path included.
        if (uri != null && uri.host != null && Toolkit.isOurAnotherLink(uri)) {
            view.stopLoading()

            val host = uri.host!!
            view.loadUrl(uri.toString().replace(host, Const.host))
            return true
        }

        // Extensions are matched against the end of the full URL, so a query string after the
        // extension stops the match.
        if (Const.EXT.PICTURE.any { uri.toString().endsWith(it) }) {
            activity.get()!!.downloadFile(uri)
            return true
        } else {
            val host = uri!!.host?.let { if (it.startsWith("www.")) it.substring(4) else it }

            //если ссылка относится к домену или ссылку нельзя открыть в браузере, загружаем в вебвью
            if (host != null && (Toolkit.isOurLink(uri) || Toolkit.isOAuthLink(uri) || Toolkit.isExternalLinkForWebview(uri))) {
                // A logout link carrying CK but no rid is handled natively. The FCM token is
                // fetched only when Play Services are available. Other own links return false and
                // load normally.
                if (uri.getQueryParameter("logout") != null && uri.getQueryParameter("rid") == null && uri.getQueryParameter("CK") != null) {
                    val token = if (Toolkit.isGooglePlayServicesAvailable(SpacesApp.instance)) SpacFCMService.getToken(SpacesApp.instance) else null
                    AppAccountManager.instance.logout(token)
                    return true
                } else return false
            }

            // Ссылка скорее всего сменившегося домена, перезагружаем на новом домене
            if (view.originalUrl == null && uri.host!!.matches("([\\d|\\.])+".toRegex()) && Const.host == "primary-host.example") {
                Const.setHost("fallback-host.example")
                val editor = SpacesApp.instance.sharedPreferences.edit()
                editor.putString("Domain", "fallback-host.example")
                editor.commit()
                view.loadUrl(Const.domain)
                return true
            }

            // Returns true even when no app can open the link, so the WebView never loads it.
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                activity.get()!!.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.e("ERROR", "CANT OPEN URI " + uri)
            }
            return true
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        activity.get()!!.hideProgressDialog()
        // After a successful reload that followed an error, the flipper goes back to its first
        // child.
        if (activity.get()!!.errorRefresh) {
            activity.get()!!.flipper!!.displayedChild = 0
            activity.get()!!.errorRefresh = false
        }
        activity.get()?.backLoad = false

        if (activity.get()!!.swipeRefreshLayout!!.isRefreshing) {
            activity.get()?.swipeRefreshLayout?.let { it.isRefreshing = false }
        }

        // The action bar is handled on the app's current activity, which need not be this client's
        // activity.
        val currentActivity = SpacesApp.instance.currentActivity
        if (currentActivity != null) {
            val uri = Uri.parse(url)

            if (Toolkit.isGameLink(uri) || Toolkit.isExternalLinkForWebview(uri)) {
                isPrevLinkWithoutActionBar = true
                currentActivity.hideActionBar()
                currentActivity.lockSidebar(true)
            } else if (isPrevLinkWithoutActionBar) {
                currentActivity.revealActionBar()
                currentActivity.lockSidebar(false)
                isPrevLinkWithoutActionBar = false
            }

            currentActivity.updateActionBar()
        }

        val host = Uri.parse(url).host
        // Zoom stays enabled only while pages are on a media host.
        if (Toolkit.isOurMediaLink(host)) {
            view.settings.setSupportZoom(true)
            isPrevLinkZoomed = true
        } else if (isPrevLinkZoomed) {
            view.settings.setSupportZoom(false)
            isPrevLinkZoomed = false
        }

        activity.get()!!.prevUrl = url
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        val uri = Uri.parse(url)
        // Runs before super. The return skips every interface reset below for the abandoned load.
        if (uri.host != null && Toolkit.isOurAnotherLink(uri)) {
            view.stopLoading()

            val host = uri.host!!
            view.loadUrl(url.replace(host, Const.host))
            return
        }

        // When offline, the client shows a toast and returns before super and the resets, but the
        // load itself is not stopped.
        if (!SpacesApp.instance.isOnline) {
            SpacesApp.instance.showToast(Const.ERROR_DESCR.NOT_AVAIL, Toast.LENGTH_SHORT)
            return
        }

        super.onPageStarted(view, url, favicon)

        if (activity.get()!!.swipeRefreshLayout != null &&
                !activity.get()!!.swipeRefreshLayout!!.isEnabled) {
            activity.get()!!.swipeRefreshLayout!!.isEnabled = true
        }

        // если системная панель скрыта, возвращаем её
        val decorView = activity.get()!!.window.decorView
        // The value is compared exactly, so the bar is restored only when fullscreen is the sole
        // flag.
        if (decorView.windowSystemUiVisibility == 4) {   // 4 value = View.SYSTEM_UI_FLAG_FULLSCREEN
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            activity.get()!!.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        activity.get()!!.sidebarEnableReset()
        activity.get()!!.fullscreenEnableReset(!isPrevLinkWithoutActionBar)
        activity.get()!!.swipeReloadEnableReset(!isPrevLinkWithoutActionBar)
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        // No error toasts are shown while the app is in the background.
        if (!SpacesApp.instance.isForeground) return

        val uri = Uri.parse(failingUrl)
        val finalUrl = uri.toString()
        val info = InfoModel.instance

        // A toast is shown only for hosts ending in Const.host, excluding API, neoapi and ajax
        // URLs and the lpDomain host. The InfoModel suffixes must already be loaded.
        if ((uri.host != null && uri.host!!.endsWith(Const.host)) && !finalUrl.contains(info.apiSuffix!!) && !finalUrl.contains(info.neoapiSuffix!!) && !finalUrl.contains(info.ajaxSuffix!!) && !uri.host!!.contains(info.lpDomain))
            SpacesApp.instance.showToast(getErrorDescription(errorCode, description, failingUrl), Toast.LENGTH_SHORT)
    }

    /**
     * This overload uses the same filter as the one above, taking the code and description from
     * the WebResourceError.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!SpacesApp.instance.isForeground) return

        val info = InfoModel.instance

        val uri = request.url
        if ((uri.host != null && uri.host!!.endsWith(Const.host)) && !uri.toString().contains(info.apiSuffix!!) && !uri.toString().contains(info.neoapiSuffix!!) && !uri.toString().contains(info.ajaxSuffix!!) && !uri.host!!.contains(info.lpDomain)) {
            val errorCode = error.errorCode
            val description = error.description
            val url = request.url.toString()

            SpacesApp.instance.showToast(getErrorDescription(errorCode, description, url), Toast.LENGTH_SHORT)
        }
    }

    /**
     * Both overloads delegate to handleUri. The string overload parses the URL first.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return handleUri(view, request.url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return handleUri(view, Uri.parse(url))
    }
}
