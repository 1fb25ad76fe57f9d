/*
 * Bridges the app's own web pages to native features. Pages call prompt() with a command name as
 * the message and a JSON payload as the default value, and onJsPrompt dispatches on that name.
 * Commands cover the clipboard, audio playback, fullscreen and sidebar toggles, navigation,
 * session sync, file picking, video playback and opening a new screen. The client also logs JS
 * console output, drives the activity's progress bar and sends file-chooser requests through a
 * permission check. The activity is held only through a weak reference and is read again at each
 * use, and asynchronous results go back to the page through evaluateJS calls on SpacesApp
 * callbacks.
 */
package com.mt.app.spaces.activities.main

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.commands.UploadCommand
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.PermissionUtils
import com.mt.app.spaces.classes.SpacCookieManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.interfaces.PermissionProcessingActivity
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.files.FilePageModel
import com.mt.app.spaces.models.files.SiteTrackModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.files.attach.AttachModel.VideoAttachModel
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * The WeakReference does not keep MainActivity reachable, so a client that outlives its activity
 * does not pin it in memory; each handler therefore reads activity.get() at the moment it acts.
 */
class MainWebChromeClient(activity: MainActivity) : WebChromeClient() {
    private val activity: WeakReference<MainActivity> = WeakReference(activity)

    /**
     * Every console message from page scripts is written at error level with its source and line,
     * then the default handling decides the return value.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.e("JS CONSOLE", "SOURCE " + consoleMessage.sourceId() + "; LINE " + consoleMessage.lineNumber() + "; MESSAGE " + consoleMessage.message())
        return super.onConsoleMessage(consoleMessage)
    }

    /**
     * Tells the page that playback is starting before the native player opens; listOffset and
     * listCount place the files within a larger list, and single-video callers pass 0, 1 and null.
     */
    private fun startVideo(activity: MainActivity, videoModel: VideoModel, files: ArrayList<VideoModel>, listOffset: Int, listCount: Int, apiParams: ApiParams?) {
        activity.evaluateJS(null, "SpacesApp.onVideoPlay();void(0);")
        activity.showVideo(files, videoModel, false, listOffset, listCount, apiParams)
    }

