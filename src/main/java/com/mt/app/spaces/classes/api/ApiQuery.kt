/*
 * Sends HTTP requests to the app's API with OkHttp and acts on the JSON reply according to its
 * "code" field. A query is created by the companion's get or post factory and configured with
 * chained setters that store handlers and options. execute then builds the URL, body and headers
 * and runs the call, either enqueued or blocking. Each reply handled by processResponse updates
 * the server time and auth state, may show a captcha or last-digits prompt that re-runs execute
 * with extra params, and then calls the special callback or the success, fail or captcha-success
 * handlers. The companion holds the shared clients and the table mapping API codes to string
 * resources.
 */
package com.mt.app.spaces.classes.api

import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.SparseIntArray
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.network.WebviewCookieHandler
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.views.CaptchaView
import com.squareup.picasso.OkHttp3Downloader
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.Proxy
import java.net.URLEncoder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.closeQuietly
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.ForwardingSink
import okio.ForwardingSource
import okio.Sink
import okio.Source
import okio.buffer
import okio.source
import org.json.JSONException
import org.json.JSONObject

/**
 * One instance describes one request. The fields are set by the factories and setters before
 * execute, and they are read again when a captcha or last-digits prompt calls execute on the same
 * instance.
 */
class ApiQuery {
    /**
     * Holds POST or GET from the companion. While it is 0, neither branch in execute runs and the
     * request keeps OkHttp's default GET method.
     */
    private var method = 0
    /**
     * Body fields for POST, which execute reads with !!, so a POST query needs non-null params.
     * The captcha and last-digits retries put extra entries into this same object.
     */
    private var params: ApiParams? = null
    /**
     * When non-null, these are appended to the URL as query parameters, for either method.
     */
    private var getParams: ApiParams? = null
    private var action: String? = null
    /**
     * Appended to action with a trailing slash to form the request path.
     */
    private var apiMethod: String? = null
    private var mTag: String? = null
    private var ua: String? = null

    /**
     * When set, replaces the default callback of an enqueued call, so it gets the raw response and
     * processResponse is skipped. On the blocking path, processResponse hands it the response
     * instead of calling the success or fail handler.
     */
    private var specialCallback: Callback? = null
    /**
     * Receives the bytes transferred so far and the total length reported by the body.
     */
    private var progressHandler: ((Long, Long) -> Unit)? = null
    private var successHandler: ((Int, JSONObject) -> Unit)? = null
    private var failHandler: ((Int, JSONObject) -> Unit)? = null
    /**
     * Called after a reply is processed, but only once a captcha has been submitted for this
     * instance.
     */
    private var captchaSuccessHandler: ((Int, JSONObject) -> Unit)? = null
    /**
     * Set when the user submits a captcha. It is never reset, so every later reply to this
     * instance also triggers captchaSuccessHandler.
     */
    private var captchaEntered = false
    /**
     * When true, execute blocks on the calling thread even on the main looper.
     */
    private var forceSync = false

