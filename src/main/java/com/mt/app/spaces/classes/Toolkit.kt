package com.mt.app.spaces.classes

import android.app.Activity
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.Uri
import android.os.Environment
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.format.Formatter
import android.text.style.ImageSpan
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.html.GumboProcessor
import com.mt.app.spaces.classes.html.spans.TagImageSpan
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.files.attach.AttachModel
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.AbstractMap
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Helpers shared by the whole app: sizes, text processing, links, files, dialogs.
 */
object Toolkit {

    private val density: Float
        get() = SpacesApp.instance.resources.displayMetrics.density

    /**
     * Device pixel ratio, sent to the site in the "dpr" cookie.
     */
    val dpr: Float
        get() = density

    fun dpToPx(dp: Int): Int = (dp * density).roundToInt()

    /**
     * Rounds up, so a non-zero size never becomes 0 px.
     */
    fun dp(value: Float): Int = if (value == 0f) 0 else ceil(density * value).toInt()

    fun dp(value: Int): Int = dp(value.toFloat())

    fun scale(value: Float): Float = value * density

    /**
     * The site gives picture and video sizes in device pixels for the dpr it was sent, so they are
     * divided by it to get dp.
     */
    fun siteUnitsToDp(value: Double): Int = (value / dpr).roundToInt()

    fun siteUnitsToDp(value: Int): Int = siteUnitsToDp(value.toDouble())

    private val windowManager: WindowManager
        get() = SpacesApp.instance.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * The whole screen, system bars included.
     */
    fun getRealScreenSize(): Point = Point().also { windowManager.defaultDisplay.getRealSize(it) }

    val realScreenSize: Point
        @JvmName("realScreenSizeValue") get() = getRealScreenSize()

    /**
     * The part of the screen the app can use.
     */
    fun getDisplaySize(): Point = Point().also { windowManager.defaultDisplay.getSize(it) }

    /**
     * x is the width of a side navigation bar, y the height of a bottom one; 0 when there is none.
     */
    fun getNavigationBarSize(context: Context): Point {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val usable = Point().also { display.getSize(it) }
        val real = Point().also { display.getRealSize(it) }
        return Point(real.x - usable.x, real.y - usable.y)
    }