    @Suppress("UNUSED_PARAMETER")
    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
        if (Toolkit.isSpacesAppUrl(Uri.parse(url))) {
            when (message) {
                "copyToClipboard" -> try {
                    // A malformed payload or a missing "text" key throws JSONException, which is
                    // logged with the command name and otherwise ignored; the same pattern holds
                    // for the other JSON commands.
                    val json = JSONObject(defaultValue)
                    val text = json.getString("text")
                    // The clipboard call is posted to the UI thread together with the "link
                    // copied" message string.
                    SpacesApp.runUI { Toolkit.copyToClipboard(text, SpacesApp.s(R.string.link_copied)) }
                } catch (e: JSONException) {
                    Log.e("JSON", "$message bad $e")
                }

                "rewind" -> try {
                    val json = JSONObject(defaultValue)
                    // "offset" must be an integer; a fractional or string value that JSONObject
                    // cannot convert fails here and is logged.
                    AudioCenter.getInstance().setPosition(json.getInt("offset"))
                } catch (e: JSONException) {
                    Log.e("JSON", "$message bad $e")
                }

                "playlist" -> try {
                    val json = JSONObject(defaultValue)
                    // The playlist model is built from the whole payload before the "playlist" key
                    // is removed, so the model still sees that key; only then is the player told
                    // that a page has loaded.
                    AudioCenter.getInstance().pagePlaylist = PlaylistModel(json)
                    json.remove("playlist")
                    AudioCenter.getInstance().onLoadWebViewPage()
                } catch (e: JSONException) {
                    Log.e("JSON", "$message bad $e")
                }

                "playlistInsert" -> try {
                    val json = JSONObject(defaultValue)
                    // "at" is the insert position in the page playlist, and "track" is a nested
                    // object turned into a SiteTrackModel.
                    AudioCenter.getInstance().addTrackToPagePlaylist(json.getInt("at"), SiteTrackModel(json.getJSONObject("track")))
                } catch (e: JSONException) {
                    Log.e("JSON", "$message bad $e")
                }

                "play" -> try {
                    val json = JSONObject(defaultValue)
                    // restoreNatural runs before every play request, and play takes the playlist's
                    // "uniqId" and a track number.
                    AudioCenter.getInstance().restoreNatural()
                    AudioCenter.getInstance().play(json.getInt("uniqId"), json.getInt("track"))
                } catch (e: JSONException) {
                    Log.e("JSON", "$message bad $e")
                }

                "pause" -> AudioCenter.getInstance().pause()
                "fullscreen" -> try {
                    val json = JSONObject(defaultValue)
                    // Defaults: enable is true and onlyHeader is false, so {"onlyHeader":true}
                    // calls only fullscreenEnable(true) and leaves the system bars alone, while {}
                    // also hides the status bar.
                    val needEnable = json.optBoolean("enable", true)
                    val onlyHeader = json.optBoolean("onlyHeader", false)

                    if (needEnable) {
                        if (!onlyHeader) {
                            val decorView = activity.get()!!.window.decorView
                            // SYSTEM_UI_FLAG_FULLSCREEN hides the status bar, and the
                            // translucent-status flag lets content draw under its area.
                            val uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                            decorView.systemUiVisibility = uiOptions
                            activity.get()!!.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                        }
                        activity.get()!!.fullscreenEnable(true)
                    } else {
                        if (!onlyHeader) {
                            val decorView = activity.get()!!.window.decorView
                            // The reverse path: SYSTEM_UI_FLAG_VISIBLE clears the hidden state and
                            // the translucent flag is removed before the activity leaves
                            // fullscreen.
                            val uiOptions = View.SYSTEM_UI_FLAG_VISIBLE
                            decorView.systemUiVisibility = uiOptions
                            activity.get()!!.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                        }
                        activity.get()!!.fullscreenEnable(false)
                    }
                } catch (e: JSONException) {
                    Log.e("JSON", e.toString())
                }

                "pullToRefresh" -> try {
                    val json = JSONObject(defaultValue)
                    // A missing "enable" means true, so an empty object {} turns pull-to-refresh
                    // on.
                    activity.get()!!.swipeReloadEnable(json.optBoolean("enable", true))
                } catch (e: JSONException) {
                    Log.e("JSON", e.toString())
                }

                "sidebar" -> try {
                    val json = JSONObject(defaultValue)
                    // One "enable" value drives both the sidebar and swipe reload, so they are
                    // always switched together.
                    activity.get()!!.sidebarEnable(json.optBoolean("enable", true))
                    activity.get()!!.swipeReloadEnable(json.optBoolean("enable", true))
                } catch (e: JSONException) {
                    Log.e("JSON", e.toString())
                }

                "go" -> try {
                    val json = JSONObject(defaultValue)
                    // The page receives "1" when MainActivity.transfer accepts the payload and an
                    // empty string otherwise.
                    result.confirm(if (MainActivity.transfer(activity.get()!!, json)) "1" else "")
                } catch (e: JSONException) {
                    Log.e("ERROR", e.toString())
                }

                "log" -> Log.e("ERROR", defaultValue)
                "closeApp" -> activity.get()!!.finish()
                "init" -> try {
                    val json = JSONObject(defaultValue)
                    // A missing "nid" reads as 0, which the branches below treat as a page with no
                    // signed-in user.
                    val nativeUserId = json.optInt("nid", 0)

                    if (nativeUserId != AppAccountManager.getInstance().userId) { // user id изменился
                        // The sid cookie from the WebView is added only when present, and the
                        // server's answer decides whether the native account switches.
                        if (nativeUserId != 0) { // получаем атрибуты с сервера
                            val params = ApiParams()
                            val sid = SpacCookieManager.getInstance().getWebViewCookie("sid")
                            sid?.let { params.put("sid", it) }

                            // The request is asynchronous, so updateActionBar below runs right
                            // away with the old account state rather than after the response.
                            ApiQuery.post(ApiQuery.getAction("api/session"), "check", params)
                                .onSuccess { _, response ->
                                    synchronized(AppAccountManager.getInstance()) {
                                        val attributes = response.getJSONObject("attributes")

                                        if (attributes.getInt("nid") == nativeUserId) { // сервер вернул тот же id, что пришёл со страницы
                                            // The native id is checked again inside the lock
                                            // because another session update may have finished
                                            // while the request was pending.
                                            if (nativeUserId != AppAccountManager.getInstance().userId) {
                                                AppAccountManager.signAccount(attributes.getString("name"), null, attributes, true)
                                                SpacesApp.getInstance().topPanelCounterModel.update()
                                            } else { // обновляем только атрибуты
                                                AppAccountManager.getInstance().accountUserJson = response.getString("attributes")
                                            }
                                        }
                                    }
                                }
                                .onFailure { _, response ->
                                    if (response != null) {
                                        // Auth-required and session-not-found codes sign the
                                        // native account out, and any other error code is shown as
                                        // a toast; a failure with a null response does nothing.
                                        when (response.getInt("code")) {
                                            ApiConst.API_CODE.AUTH.ERR_AUTH_REQUIRED, ApiConst.API_CODE.AUTH.ERR_SESSION_NOT_FOUND -> AppAccountManager.getInstance().clearAccount(false)
                                            else -> SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), 0)
                                        }
                                    }
                                }
                                .execute()

                            activity.get()!!.updateActionBar()
                        } else { // если сервер разлогинился то разлогиниваем аккаунт
                            val params = ApiParams()
                            val sid = SpacCookieManager.getInstance().getWebViewCookie("sid")
                            // Here sid is always sent, as an empty string when the cookie is
                            // missing; only the two listed failure codes clear the account.
                            params.put("sid", sid ?: "")

                            ApiQuery.post(ApiQuery.getAction("api/session"), "check", params)
                                .onSuccess { _, _ -> }
                                .onFailure { _, response ->
                                    if (response != null && (response.getInt("code") == 1001 || response.getInt("code") == 1004)) {
                                        AppAccountManager.getInstance().clearAccount(false)
                                    }
                                }
                                .execute()
                        }
                    } else {
                        // Same user as before: a signed-in user's data is refreshed, and nid 0 on
                        // both sides needs no work.
                        if (nativeUserId != 0) {
                            SpacesApp.getInstance().user?.update()
                        }
                    }

                    // Sent after every init branch without waiting for any request, e.g.
                    // SpacesApp.onParams({"hideHeader":1,"nativeMusicPlayer":1}).
                    val params = JSONObject()
                    params.put("hideHeader", 1)
                    params.put("nativeMusicPlayer", 1)
                    activity.get()!!.evaluateJS(null, "SpacesApp.onParams($params);void(0);")
                } catch (e: JSONException) {
                    Log.e("JSON", e.toString())
                }

