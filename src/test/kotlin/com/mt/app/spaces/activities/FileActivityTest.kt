package com.mt.app.spaces.activities

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.activities.video_player.fragments.VideoGalleryFragment
import com.mt.app.spaces.views.files.MusicView
import com.mt.app.spaces.views.files.VideoAttachmentView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.server.files

class FileActivityTest : AppTest() {
    /** Each test starts a fresh app: the Picasso and the account manager of the last one must go. */
    @Before
    fun resetApp() = StartApp.resetPicasso()

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    private fun openPage(home: Activity, type: Int, nid: Int): FileActivity {
        FileActivity.start(home, type, "https://${StartApp.server.host}/files/view/$nid/", null)
        StartApp.settle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(FileActivity::class.java, intent).setup().get().also { StartApp.settle() }
    }

    private fun shown(page: Activity, id: Int) = page.findViewById<View>(R.id.file_action_bar).findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun filePageShowsTheServersFile() {
        val home = StartApp.launch().get()
        val page = openPage(home, 7, 501)
        val shown = StartApp.texts(page.window.decorView).joinToString("\n")
        for (text in listOf("Закат.jpg", "tester", "Закат над рекой", "Скачать (42 КБ)", "1 из 2", "Фотографии")) {
            assertTrue(text, text in shown)
        }
    }

    @Test
    fun theNextButtonComesBackWhenTheNextPageIsNotGiven() {
        // a guest's next picture is the adult one, which the server asks to confirm first
        StartApp.server.files.getJSONArray("files")
            .put(JSONObject("""{"nid": 603, "type": 7, "dir": 2, "filename": "Клуб днём", "fileext": "jpg", "descr": "Вход",
                "ctime": "вчера", "weight": "20 КБ", "width": 320, "height": 240, "color": "#804020", "likes": 0, "comments": 0}"""))
        val page = openPage(StartApp.launch().get(), 7, 603)
        val next = page.findViewById<View>(R.id.slider_next)
        next.performClick()
        StartApp.settle()
        assertTrue(next.isEnabled && !page.cancelSwipe)
    }

    @Test
    fun videoAndMusicPagesShowTheirPlayers_TheLinksFollowTheOwner_AndAPictureHidesAndShows() {
        // a video of tester's, a track of second's
        StartApp.server.files.getJSONArray("files")
            .put(JSONObject("""{"nid": 601, "type": 25, "dir": 1, "filename": "Прогулка", "fileext": "mp4", "descr": "", "ctime": "вчера",
                "weight": "3 МБ", "width": 320, "height": 240, "color": "#408040", "likes": 0, "comments": 0, "duration": 95}"""))
            .put(JSONObject("""{"nid": 602, "type": 6, "dir": 2, "filename": "Песня", "fileext": "mp3", "descr": "", "ctime": "вчера",
                "weight": "4 МБ", "artist": "Хор", "likes": 0, "comments": 0, "duration": 180}"""))
        val home = StartApp.launch().get()
        StartApp.logIn("tester", "tester-pass")
        val video = openPage(home, 25, 601)
        val player = views(video.findViewById(R.id.player_container)).filterIsInstance<VideoAttachmentView>().single()
        // the owner edits and shares; there is nothing to save
        assertTrue(shown(video, R.id.edit) && shown(video, R.id.share) && !shown(video, R.id.add))
        // Robolectric's media player plays the sources that it is told of
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://${StartApp.server.host}/i/files/601.mp4"), ShadowMediaPlayer.MediaInfo(95000, 0))
        player.performClick()
        StartApp.settle()
        val viewer = video.supportFragmentManager.findFragmentById(R.id.viewer) as VideoGalleryFragment
        assertTrue(viewer.isAdded)
        // someone else's track plays on its page, and can be saved but not edited
        val music = openPage(home, 6, 602)
        val track = views(music.findViewById<ViewGroup>(R.id.player_container)).filterIsInstance<MusicView>().single()
        assertEquals(listOf("3:00"), StartApp.texts(track))
        assertTrue(StartApp.texts(music.window.decorView).containsAll(listOf("Песня", "Хор")))
        assertTrue(!shown(music, R.id.edit) && shown(music, R.id.share) && shown(music, R.id.add))
        // hide a picture through the page's menu, then show it again
        val picture = openPage(home, 7, 502)
        for (action in listOf("Скрыть", "Открыть")) {
            picture.findViewById<View>(R.id.complain).performClick()
            val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            val at = (0 until menu.adapter.count).first { action in StartApp.texts(menu.adapter.getView(it, null, menu)) }
            menu.performItemClick(menu, at, at.toLong())
            StartApp.settle()
            val hidden = StartApp.server.files.getJSONArray("files").getJSONObject(1).optJSONArray("hidden")
            assertEquals(action, if (action == "Скрыть") "[101]" else "[]", hidden.toString())
        }
    }
}