    fun isNavigationBarVisible(view: View): Boolean =
        ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.navigationBars()) ?: false

    /**
     * Screens lower than 600dp have no room for the whole login form.
     */
    fun isSmallForForm(): Boolean {
        val metrics = SpacesApp.instance.resources.displayMetrics
        return metrics.heightPixels / metrics.density < 600
    }

    /**
     * True when some part of the view is on screen.
     */
    fun isVisible(view: View?): Boolean = view != null && view.isShown && view.getGlobalVisibleRect(Rect())

    fun deleteViewFromParent(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    fun hideKeyboard(view: View?) {
        if (view == null) return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View?) {
        if (view == null) return
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The activity behind a context, through any wrappers; null for the application context.
     */
    fun unwrapContext(context: Context?): Activity? {
        var c = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    private var progressDialog: ProgressDialog? = null

    /**
     * One modal dialog at a time: a new one replaces the shown one. Without an activity (the given
     * context or the current one) nothing is shown.
     */
    fun showProgressDialog(@StringRes text: Int, context: Context? = null) = SpacesApp.runUI {
        hideProgressDialog()
        val activity = unwrapContext(SpacesApp.context(context)) ?: return@runUI
        progressDialog = ProgressDialog(activity).apply {
            setMessage(SpacesApp.s(text))
            setCancelable(false)
            show()
        }
    }

    fun hideProgressDialog() = SpacesApp.runUI {
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun copyToClipboard(text: CharSequence, message: String? = null) {
        val clipboard = SpacesApp.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
        if (message != null) SpacesApp.instance.showToast(message, Toast.LENGTH_SHORT)
    }

    fun isGooglePlayServicesAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    private val audioFocusRequest: AudioFocusRequestCompat by lazy {
        AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributesCompat.Builder().setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC).build())
            .setOnAudioFocusChangeListener { }
            .build()
    }

    fun requestAudioFocus(context: Context) {
        AudioManagerCompat.requestAudioFocus(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager, audioFocusRequest)
    }

    fun abandonAudioFocus(context: Context) {
        AudioManagerCompat.abandonAudioFocusRequest(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager, audioFocusRequest)
    }

    // region text

    /**
     * Site markup to styled text. inline turns line breaks into spaces; images load into view when
     * one is given.
     */
    fun processText(view: TextView?, text: String, inline: Boolean): CharSequence =
        GumboProcessor(text).setInline(inline).getSpannable(GumboProcessor.SimpleImageHandler(view))

    fun processText(text: String?, inline: Boolean = false): CharSequence =
        if (text.isNullOrEmpty()) "" else processText(null, text, inline)

    /**
     * Links keep working but are drawn as plain text.
     */
    fun processTextWithInvisibleLinks(text: String?): CharSequence =
        if (text.isNullOrEmpty()) "" else GumboProcessor(text).setInvisibleLinks(true).getSpannable(GumboProcessor.SimpleImageHandler(null))

    /**
     * Markup is processed for the view; already processed text is kept. The view becomes the
     * callback of every image, so animated ones redraw it.
     */
    fun prepareTextForView(text: CharSequence, view: TextView?): CharSequence {
        val result = if (text is Spanned) text else processText(view, text.toString(), false)
        if (result is Spanned && view != null) {
            for (span in result.getSpans(0, result.length, ImageSpan::class.java)) span.drawable.callback = view
        }
        return result
    }

    /**
     * subTexts[i] is the text before attaches[i]; the last sub-text follows the last attachment.
     */
    class SplitText(val subTexts: List<CharSequence>, val attaches: List<String>?)

    /**
     * Processes the text and cuts it at each embedded file block, whose JSON goes to attaches.
     */
    fun splitText(view: TextView?, text: String, inline: Boolean): SplitText {
        val processor = GumboProcessor(text).setInline(inline)
        processor.fillAttaches()
        val spannable = processor.getSpannable(GumboProcessor.SimpleImageHandler(view))
        val subTexts = ArrayList<CharSequence>()
        var start = 0
        while (true) {
            val index = TextUtils.indexOf(spannable, GumboProcessor.FILE_SEQ, start)
            if (index < 0) break
            subTexts.add(spannable.subSequence(start, index))
            start = index + GumboProcessor.FILE_SEQ.length
        }
        subTexts.add(spannable.subSequence(start, spannable.length))
        return SplitText(subTexts, processor.getAttaches())
    }

    /**
     * Makes the text one line: line breaks become spaces.
     */
    fun formatInline(sb: SpannableStringBuilder) {
        for (i in sb.indices) {
            if (sb[i] == '\n') sb.replace(i, i + 1, " ")
        }
    }

    /**
     * Sticker images become the word "[Стикер]", for one-line previews.
     */
    fun clearStickers(sb: SpannableStringBuilder) {
        sb.getSpans(0, sb.length, TagImageSpan::class.java)
            .filter { it.tag == GumboProcessor.STICKER }
            .sortedByDescending { sb.getSpanStart(it) }
            .forEach {
                val start = sb.getSpanStart(it)
                val end = sb.getSpanEnd(it)
                sb.removeSpan(it)
                sb.replace(start, end, "[Стикер]")
            }
    }

    /**
     * Markup of a user's status icon, turned into an image by processText.
     */
    fun taggedUserIcon(icon: String?): String = "<img src=\"${icon ?: ""}\"/>"

    /**
     * One character shown as the bundled emoji picture "sm/<fileName>".
     */
    fun stringFromImage(fileName: String): CharSequence {
        val s = SpannableString("\uFFFC")
        try {
            val d = SpacesApp.instance.assets.open("sm/$fileName").use { Drawable.createFromStream(it, fileName) }
            if (d != null) {
                d.setBounds(0, 0, dp(24f), dp(24f))
                s.setSpan(TagImageSpan(d, fileName).apply { tag = GumboProcessor.EMOJI }, 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } catch (e: IOException) {
            Log.e("ERROR", "NO EMOJI $fileName $e")
        }
        return s
    }

    /**
     * Phone numbers in plain text: "+7 900 123-45-67", "8 (900) 123 45 67" and the like.
     */
    fun phoneRegexp(): String = "(?:\\+\\d{1,3}|\\b8)[\\s(-]*\\d{3}[\\s)-]*\\d{3}[\\s-]?\\d{2}[\\s-]?\\d{2}\\b"

    /**
     * Russian plural form for count: one for 1, 21..., two for 2-4, 22..., five for the rest.
     */
    fun declination(count: Int, one: String, two: String, five: String): String {
        val n = abs(count) % 100
        return when {
            n in 11..14 -> five
            n % 10 == 1 -> one
            n % 10 in 2..4 -> two
            else -> five
        }
    }

    fun declination(count: Int, forms: Array<String>): String = declination(count, forms[0], forms[1], forms[2])

    /**
     * Count and noun: "5 комментариев" from the three string resources of the noun.
     */
    fun CoNaN(count: Int, one: Int, two: Int, five: Int): String =
        "$count " + declination(count, SpacesApp.s(one), SpacesApp.s(two), SpacesApp.s(five))

    fun CoNaN(count: Int, forms: IntArray): String = CoNaN(count, forms[0], forms[1], forms[2])

    fun formatFileSize(size: Long): String = Formatter.formatFileSize(SpacesApp.instance, size)

    /**
     * A duration in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    fun microsecondsToString(value: Long): String {
        val seconds = value / 1000
        return if (seconds >= 3600) String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        else String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * "#rrggbb", the form the site uses for colours.
     */
    fun colorIntToString(color: Int): String = String.format("#%06x", color and 0xFFFFFF)

    // endregion

    // region time

    fun currentSeconds(): Int = (System.currentTimeMillis() / 1000).toInt()

    /**
     * The device time corrected by the stored difference to the server.
     */
    fun getServerTime(): Int = currentSeconds() + SpacesApp.instance.serverTimeDiff

    private val ru = Locale("ru")

    /**
     * relative gives "только что" (now) and "N минут назад" within the hour; otherwise and later:
     * today's time, "вчера в 12:30", "5 янв. в 12:30", or a date with the year.
     */
    private fun formatTime(seconds: Long, relative: Boolean, now: String): String {
        val diff = currentSeconds() - seconds
        if (relative && diff < 60) return now
        if (relative && diff < 3600) {
            val m = (diff / 60).toInt()
            return "$m ${declination(m, "минуту", "минуты", "минут")} назад"
        }
        val date = Date(seconds * 1000)
        val time = SimpleDateFormat("HH:mm", ru).format(date)
        val then = Calendar.getInstance().apply { this.time = date }
        val today = Calendar.getInstance()
        val days = today.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR)
        return when {
            today.get(Calendar.YEAR) != then.get(Calendar.YEAR) -> SimpleDateFormat("d MMM yyyy", ru).format(date)
            days == 0 -> if (relative) "сегодня в $time" else time
            days == 1 -> "вчера в $time"
            else -> SimpleDateFormat("d MMM", ru).format(date) + " в " + time
        }
    }

    /**
     * origin is a Unix time in seconds; any other text is returned as it is.
     */
    fun normalizeDate(origin: String, relative: Boolean, now: String = "только что"): String {
        val seconds = origin.trim().toLongOrNull() ?: return origin
        return formatTime(seconds, relative, now)
    }

    fun normalizeDate(seconds: Int, relative: Boolean): String = formatTime(seconds.toLong(), relative, "только что")

    /**
     * A message time: "12:30" today, a date on other days.
     */
    fun ts2string(seconds: Int): String = formatTime(seconds.toLong(), false, "")

    // endregion

    // region collections and json

    /**
     * Counts the items walked so far, shared between the callbacks of one walk.
     */
    class Counter {
        private var count = 0

        fun get(): Int = count

        fun incr() {
            count++
        }
    }

    /**
     * Equal sizes and equal items in order; null counts as empty.
     */
    fun listEquals(a: List<*>?, b: List<*>?): Boolean = (a ?: emptyList<Any>()) == (b ?: emptyList<Any>())

    @Suppress("UNCHECKED_CAST")
    fun <T> castArrayList(list: ArrayList<*>): ArrayList<T> = list as ArrayList<T>

    /**
     * Entries of the array in key order; the iterator's remove deletes the entry just returned.
     */
    fun <T> iterateSparseArray(array: SparseArray<T>): MutableIterable<Map.Entry<Int, T>> = object : MutableIterable<Map.Entry<Int, T>> {
        override fun iterator() = object : MutableIterator<Map.Entry<Int, T>> {
            private var index = 0

            override fun hasNext() = index < array.size()

            override fun next(): Map.Entry<Int, T> = AbstractMap.SimpleEntry(array.keyAt(index), array.valueAt(index++))

            override fun remove() {
                array.removeAt(--index)
            }
        }
    }

    fun iterateJSONArray(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }

    fun loadJSONFromAsset(name: String): JSONObject? = try {
        JSONObject(SpacesApp.instance.assets.open(name).bufferedReader().use { it.readText() })
    } catch (e: IOException) {
        Log.e("ERROR", "BAD ASSET $name $e")
        null
    } catch (e: JSONException) {
        Log.e("ERROR", "BAD ASSET $name $e")
        null
    }

    // endregion

    // region attachments

    /**
     * An attachment object as the site sends it, its class chosen by type (5 file, 6 music,
     * 7 picture, 25 video, 82 external video; by default the object's own "type"). Another type
     * gives a plain AttachModel, or null when onlyKnown is set. Null also when the object cannot
     * be read.
     */
    fun getAttachmentFromMail(json: JSONObject, type: Int, onlyKnown: Boolean): AttachModel? {
        val model = when (type) {
            5, 6, 7, 25 -> AttachModel.create(type)
            82 -> AttachModel.ExternalVideoAttachModel().setType(type)
            else -> if (onlyKnown) return null else AttachModel.create(type)
        }
        return try {
            model.setAttributes(json)
        } catch (e: JSONException) {
            Log.e("ERROR", "BAD ATTACHMENT $e")
            null
        }
    }

    fun getAttachmentFromMail(json: JSONObject, onlyKnown: Boolean): AttachModel? =
        getAttachmentFromMail(json, json.optInt(AttachModel.Contract.TYPE), onlyKnown)

    fun getAttachmentFromMail(json: JSONObject): AttachModel? = getAttachmentFromMail(json, false)

    /**
     * An attachments widget: an attachment object itself (it has a "type"), or an object whose
     * values are attachment objects or arrays of them. The attachments are added to list in order.
     */
    fun getAttachmentsFromMail(widget: JSONObject, list: MutableList<AttachModel>) {
        if (widget.has(AttachModel.Contract.TYPE)) {
            getAttachmentFromMail(widget)?.let { list.add(it) }
            return
        }
        for (key in widget.keys()) {
            when (val value = widget.get(key)) {
                is JSONObject -> getAttachmentFromMail(value)?.let { list.add(it) }
                is JSONArray -> for (i in 0 until value.length()) {
                    value.optJSONObject(i)?.let { getAttachmentFromMail(it) }?.let { list.add(it) }
                }
            }
        }
    }

    /**
     * The main (top) attachments of a post; the widget has the same form as in mail.
     */
    fun getAttachmentsFromMainWidget(widget: JSONObject, list: MutableList<AttachModel>) = getAttachmentsFromMail(widget, list)

    /**
     * The other attachments of a post, after its text.
     */
    fun getAttachmentsFromElseWidget(widget: JSONObject, list: MutableList<AttachModel>) = getAttachmentsFromMail(widget, list)

    // endregion

    // region links

    /**
     * The host the app works with now (the Domain setting or a mirror), without port.
     */
    private val siteHost: String
        get() = Uri.parse(Const.domain).host ?: Const.host

    private fun hostOf(uri: Uri): String? = uri.host?.lowercase()?.removePrefix("www.")

    private fun belongsTo(host: String?, domain: String?): Boolean =
        host != null && !domain.isNullOrEmpty() && (host == domain || host.endsWith(".$domain"))

    /**
     * The current host and its subdomains, and the public site domain from InfoModel.
     */
    fun isOurLink(uri: Uri): Boolean {
        val host = hostOf(uri)
        return belongsTo(host, siteHost) || belongsTo(host, InfoModel.instance.siteDomain)
    }

    /**
     * Another known host of the site (the main one or a mirror) that is not the current one; such
     * links are reopened on the current host.
     */
    fun isOurAnotherLink(uri: Uri): Boolean {
        val host = hostOf(uri)
        return !isOurLink(uri) && (Const.SPACES.ANOTHER_HOSTS + Const.SPACES.HOST).any { belongsTo(host, it) }
    }

    /**
     * A page of the site itself (not a subdomain), which runs the page side of the app bridge.
     */
    fun isSpacesAppUrl(uri: Uri): Boolean =
        (uri.scheme == "http" || uri.scheme == "https") && hostOf(uri) == siteHost

    /**
     * An OAuth 2 authorization request of a sign-in provider: it carries client_id and
     * redirect_uri.
     */
    fun isOAuthLink(uri: Uri): Boolean =
        uri.isHierarchical && uri.getQueryParameter("client_id") != null && uri.getQueryParameter("redirect_uri") != null

    /**
     * The project's own information site (Const.DOMAIN_SITE): opened in the WebView, without the
     * app's bar.
     */
    fun isExternalLinkForWebview(uri: Uri): Boolean = belongsTo(hostOf(uri), Uri.parse(Const.DOMAIN_SITE).host)

    /**
     * A game page of the site (under /games/), shown full screen.
     */
    fun isGameLink(uri: Uri): Boolean = isOurLink(uri) && uri.pathSegments.firstOrNull() == "games"

    /**
     * Media (picture and file) hosts are the subdomains of the current host.
     */
    fun isOurMediaLink(host: String?): Boolean {
        val h = host?.lowercase()?.removePrefix("www.") ?: return false
        return h != siteHost && belongsTo(h, siteHost)
    }

    /**
     * Hrefs of site markup: relative ones get the current domain, and links to another host of
     * the site are moved to the current one.
     */
    @JvmStatic
    fun linksReplace(href: String): String {
        val link = when {
            href.startsWith("//") -> "${Const.protocol}:$href"
            href.startsWith("/") -> Const.domain + href.substring(1)
            else -> href
        }
        val uri = Uri.parse(link)
        return if (isOurAnotherLink(uri)) link.replace(uri.host!!, Const.host) else link
    }

    // endregion

    // region files

    fun getMimeType(uri: Uri): String {
        val type = if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            SpacesApp.instance.contentResolver.getType(uri)
        } else {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase())
        }
        return type ?: "application/octet-stream"
    }

    /**
     * The local file path of a content uri (see FileUtils.getRealPath).
     */
    fun getPathFromUri(uri: Uri): String? = FileUtils.getRealPath(SpacesApp.instance, uri)

    /**
     * prefix_yyyyMMdd_HHmmss_SSS followed by ext.
     */
    fun generateFileName(prefix: String, ext: String): String =
        prefix + "_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + ext

    private fun createFile(dir: File, name: String): File {
        dir.mkdirs()
        return File(dir, name).apply { createNewFile() }
    }

    /**
     * An empty file for the camera to write a photo into, in the app's pictures folder.
     */
    @Throws(IOException::class)
    fun createImageFile(context: Context): File =
        createFile(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir, generateFileName("IMG", ".jpg"))

    @Throws(IOException::class)
    fun createVideoFile(context: Context): File =
        createFile(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir, generateFileName("VID", ".mp4"))

    /**
     * A new file in the app's downloads folder. A taken name gets " (1)", " (2)"... before the
     * extension.
     */
    @Throws(IOException::class)
    fun createDownloadFile(filename: String): File {
        val context = SpacesApp.instance
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        val base = filename.substringBeforeLast('.')
        val ext = if (filename.contains('.')) "." + filename.substringAfterLast('.') else ""
        var name = filename
        var i = 1
        while (File(dir, name).exists()) name = "$base (${i++})$ext"
        return createFile(dir, name)
    }

    // endregion
}
