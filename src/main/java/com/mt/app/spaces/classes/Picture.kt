/*
 * Provides two bitmap helpers. One writes a bitmap as a JPEG into the app cache and returns a
 * FileProvider content Uri for it. The other downloads and decodes an image from a URL, returning
 * null on any error.
 */
package com.mt.app.spaces.classes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object Picture {

    fun cacheBitmap(context: Context, bitmap: Bitmap): Uri? {
        var photoPath: Uri? = null
        try {
            // Files go to an images subfolder of the cache dir, so the FileProvider configuration
            // must expose that path under the packageName.provider authority.
            val directory = File(context.cacheDir, "images")
            directory.mkdirs()
            val fileName = Toolkit.generateFileName("image", "")
            val fos1 = FileOutputStream("$directory/$fileName")
            // Quality 100 gives the largest JPEG output; the format is JPEG regardless of the
            // bitmap's source.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos1)
            fos1.close()
            photoPath = FileProvider.getUriForFile(
                context, "${context.applicationContext.packageName}.provider", File(directory, fileName)
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return photoPath
    }

    /**
     * Load image from the given URL
     *
     * @param src The target URL
     * @return The loaded image
     */
    fun getBitmapFromURL(src: String): Bitmap? {
        // This is a blocking network call; any exception, including running it on the main thread,
        // is logged and yields null.
        return try {
            val myUrl = URL(src)
            val connection = myUrl.openConnection() as HttpURLConnection
            // Only the read timeout of 1000 ms is set, so connecting uses the default timeout.
            connection.readTimeout = 1000
            try {
                connection.connect()
                val input = connection.inputStream
                input.use { BitmapFactory.decodeStream(it) }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.e("ERROR", "CANT LOAD PICTURE FROM URL: $e")
            null
        }
    }
}