    companion object {
        private const val POST = 1
        private const val GET = 2

        /**
         * Shared client for API calls. It follows redirects, bypasses any proxy and keeps cookies
         * through WebviewCookieHandler. cancelRequestsByTAG searches its dispatcher.
         */
        private var client: OkHttpClient = OkHttpClient().newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .proxy(Proxy.NO_PROXY)
                .cookieJar(WebviewCookieHandler())
                .build()
        /**
         * Used only for image downloads. Its interceptor adds the app's User-Agent to every
         * request, and the !! throws if that value is null.
         */
        private var pictureClient: OkHttpClient = OkHttpClient().newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .cookieJar(WebviewCookieHandler())
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val original = chain.request()
                        val requestBuilder: Request.Builder =
                                original.newBuilder().addHeader("User-Agent", SpacesApp.getInstance().userAgent!!)
                        return chain.proceed(requestBuilder.build())
                    }
                })
                .build()
        /**
         * OkHttp's MediaType equality compares the full type string. A reply whose Content-Type
         * has no charset parameter, or a different one, therefore does not match.
         */
        private val JSON_TYPE: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
        /**
         * Maps an API code to a string resource id. It is filled once in the companion init.
         */
        private val codeStrings = SparseIntArray()
        /**
         * Fallback resource id. It stays null if the lookup in init fails, and then the !! in
         * getCodeString throws.
         */
        private var UNKNOWN_ERROR : Int? = null

        @JvmStatic
        fun getAction(action: String): String {
            // Joins Const.getDomain(), the given action and a slash. For example, "api/sidebar"
            // becomes the domain followed by "api/sidebar/".
            return Const.getDomain() + action + "/"
        }

        fun getDownloader(): OkHttp3Downloader {
            // Each call wraps the same pictureClient, so all downloaders share its cookies,
            // interceptor and connection pool.
            return OkHttp3Downloader(pictureClient)
        }

        init {
            // Reflection pairs each public field of each class nested in ApiConst.API_CODE with
            // the R.string field named ClassName_FieldName. For example, COMMON.ERR_NEED_CAPTCHA
            // maps to R.string.COMMON_ERR_NEED_CAPTCHA.
            for (clazz in ApiConst.API_CODE::class.java.classes) {
                val className = clazz.simpleName
                for (field in clazz.fields) {
                    try {
                        val strField =
                                R.string::class.java.getField("$className" + "_" + field.name)
                        // getInt(null) reads the static value. If two nested classes share a code
                        // number, the class processed later overwrites the earlier entry.
                        codeStrings.put(field.getInt(null), strField.getInt(null))
                    } catch (e: Exception) {
                        // codes without a matching string resource are skipped
                    }
                }
            }
            try {
                val unknownErr = R.string::class.java.getField("COMMON_ERR_UNKNOWN_ERROR")
                UNKNOWN_ERROR = unknownErr.getInt(null)

            } catch (e: Exception) {
                Log.e("ERROR", "NO FIELD " + e)
            }
        }


        /**
         * Evicts only idle pooled connections of the API client, so requests after a network
         * change open fresh sockets. pictureClient's pool is left alone.
         */
        fun onConnectionAvailable() {
            if (client != null && client.connectionPool != null) {
                client.connectionPool.evictAll()
            }
        }

        /**
         * Message priority: for ERR_NOT_ENOUGH_KARMA the "message" field, otherwise an "error"
         * field if present, otherwise the mapped resource text, falling back to UNKNOWN_ERROR. A
         * missing "code", or a missing field that is read, is logged and yields an empty string.
         */
        fun getCodeString(response: JSONObject): String {
            var msg = ""
            try {
                val code = response.getInt("code")

                if (code == ApiConst.API_CODE.COMMON.ERR_NOT_ENOUGH_KARMA)
                    msg = Toolkit.processText(response.getString("message")).toString()
                else if (response.has("error"))
                    msg = Toolkit.processText(response.getString("error")).toString()
                else {
                    msg = SpacesApp.s(codeStrings.get(code, UNKNOWN_ERROR!!))
                }
            } catch (e: JSONException) {
                Log.e("ERROR", "Parsing error problem " + e)
            }

            return msg
        }

        fun getCodeString(code: Int): String {
            return SpacesApp.s(codeStrings.get(code, UNKNOWN_ERROR!!))
        }

        /**
         * Matches by equality with the tag set through setTag. Queued calls are always cancelled;
         * running calls are cancelled only when mayInterruptIfRunning is true.
         */
        fun cancelRequestsByTAG(tag: String, mayInterruptIfRunning: Boolean) {
            for (call in client.dispatcher.queuedCalls()) {
                if (tag == call.request().tag()) call.cancel()
            }

            if (mayInterruptIfRunning)
                for (call in client.dispatcher.runningCalls()) {
                    if (tag == call.request().tag()) call.cancel()
                }
        }

        @JvmStatic
        fun get(action: String?): ApiQuery {
            val query = ApiQuery()
            query.action = action
            query.setUserAgent(SpacesApp.getInstance().userAgent)
            query.method = GET

            return query
        }

        @JvmStatic
        fun post(action: String, apiMethod: String?, params: ApiParams?): ApiQuery {
            val query = ApiQuery()
            query.params = params
            query.action = action
            query.apiMethod = apiMethod
            query.setUserAgent(SpacesApp.getInstance().userAgent)
            query.method = POST

            return query
        }
    }

    /**
     * Use when a blocking call is wanted even on the main thread. execute then delivers the reply
     * before it returns.
     */
    fun forceSync(): ApiQuery {
        forceSync = true
        return this
    }

    fun onCaptchaSuccess(handler: (Int, JSONObject) -> Unit): ApiQuery {
        captchaSuccessHandler = handler
        return this
    }

    fun onFailure(handler: (Int, JSONObject) -> Unit): ApiQuery {
        failHandler = handler
        return this
    }

    fun onProgress(handler: (Long, Long) -> Unit): ApiQuery {
        progressHandler = handler
        return this
    }

    fun onSuccess(handler: (Int, JSONObject) -> Unit): ApiQuery {
        successHandler = handler
        return this
    }

    fun setGetParams(getRequestParams: ApiParams?): ApiQuery {
        getParams = getRequestParams
        return this
    }

    /**
     * Setting this bypasses the success and fail handlers; see specialCallback for how each
     * execution path uses it.
     */
    fun setResponseCallback(special: Callback?): ApiQuery {
        specialCallback = special
        return this
    }

    /**
     * Attached to the request so that cancelRequestsByTAG can find the call.
     */
    fun setTag(tag: String?): ApiQuery {
        mTag = tag
        return this
    }

    /**
     * Not chainable, unlike the other setters. Both factories call it, and a null value leaves the
     * User-Agent header unset.
     */
    fun setUserAgent(ua: String?) {
        this.ua = ua
    }

    fun execute() {
        // When offline, execute returns silently and no handler is called.
        if (!SpacesApp.getInstance().isOnline) return

        var url: HttpUrl?
        if (getParams != null) {
            // URL is action plus "apiMethod/". For example, action ending in "/" with apiMethod
            // "get" gives ".../get/". HttpUrl's builder encodes each query key and value.
            url = (action + if (apiMethod != null) "$apiMethod/" else "").toHttpUrlOrNull()
            if (url != null) {
                val builtUrl = url.newBuilder()
                for (param in getParams!!.list) {
                    builtUrl.addQueryParameter(param.key, param.value)
                }
                url = builtUrl.build()
            }
        } else {
            url = (action + if (apiMethod != null) "$apiMethod/" else "").toHttpUrlOrNull()
        }
        // An action that does not parse as an http or https URL is logged and dropped without
        // calling any handler.
        if (url == null) {
            Log.e("ERROR", "Problem with action url " + action + ", " + apiMethod)
            return
        }

        val finalUrlStr = url.toString()
        val request: Request.Builder = Request.Builder().url(url)
        val headersBuilder = Headers.Builder()
        // headers() replaces all headers on the builder, so it must run before the User-Agent is
        // added further down.
        headersBuilder.add("x-proxy", "spaces")
        request.headers(headersBuilder.build())

        // GET with a progress handler swaps in a client built from the shared one, so
        // cancelRequestsByTAG finds its calls in the shared dispatcher.
        var clientRef : OkHttpClient = client
        // Collects content-resolver streams so the failure paths can close them.
        val openedStreams = ArrayList<InputStream>()

        if (method == POST) {
            var body: RequestBody? = null

            // Any file param switches the body to multipart; otherwise every param goes into a
            // URL-encoded form.
            if (params!!.hasFile()) {
                val mpfdBuilder: MultipartBody.Builder =
                        MultipartBody.Builder().setType("multipart/form-data".toMediaTypeOrNull()!!)

                for (param in params!!.list) {
                    if (param.isFile) {
                        try {
                            // The file name is URL-encoded, so "my photo.jpg" is sent as
                            // "my+photo.jpg". The part's MIME type comes from Toolkit.getMimeType
                            // on the file's URI.
                            mpfdBuilder.addFormDataPart(
                                    param.key,
                                    URLEncoder.encode(param.file!!.name, "utf-8"),
                                    param.file!!.asRequestBody(
                                            Toolkit.getMimeType(Uri.fromFile(param.file!!)).toMediaTypeOrNull()
                                    )
                            )
                        } catch (ex: UnsupportedEncodingException) {
                        }
                    } else if (param.isFileUri) {
                        try {
                            // The stream is opened now, while the body is built, but it is only
                            // read later when OkHttp calls writeTo.
                            val inputStream =
                                    SpacesApp.getInstance().contentResolver.openInputStream(
                                            param.fileUri!!
                                    )
                            if (inputStream != null) openedStreams.add(inputStream)
                            val fileBody: RequestBody = object : RequestBody() {
                                override fun contentLength(): Long {
                                    var size: Long = 0
                                    try {
                                        // The declared length is the stream's available() count,
                                        // and an IOException makes it 0.
                                        size = inputStream!!.available().toLong()
                                    } catch (e: IOException) { }
                                    return size
                                }

                                override fun contentType(): MediaType? {
                                    return Toolkit.getMimeType(param.fileUri!!).toMediaTypeOrNull()
                                }

                                // Copies the whole stream into the request and closes the source
                                // in finally, which also closes the input stream.
                                override fun writeTo(sink: BufferedSink) {
                                    var source: Source? = null
                                    try {
                                        if (inputStream != null) source = inputStream.source()
                                        if (source != null) sink.writeAll(source)
                                    } finally {
                                        if (source != null) source.closeQuietly()
                                    }
                                }
                            }

                            mpfdBuilder.addFormDataPart(
                                    param.key,
                                    URLEncoder.encode(param.fileName, "utf-8"),
                                    fileBody
                            )
                        } catch (ex: UnsupportedEncodingException) {
                        }
                    } else {
                        // A plain multipart field, whose value must be non-null.
                        mpfdBuilder.addFormDataPart(param.key, param.value!!)
                    }
                }
                body = mpfdBuilder.build()
            } else {
                val fromBodyBuilder = FormBody.Builder()
                for (param in params!!.list) {
                    // Every value must be non-null, or the !! throws before the request is sent.
                    fromBodyBuilder.add(param.key, param.value!!)
                }
                body = fromBodyBuilder.build()
            }

            if (progressHandler != null) {
                // The wrapper reports upload progress as the body is written. progressHandler is
                // read at callback time.
                val progressRequestBody = ProgressRequestBody(
                        body,
                        object : ProgressListener {
                            override fun onProgress(bytesWritten: Long, totalSize: Long) {
                                progressHandler?.invoke(bytesWritten, totalSize)
                            }
                        }
                )
                request.post(progressRequestBody)
            } else
                request.post(body!!)

        } else if (method == GET) {
            if (progressHandler != null) {
                // newBuilder copies the shared client, and the network interceptor wraps each
                // response body so that reading it reports download progress.
                val progressClient = client.newBuilder()
                        .addNetworkInterceptor(object : Interceptor {
                            override fun intercept(chain: Interceptor.Chain): Response {
                                val originalResponse = chain.proceed(chain.request())
                                return originalResponse.newBuilder()
                                        .body(
                                                ProgressResponseBody(
                                                        originalResponse.body!!,
                                                        object : ProgressListener {
                                                            override fun onProgress(
                                                                    bytesWritten: Long,
                                                                    totalSize: Long
                                                            ) {
                                                                progressHandler?.invoke(
                                                                        bytesWritten,
                                                                        totalSize
                                                                )
                                                            }
                                                        }
                                                )
                                        )
                                        .build()
                            }
                        })
                        .build()
                clientRef = progressClient
            }
        }

        // Added after headers() so that it is not overwritten.
        if (ua != null) request.addHeader("User-Agent", ua!!)
        if (mTag != null) request.tag(mTag)

        val track = request.build()

        // On the main thread without forceSync, the call is enqueued and processResponse runs on
        // an OkHttp worker thread. Otherwise the call blocks the current thread.
        if (Looper.myLooper() == Looper.getMainLooper() && !forceSync) {
            val call = clientRef.newCall(track)
            call?.enqueue(specialCallback ?: object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Only the default callback closes the opened streams on failure; a special
                    // callback gets the failure instead.
                    openedStreams.forEach { it.closeQuietly() }
                    Log.e("ERROR", "API query failed: $e")
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    processResponse(finalUrlStr, call, response)
                }
            })
        } else try {
            val call = clientRef.newCall(track)
            // use closes the response even if processResponse throws something other than a
            // JSONException.
            call.execute().use {
                response -> processResponse(finalUrlStr, call, response)
            }
        } catch (e: IOException) {
            // A network failure on the blocking path is only logged, and no fail handler is
            // called.
            openedStreams.forEach { it.closeQuietly() }
            Log.e("ERROR", "Bad sync request $e")
        }
    }

    /**
     * Here, action is the final URL, used only in log text. The flow is: check the HTTP status and
     * JSON type, apply time and auth side effects, handle captcha or last-digits prompts, then
     * dispatch to the handlers.
     */
    private fun processResponse(action: String, call: Call, response: Response) {
        var result = ""
        var error = false
        try {
            val body: ResponseBody = response.body ?: return
            // Takes a snapshot so that a captcha submitted on an earlier pass triggers
            // captchaSuccessHandler for this reply.
            var captchaEnteredNow = captchaEntered
            if (response.isSuccessful) {
                // A successful reply that is not JSON leaves result empty. JSONObject("") then
                // throws in the fail path: with a failHandler the error is logged there, and
                // without one the outer catch logs it.
                if (JSON_TYPE == body.contentType()) {
                    result = body.string()
                    val json = JSONObject(result)
                    // The "time" field, when present and non-null, is passed to SpacesApp for
                    // server time adjustment.
                    if (json.has("time") && !json.isNull("time")) {
                        SpacesApp.getInstance().setServerTimeDiff(
                                json.getInt("time")
                        )
                    }
                    val code = json.getInt("code")
                    // ERR_AUTH_REQUIRED clears the account and returns before any success or fail handler
                    // runs.
                    if (code == ApiConst.API_CODE.AUTH.ERR_AUTH_REQUIRED) {
                        AppAccountManager.getInstance().clearAccount(false)
                        return
                    }
                    // These methods, and the sidebar "get" call, neither set nor clear the
                    // auth-error flag.
                    if (listOf(
                                    "getTopCounts",
                                    "getCommonLinksInfo",
                                    "check",
                                    "getAndroidTransferInfo"
                            )
                                    .contains(apiMethod) || this.action == getAction("api/sidebar") && apiMethod == "get"
                    ) {
                        // auth state is not tracked for these requests
                    } else if (code == ApiConst.API_CODE.AUTH.ERR_AUTH_ERROR) {
                        // Flags the auth error. When "auth_errror" is 7, the last-digits form is
                        // shown on any current activity other than MainActivity. In every case of
                        // that value, the method returns without calling any handler.
                        AppAccountManager.getInstance().isAuthError = true
                        if (json.getInt("auth_errror") == 7) {
                            val activity = SpacesApp.getInstance().currentActivity
                            if (activity != null && activity !is MainActivity) {
                                val form = json.getJSONObject("lastDigitsForm")
                                // UI work is posted to the main thread because this method can run
                                // on a worker thread.
                                SpacesApp.runUI {
                                    val phone = form.getString("phone")
                                    val support = form.getString("tickets_link")
                                    // Non-empty digits replace "pn_nums" and re-run execute on a
                                    // background thread with the same handlers; empty input only
                                    // shows a toast.
                                    activity.showLastDigits(phone, support) { digits: String ->
                                        SpacesApp.runBackground {
                                            if (!TextUtils.isEmpty(digits)) {
                                                params?.remove("pn_nums")
                                                params?.put("pn_nums", digits)
                                                execute()
                                            } else {
                                                SpacesApp.getInstance().showToast(SpacesApp.s(
                                                        R.string.last_digits_wrong_digits
                                                ), 0)
                                            }
                                        }
                                    }
                                    if (form.has("error")) {
                                        val err = form.getString("error")
                                        if (!TextUtils.isEmpty(err)) SpacesApp.getInstance().showToast(err, 0)
                                    }
                                }
                            }
                            return
                        } else {
                            // For other auth errors, the app redirects to the domain unless
                            // MainActivity is current. Processing then continues, and the
                            // non-success code reaches the fail path.
                            var curActivity = SpacesApp.getInstance().currentActivity
                            if (curActivity !is MainActivity) MainActivity.redirectOnClick(null, Const.getDomain())
                            curActivity?.hideLastDigits()
                        }
                    } else {
                        // Any other code clears the auth-error flag and hides a last-digits form
                        // that may be open.
                        AppAccountManager.getInstance().isAuthError = false
                        SpacesApp.getInstance().currentActivity?.hideLastDigits()
                    }
                    if (code == ApiConst.API_CODE.COMMON.SUCCESS) {
                        // A JSONException thrown inside the success handler is caught and logged,
                        // so it does not reach the outer catch.
                        if (specialCallback != null) specialCallback?.onResponse(call, response) else successHandler?.let {
                            try {
                                it.invoke(response.code, json)
                            } catch (e: JSONException) {
                                Log.e("ERROR", "ERROR IN API $action$params $e")
                            }
                        }
                    } else if (code == ApiConst.API_CODE.COMMON.ERR_NEED_CAPTCHA) {
                        // Shows a captcha dialog and returns without calling the fail handler. OK
                        // with a code sets "code" and "captcha_code" and re-runs execute; an empty
                        // code only reports an error.
                        val url = json.getString("captcha_url")
                        SpacesApp.runUI {
                            val activity = SpacesApp.getInstance().currentActivity
                            if (activity != null) {
                                val captchaView = CaptchaView(activity, url)
                                val dialogBuilder: AlertDialog.Builder =
                                        AlertDialog.Builder(
                                                activity,
                                                R.style.Theme_Spaces_Dialog
                                        )
                                                .setTitle(R.string.enter_captcha)
                                                .setView(captchaView).setPositiveButton(android.R.string.ok)
                                                { dialog: DialogInterface?, which: Int ->
                                                    SpacesApp.runBackground {
                                                        if (!TextUtils.isEmpty(captchaView.code)) {
                                                            captchaEntered = true
                                                            captchaEnteredNow = true
                                                            if (params != null) {
                                                                params!!.remove("code")
                                                                params!!.put("code", captchaView.code)
                                                                params!!.remove("captcha_code")
                                                                params!!.put(
                                                                        "captcha_code",
                                                                        captchaView.code
                                                                )
                                                            }
                                                            execute()
                                                        } else {
                                                            SpacesApp.getInstance()
                                                                    .setError(SpacesApp.s(R.string.empty_captcha))
                                                        }
                                                    }

                                                }
                                val dialog = dialogBuilder.create()
                                dialog.show()
                                // Sizing is applied after show(), since the dialog window is set
                                // up at that point.
                                dialog.window!!.setLayout(
                                        WindowManager.LayoutParams.WRAP_CONTENT,
                                        WindowManager.LayoutParams.WRAP_CONTENT
                                )
                            }
                        }
                        return
                    } else {
                        // Any other code counts as a failure.
                        error = true
                    }
                } else {
                    error = true
                }
            } else {
                // On an HTTP error status, the body text is parsed as JSON for the fail handler. A
                // non-JSON error page ends in a logged JSONException.
                result = body.string()
                error = true
            }
            if (error) {
                // Failure dispatch: the special callback if set, else failHandler, else a toast
                // with the message from getCodeString.
                if (specialCallback != null) specialCallback?.onResponse(call, response) else {
                    failHandler?.let {
                        try {
                            it.invoke(response.code, JSONObject(result))
                        } catch (e: JSONException) {
                            Log.e("ERROR", "ERROR IN API $action$params $e")
                        }
                    } ?: SpacesApp.getInstance().showToast(getCodeString(JSONObject(result)), 0)
                }
            }
            // Runs for both success and error replies after captcha entry. It does not run for
            // captcha or auth-code replies, which returned earlier.
            if (captchaEnteredNow) {
                captchaSuccessHandler?.let {
                    try {
                        it.invoke(response.code, JSONObject(result))
                    } catch (e: JSONException) {
                        Log.e("ERROR", "ERROR IN API $action$params $e")
                    }
                }
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "Bad api answer $e, $result")
        } finally {
            // Always closes the response. On the blocking path, use closes it again, which is
            // harmless.
            response.close()
        }
    }

    /**
     * Wraps another body to report upload progress, forwarding its length and type.
     */
    inner class ProgressRequestBody (delegate: RequestBody?, listener: ProgressListener) : RequestBody() {

        private var mDelegate: RequestBody? = null
        private var mListener: ProgressListener
        private var mCountingSink: CountingSink? = null

        init {
            mDelegate = delegate
            mListener = listener
        }

        @Throws(IOException::class)
        override fun contentLength(): Long {
            try {
                // OkHttp treats -1 as an unknown length. The same value is passed to the listener
                // as the total.
                return mDelegate!!.contentLength()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return -1
        }

        override fun contentType(): MediaType? {
            return mDelegate!!.contentType()
        }

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            // A new counting sink is made on each writeTo, so the byte count restarts if the body
            // is written again.
            mCountingSink = CountingSink(sink)
            // Bytes are buffered, so the flush in writeTo is needed to push the last bytes through
            // the counting sink before writeTo returns.
            val bufferedSink = mCountingSink!!.buffer()

            mDelegate!!.writeTo(bufferedSink)
            bufferedSink.flush()
        }

        private inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {
            private var bytesWritten: Long = 0

            @Throws(IOException::class)
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                // The count is cumulative. For example, writes of 8192, 8192 and 3616 bytes on a
                // 20000-byte body report 8192, 16384 and 20000, each against a total of 20000.
                bytesWritten += byteCount
                mListener.onProgress(bytesWritten, contentLength())
            }
        }
    }

    /**
     * Receives the cumulative bytes and the body's total length, which is -1 when unknown.
     */
    interface ProgressListener {
        fun onProgress(bytesWritten: Long, totalSize: Long)
    }

    /**
     * Wraps a response body so that reading it reports download progress, while the content type
     * and length are passed through unchanged.
     */
    private class ProgressResponseBody(private val responseBody: ResponseBody, private val progressListener: ProgressListener) : ResponseBody() {
        private var bufferedSource: BufferedSource? = null

        override fun contentType(): MediaType? {
            return responseBody.contentType()
        }

        override fun contentLength(): Long {
            return responseBody.contentLength()
        }

        override fun source(): BufferedSource {
            // Created once, so every read goes through the same counting source and buffer.
            if (bufferedSource == null) {
                bufferedSource = source(responseBody.source()).buffer()
            }
            return bufferedSource!!
        }

        private fun source(source: Source): Source {
            return object : ForwardingSource(source) {
                var totalBytesRead = 0L
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = super.read(sink, byteCount)
                    // At end of stream, read returns -1 and adds nothing, but the listener is
                    // still called with the final total.
                    totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                    progressListener.onProgress(totalBytesRead, responseBody.contentLength())
                    return bytesRead
                }
            }
        }
    }
}
