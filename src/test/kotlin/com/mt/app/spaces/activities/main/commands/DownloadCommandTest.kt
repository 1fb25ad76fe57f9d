package com.mt.app.spaces.activities.main.commands

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.pm.PackageManager
import android.os.Environment
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DownloadCommandTest : AppTest() {
    @Before
    fun resetApp() = StartApp.resetPicasso()

    private val app get() = RuntimeEnvironment.getApplication()
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    private fun filePage(nid: Int, type: Int): Activity {
        FileActivity.start(StartApp.launch().get(), type, "https://${StartApp.server.host}/files/view/$nid/", null)
        StartApp.settle()
        return Robolectric.buildActivity(FileActivity::class.java, shadowOf(app).nextStartedActivity).setup().get().also { StartApp.settle() }
    }

    /** Taps the file page's download button, and the user answers the storage permission request. */
    private fun tapDownload(page: Activity, grant: Int) {
        page.findViewById<android.view.View>(R.id.main_download).performClick()
        val asked = shadowOf(page).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(grant))
        StartApp.settle(1500)
    }

    @Test
    fun mp3FromTheFilePageGoesToTheDownloadManager() {
        val page = filePage(507, 6)
        tapDownload(page, PackageManager.PERMISSION_GRANTED)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("https://${StartApp.server.host}/files/download/507/%D0%A2%D0%B8%D1%88%D0%B8%D0%BD%D0%B0.mp3", request.uri.toString())
        assertTrue(request.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/Тишина.mp3"))
        assertEquals("Файл загружается", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedPermissionOrAnMp3OfAnotherTypeDownloadsNothing() {
        val page = filePage(503, 5)
        tapDownload(page, PackageManager.PERMISSION_DENIED)
        assertEquals(0, downloads.requestCount)
        // a page's link to an .mp3 that the server gives as another type, with the permission already granted
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        MainActivity.startMainActivity(page, "https://${StartApp.server.host}/files/view/503/")
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(main.webview!!).downloadListener.onDownloadStart("https://${StartApp.server.host}/files/download/503/list.mp3", "", "", "", 0)
        StartApp.settle(1500)
        assertEquals(0, downloads.requestCount)
        assertEquals("Файл конвертируется, загрузка начнётся позже", ShadowToast.getTextOfLatestToast())
    }
}
