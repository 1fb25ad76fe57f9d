package com.mt.app.spaces.classes

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.IOException

object FileUtils {
    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
    private const val MEDIA_AUTHORITY = "com.android.providers.media.documents"

    /**
     * A file path for the uri: its own path for file uris, the storage path of a document, the
     * provider's data column for media. A content uri with no file behind it is copied into the
     * cache folder under its display name, and that copy's path is returned. Null when the uri
     * cannot be read.
     */
    fun getRealPath(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val parts = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
            if (parts.size == 2) {
                when (uri.authority) {
                    EXTERNAL_STORAGE_AUTHORITY -> if ("primary".equals(parts[0], true)) {
                        return File(Environment.getExternalStorageDirectory(), parts[1]).path
                    }
                    MEDIA_AUTHORITY -> {
                        val table = when (parts[0]) {
                            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            else -> null
                        }
                        if (table != null) {
                            dataColumn(context, ContentUris.withAppendedId(table, parts[1].toLong()))?.let { return it }
                        }
                    }
                }
            }
        }
        return dataColumn(context, uri) ?: copyToCache(context, uri)
    }

    @Suppress("DEPRECATION")
    private fun dataColumn(context: Context, uri: Uri): String? = try {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            if (index >= 0 && cursor.moveToFirst()) cursor.getString(index)?.takeIf { File(it).canRead() } else null
        }
    } catch (e: Exception) {
        null
    }

    private fun copyToCache(context: Context, uri: Uri): String? {
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment ?: return null
        return try {
            val dir = File(context.cacheDir, "uploads").apply { mkdirs() }
            val file = File(dir, File(name).name)
            context.contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { input.copyTo(it) }
            } ?: return null
            file.path
        } catch (e: IOException) {
            Log.e("ERROR", "CANT COPY $uri $e")
            null
        }
    }
}