                "cancelUpload" -> ApiQuery.cancelRequestsByTAG("UPLOAD", true)
                "selectFile" -> {
                    // Offers any openable file type through a system chooser; the pick comes back
                    // through the activity's fileSelected launcher, and nothing is launched if the
                    // activity is gone.
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "*/*"
                    activity.get()?.fileSelected?.launch(Intent.createChooser(intent, "Выбрать файл"))
                }

                "playVideo" -> try {
                    val json = JSONObject(defaultValue)
                    // The source is opened as video/mp4 in an external app only if one can resolve
                    // the intent; otherwise nothing happens and the page is not notified.
                    val url = Uri.parse(json.getString("src"))
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(url, "video/mp4")
                    if (intent.resolveActivity(SpacesApp.getInstance().packageManager) != null) {
                        activity.get()?.evaluateJS(null, "SpacesApp.onVideoPlay();void(0);")
                        activity.get()?.videoShow?.launch(intent)
                    }
                } catch (e: JSONException) {
                    Log.e("JSON", e.toString())
                }

                "nativeVideo" -> try {
                    val json = JSONObject(defaultValue)
                    json.optInt("Sn", 0)

                    // This strong reference is captured for the slider path, while the other
                    // fallbacks read the weak reference again when they run.
                    val startingActivity = activity.get()

                    if (startingActivity != null) {
                        // getFilePage gets the payload's "type" and the page URL; the first lambda
                        // handles a loaded file page, and the second one builds a direct getFiles
                        // request from the payload.
                        FilesController.getFilePage(json.getInt("type"), url, { filePageModel: FilePageModel ->
                            val sliderModel = filePageModel.sliderModel
                            val apiParams = sliderModel?.apiParams

                            // Without slider data or its API params, only the page's own video can
                            // be played, as a one-item list; if there is none the page gets
                            // onVideoFallback.
                            if (sliderModel == null || apiParams == null) {
                                SpacesApp.runUI {
                                    val act = this@MainWebChromeClient.activity.get() ?: return@runUI
                                    (filePageModel.playerModel as? VideoAttachModel)?.video?.let {
                                        startVideo(act, it, arrayListOf(it), 0, 1, null)
                                    } ?: this@MainWebChromeClient.activity.get()?.evaluateJS(null, "SpacesApp.onVideoFallback();void(0);")
                                }
                            }
                            else {
                                // Loads the list around sliderModel.index so playback can move
                                // between neighbouring videos.
                                FilesController.getVideos(apiParams, sliderModel.index) { videos: ArrayList<VideoModel>, listOffset: Int, listCount: Int ->
                                    SpacesApp.runUI {
                                        if (videos.isNotEmpty()) {
                                            // -1 means the page's video is not in the loaded list;
                                            // e.g. if it sits at index 3 of 10 results, the whole
                                            // list plays with the callback's offset and the
                                            // slider's total count.
                                            var videoIndex = -1

                                            if (filePageModel.playerModel is VideoAttachModel)
                                                videoIndex = videos.indexOf((filePageModel.playerModel as VideoAttachModel).video!!)

                                            if (videoIndex != -1) {
                                                SpacesApp.runUI {
                                                    startVideo(startingActivity, (filePageModel.playerModel as VideoAttachModel).video!!, videos, listOffset, filePageModel.sliderModel!!.count, filePageModel.sliderModel!!.apiParams)
                                                }
                                            }
                                            else {
                                                (filePageModel.playerModel as? VideoAttachModel)?.video?.let {
                                                    startVideo(startingActivity, it, arrayListOf(it), 0, 1, null)
                                                } ?: this@MainWebChromeClient.activity.get()?.evaluateJS(null, "SpacesApp.onVideoFallback();void(0);")
                                            }
                                        }
                                        else {
                                            // An empty result list always sends the page to its
                                            // fallback player.
                                            this@MainWebChromeClient.activity.get()?.evaluateJS(null, "SpacesApp.onVideoFallback();void(0);")
                                        }
                                    }
                                }
                            }
                        }, {
                            val params = ApiParams()
                            // "id", "type" and "dir" are required keys, and the other values
                            // default to 0; "type" is sent under two parameter names.
                            params.put("IdS", json.getInt("id"))
                            params.put("Type", json.getInt("type"))
                            params.put("TyPes", json.getInt("type"))
                            params.put("Dir", json.getInt("dir"))
                            params.put("Lt", json.optInt("Lt", 0))
                            params.put("Li", json.optInt("Li", 0))
                            params.put("Lii", json.optInt("Lii", 0))
                            params.put("Sn", json.optInt("Sn", 0))
                            params.put("Single", 1)
                            params.put("Mode", 6)

                            ApiQuery.post(ApiQuery.getAction("api/files"), "getFiles", params)
                                .onSuccess { _, response: JSONObject ->
                                    SpacesApp.runUI {
                                        try {
                                            val widgets = response.getJSONArray("widgets")
                                            // Only the first widget is used, and its "preview"
                                            // object must hold a "player" object.
                                            if (widgets.length() > 0) {
                                                val videoJSON = widgets.getJSONObject(0).getJSONObject("preview")
                                                val videoModel = VideoModel(videoJSON.getJSONObject("player"))

                                                // A video with no resolutions ends here without
                                                // playing and without calling onVideoFallback.
                                                if (videoModel.resolutions.size == 0)
                                                    return@runUI

                                                // Links come from the whole preview object, not only
                                                // its "player" part.
                                                videoModel.setLinksFromJSON(videoJSON)
                                                activity.get()?.evaluateJS(null, "SpacesApp.onVideoPlay();void(0);")
                                                activity.get()?.showVideo(arrayListOf(videoModel), videoModel)
                                            }
                                            else {
                                                this@MainWebChromeClient.activity.get()?.evaluateJS(null, "SpacesApp.onVideoFallback();void(0);")
                                            }
                                        } catch (e: JSONException) {
                                            // Any parsing error in the response leads to the
                                            // fallback, as does a request failure below.
                                            this@MainWebChromeClient.activity.get()?.evaluateJS(null, "SpacesApp.onVideoFallback();void(0);")
                                        }
                                    }
                                }
                                .onFailure { _, _ ->
                                    SpacesApp.runUI {
                                        this@MainWebChromeClient.activity.get()?.evaluateJS(null, "SpacesApp.onVideoFallback();void(0);")
                                    }
                                }
                                .execute()
                        })
                    }
                } catch (e: JSONException) {
                    Log.e("JSON", e.toString())
                }

