package com.mt.app.spaces.activities

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.View
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.files.MusicView
import com.mt.app.spaces.views.files.list.FileListView
import com.mt.app.spaces.views.shared_zone.SharedZoneDirView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SharedZoneActivityTest : AppTest() {
    @Before
    fun resetApp() = StartApp.resetPicasso()

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    @Test
    fun sharedZoneShowsTheServersDirsAndTheFilesOfADir() {
        StartApp.pointAppAtServer()
        val app = RuntimeEnvironment.getApplication()
        // as the side menu opens it
        val intent = Intent(app, SharedZoneActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // a guest is sent to log in
        assertTrue(Robolectric.buildActivity(SharedZoneActivity::class.java, intent).setup().get().isFinishing)
        assertEquals(AuthenticatorActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        StartApp.logIn("tester", "tester-pass")
        val zone = Robolectric.buildActivity(SharedZoneActivity::class.java, intent).setup().get()
        StartApp.settle()
        val dirs = views(zone.window.decorView).filterIsInstance<SharedZoneDirView>()
        assertEquals(listOf(setOf("Картинки", "2"), setOf("Документы", "1")), dirs.map { StartApp.texts(it).toSet() })
        // the root's search button opens the file search
        views(zone.window.decorView).filterIsInstance<ButtonView>().first { "Поиск файлов" in StartApp.texts(it) }.performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // a track of the tester's in «Картинки» too
        StartApp.server.data.getJSONObject("sharedZone").getJSONArray("dirs").getJSONObject(0).getJSONArray("files").put(504)
        dirs.first().performClick()
        StartApp.settle()
        val shown = StartApp.texts(zone.window.decorView)
        // the dir's header, its files (most liked first) and the breadcrumb
        assertTrue(shown.toString(), shown.containsAll(listOf("Картинки", "Читать | 5", "Обменник")))
        val files = views(zone.window.decorView).filterIsInstance<FileListView>()
        assertEquals(listOf("Закат.jpg", "Рассвет.jpg"), files.map { StartApp.texts(it).first() })
        // the track's row is its player, whose download button hands its link to the download manager
        val track = views(zone.window.decorView).filterIsInstance<MusicView>().single()
        assertEquals(listOf("0:30", "Квартет - Утро.wav"), StartApp.texts(track))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        track.findViewById<View>(R.id.download).performClick()
        StartApp.settle(500)
        assertEquals("https://${StartApp.server.host}/files/download/504/Утро.wav",
            Uri.decode(shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0)).uri.toString()))
        files.first().performClick()
        StartApp.settle()
        assertEquals(FileActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aDirOpenedAfterTheScreenIsRecreatedCanBePulledToRefresh() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val controller = Robolectric.buildActivity(SharedZoneActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SharedZoneActivity::class.java)).setup()
        StartApp.settle()
        // a rotation, then the user opens «Картинки»
        val zone = controller.recreate().get()
        StartApp.settle()
        views(zone.window.decorView).filterIsInstance<SharedZoneDirView>().first().performClick()
        StartApp.settle()
        // the pull-to-refresh gesture (its listener, the host's part) reloads the dir
        val swipe = zone.findViewById<SwipyRefreshLayout>(R.id.sharedZoneRefresh)
        (SwipyRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipyRefreshLayout.OnRefreshListener?)!!
            .onRefresh(SwipyRefreshLayoutDirection.TOP)
        StartApp.settle()
        assertEquals(listOf("Закат.jpg", "Рассвет.jpg"), views(zone.window.decorView).filterIsInstance<FileListView>().map { StartApp.texts(it).first() })
    }
}
