package com.mt.app.spaces.services

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.ResultReceiver
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.StartApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

class DownloadServiceTest : AppTest() {
    @Before
    fun resetApp() = StartApp.resetPicasso()

    private val app get() = RuntimeEnvironment.getApplication()
    private val results = ArrayList<Pair<Int, Bundle?>>()
    private val receiver = object : ResultReceiver(null) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            synchronized(results) { results.add(resultCode to resultData) }
        }
    }

    /** Starts the service as a caller does, with the url, the action and the receiver of its results. */
    private fun start(url: String, action: Int) = Robolectric.buildService(DownloadService::class.java,
        Intent(app, DownloadService::class.java).putExtra("url", url).putExtra("action", action).putExtra("receiver", receiver))
        .create().startCommand(0, 1)

    private fun codes() = synchronized(results) { results.map { it.first }.distinct() }

    @Test
    fun downloadsTheFileWithProgressAndANotification() {
        StartApp.launch()
        val url = "https://${StartApp.server.host}/files/download/507/silence.mp3"
        start(url, DownloadService.ACTION_DOWNLOAD)
        start(url, DownloadService.ACTION_DOWNLOAD)
        StartApp.settle(2000)
        assertEquals(listOf(DownloadService.CODE_DUPLICATE, DownloadService.CODE_PROGRESS, DownloadService.CODE_SUCCESS), codes())
        assertEquals(100, results.last { it.first == DownloadService.CODE_PROGRESS }.second!!.getInt("progress"))
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "silence.mp3")
        assertArrayEquals(URL(url).readBytes(), file.readBytes())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("download", url.hashCode())
        assertEquals("Загрузка завершена", shadowOf(notification).contentText)
        // a tap opens the file through the app's FileProvider: Android 7 and later refuse a file:// uri in an intent
        assertEquals("content com.mt.app.spaces.provider", shadowOf(notification.contentIntent).savedIntent.data!!.let { "${it.scheme} ${it.authority}" })
    }

    /** A download that fails on the network is reported, and the same url may be asked for again. */
    @Test
    fun aFailedDownloadIsReportedAndMayBeRetried() {
        StartApp.launch()
        // no server listens on port 1 of the stand-in's address, so the connection is refused
        val url = "https://${StartApp.server.host.substringBefore(':')}:1/files/download/507/silence.mp3"
        start(url, DownloadService.ACTION_DOWNLOAD)
        StartApp.settle(1500)
        start(url, DownloadService.ACTION_DOWNLOAD)
        StartApp.settle(1500)
        assertEquals(listOf(DownloadService.CODE_FAIL), codes())
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("download", url.hashCode()))
    }

    @Test
    fun interruptStopsTheDownload() {
        StartApp.launch()
        val url = "https://${StartApp.server.host}/files/download/501/Закат.jpg"
        start(url, DownloadService.ACTION_DOWNLOAD)
        start(url, DownloadService.ACTION_INTERUPT)
        StartApp.settle(1500)
        assertEquals(listOf(DownloadService.CODE_INTERUPTED), codes())
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("download", url.hashCode()))
    }
}