                "loadPage" -> {
                    // Starts a new MainActivity with the raw payload as "url" and type 2; the
                    // payload is not parsed as JSON.
                    val extras = Bundle()
                    extras.putString("url", defaultValue)
                    extras.putInt("type", 2)
                    MainActivity.startMainActivity(activity.get()!!, extras)
                }
            }
        }

        // Every prompt, including those from pages that are not app pages and unknown commands, is
        // answered with an empty string, and returning true tells the WebView the prompt is
        // handled so it shows no dialog of its own.
        result.confirm("")
        return true
    }

    /**
     * Reads the activity's current WebView URL instead of the view parameter to decide whether a
     * progress bar belongs on this page.
     */
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        val activity = this.activity.get()
        val webView = activity?.webview

        val webViewUrl = webView?.url
        val web_view_uri = webViewUrl?.let { Uri.parse(it) }

        val progressBar = activity?.progressBar

        when {
            // на страницах приложения индикатор загрузки не показываем
            web_view_uri != null && Toolkit.isSpacesAppUrl(web_view_uri) -> progressBar?.visibility = View.GONE

            else -> {
                if (progressBar != null) {
                    // Example: progress 40 makes a hidden bar visible and sets it to 40, and 100
                    // sets 100 and then hides the bar, so each load ends with the bar gone.
                    if (newProgress < 100 && progressBar.visibility == View.GONE)
                        progressBar.visibility = View.VISIBLE

                    progressBar.progress = newProgress

                    if (newProgress == 100)
                        progressBar.visibility = View.GONE
                }
            }
        }
    }

    override fun onShowFileChooser(view: WebView, filePath: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        val accept_types = fileChooserParams.acceptTypes
        val mime_types = java.lang.StringBuilder()

        for (a in accept_types) {
            if (a == null || a.isEmpty())
                continue

            mime_types.append(a).append(";")
        }

        if (mime_types.isEmpty())
            mime_types.append("*/*")

        // Asks for storage and camera permissions with request code 1; the UploadCommand receives
        // the WebView callback and the MIME string so it can deliver the chosen files once the
        // check passes.
        PermissionUtils.doWithPermissionCheck(activity.get()!! as PermissionProcessingActivity, 1, listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA), UploadCommand(activity.get()!!, filePath, mime_types.toString(), "filesystem"))
        // Returning true tells the WebView that this client now owns filePath and will answer it.
        return true
    }
}
