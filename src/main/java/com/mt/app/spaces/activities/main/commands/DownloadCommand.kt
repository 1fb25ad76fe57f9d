/*
 * Queues a download with the system DownloadManager inside a task posted to ThreadPool, with an
 * extra check first for links whose extension is mp3. For those links it sends an OkHttp HEAD
 * request and continues only when the reported content type is exactly audio/mpeg. Otherwise, or
 * when the request fails, it shows the conversion toast instead. The file is saved in the public
 * Downloads directory under the given fileName or the URI's last path segment.
 */
package com.mt.app.spaces.activities.main.commands

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.ThreadPool
import com.mt.app.spaces.classes.base.Command
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

class DownloadCommand(var activity: AppCompatActivity, var fileUri: Uri, var fileName: String?) :
    Command() {

    /**
     * A null name makes execute build the file name from the URI's last path segment.
     */
    constructor(activity: AppCompatActivity, fileUri: Uri) : this(activity, fileUri, null)

    override fun execute() {
        ThreadPool.post {
            try {
                var success = true
                // Links with any other extension skip the HEAD check and keep success as true.
                if (MimeTypeMap.getFileExtensionFromUrl(fileUri.toString()) == "mp3") {
                    // Only download mp3 links that the server reports as audio/mpeg
                    val request = Request.Builder().url(fileUri.toString()).head().build()
                    val call: Call = OkHttpClient().newBuilder().build().newCall(request)
                    // Starting from false means an IOException from the HEAD call ends in the
                    // conversion toast rather than a download.
                    success = false
                    try {
                        call.execute().use { response ->
                            val body = response.body!!
                            // The whole media type string is compared, so a type that carries a
                            // parameter, such as a charset, does not match.
                            if ("audio/mpeg" == body.contentType().toString()) {
                                success = true
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                if (success) {
                    val req = DownloadManager.Request(fileUri)
                    req.allowScanningByMediaScanner()
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // Runs of dots collapse into one, e.g. "song..mp3" becomes "song.mp3".
                    val fileName = fileName ?: fileUri.lastPathSegment!!.replace("(\\.+)".toRegex(), ".")
                    val trimmedName = fileName.trim()
                    // A name that is blank after trimming skips the enqueue and shows no toast.
                    if (!TextUtils.isEmpty(trimmedName)) {
                        // If the public directory cannot be used, this throws
                        // IllegalStateException, which the catch below turns into an error toast.
                        req.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            trimmedName
                        )
                        val downloadManager =
                            activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        downloadManager.enqueue(req)
                        SpacesApp.instance.showToast(
                            SpacesApp.s(R.string.file_downloading),
                            Toast.LENGTH_LONG
                        )
                    }
                } else {
                    SpacesApp.instance.showToast(
                        SpacesApp.s(R.string.file_downloading_convert),
                        Toast.LENGTH_LONG
                    )
                }
            } catch (e: IllegalStateException) {
                SpacesApp.instance.showToast(
                    SpacesApp.s(R.string.file_downloading_error) + e.message,
                    Toast.LENGTH_LONG
                )
            } catch (e: IllegalArgumentException) {
                SpacesApp.instance.showToast(
                    SpacesApp.s(R.string.file_downloading_error) + e.message,
                    Toast.LENGTH_LONG
                )
            }
        }
    }
}
