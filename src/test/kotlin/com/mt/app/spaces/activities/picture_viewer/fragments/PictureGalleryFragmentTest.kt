package com.mt.app.spaces.activities.picture_viewer.fragments

import android.Manifest
import android.app.DownloadManager
import android.view.View
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.FileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PictureGalleryFragmentTest : AppTest() {
    @Test
    fun tappingTheFilePagePictureOpensTheFullScreenViewer() {
        val home = StartApp.launch().get()
        FileActivity.start(home, 7, "https://${StartApp.server.host}/files/view/502/", null)
        StartApp.settle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val page = Robolectric.buildActivity(FileActivity::class.java, intent).setup().get()
        StartApp.settle()
        val found = ArrayList<View>()
        page.window.decorView.findViewsWithText(found, page.getString(R.string.picture), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
        StartApp.settle()
        val gallery = page.supportFragmentManager.findFragmentById(R.id.viewer) as PictureGalleryFragment
        assertEquals(502, gallery.currentPicture.outerId)
        assertEquals("2 из 2", page.supportActionBar!!.title)
        // the full picture, drawn by the server, in the zoomable view
        assertNotNull(gallery.getCurrentFragment()!!.fullImage!!.drawable)
        // «Скачать» hands the picture's download link to the download manager
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        page.window.decorView.findViewsWithText(found.apply { clear() }, page.getString(R.string.download), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
        StartApp.settle(1500)
        val request = shadowOf(shadowOf(page.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("https://${StartApp.server.host}/files/download/502/%D0%A0%D0%B0%D1%81%D1%81%D0%B2%D0%B5%D1%82.jpg", request.uri.toString())
    }
}
