package com.mt.app.spaces.activities.main

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.JsPromptResult
import android.webkit.JsResult
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.JournalActivity
import com.mt.app.spaces.activities.video_player.fragments.VideoGalleryFragment
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.media.AudioCenter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class MainWebChromeClientTest : AppTest() {
    @Before
    fun resetApp() = StartApp.resetPicasso()

    private val app get() = RuntimeEnvironment.getApplication()

    /** A site page in MainActivity, opened as the app opens one. */
    private fun sitePage(): MainActivity {
        MainActivity.startMainActivity(StartApp.launch().get(), "https://${StartApp.server.host}/music/")
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /** The page's prompt(message, arg) as the WebView hands it to the chrome client; the page gets the first answer. */
    private fun prompt(page: MainActivity, message: String, arg: String, url: String = "https://${StartApp.server.host}/music/"): String? {
        var answer: String? = null
        val result = JsPromptResult(JsResult.ResultReceiver { if (answer == null) answer = (it as JsPromptResult).stringResult })
        assertTrue(shadowOf(page.webview!!).webChromeClient.onJsPrompt(page.webview!!, url, message, arg, result))
        return answer
    }

    @Test
    fun pageCommandsReachTheApp() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val page = sitePage()
        val started = shadowOf(app)
        prompt(page, "copyToClipboard", """{"text":"https://${StartApp.server.host}/files/view/7/"}""")
        StartApp.settle(300)
        assertEquals("https://${StartApp.server.host}/files/view/7/", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // a copy command without text copies nothing, and the app runs on
        prompt(page, "copyToClipboard", "{}")
        StartApp.settle(300)
        assertEquals("https://${StartApp.server.host}/files/view/7/", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // a transfer the app knows answers "1" and opens the native screen; an unknown one answers ""
        assertEquals("1", prompt(page, "go", """{"name":"Journal","action":"index"}"""))
        assertEquals(JournalActivity::class.java.name, started.nextStartedActivity.component!!.className)
        assertEquals("", prompt(page, "go", """{"name":"Nowhere","action":"index"}"""))
        prompt(page, "pullToRefresh", """{"enable":false}""")
        assertFalse(page.swipeRefreshLayout!!.isEnabled)
        prompt(page, "sidebar", """{"enable":false}""")
        assertEquals(0, page.sidebarEnabled)
        // the page's playlist and its inserted track go to the audio centre
        val track = JSONObject().put("nid", 11).put("src", "https://${StartApp.server.host}/music/11.mp3").put("title", "Песня")
        prompt(page, "playlist", JSONObject().put("uniqId", 5).put("type", "const").put("playlist", JSONArray().put(track).toString()).toString())
        prompt(page, "playlistInsert", JSONObject().put("at", 1).put("track", JSONObject(track.toString()).put("nid", 12)).toString())
        assertEquals(5, AudioCenter.getInstance().pagePlaylist!!.outerId)
        assertEquals(2, AudioCenter.getInstance().pagePlaylist!!.count)
        // a video link goes to a video player app, a page to a new page, a file pick to the system picker
        val video = "https://${StartApp.server.host}/v/1.mp4"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(video), "video/mp4"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "video.player"; name = "Player" } })
        prompt(page, "playVideo", """{"src":"$video"}""")
        assertEquals("video/mp4", shadowOf(page).nextStartedActivityForResult.intent.type)
        prompt(page, "selectFile", "")
        val chooser = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.action)
        prompt(page, "loadPage", "https://${StartApp.server.host}/comms/")
        assertEquals("https://${StartApp.server.host}/comms/", started.nextStartedActivity.getStringExtra("url"))
        // the site says its user has left, and session/check finds the session gone: the app's account goes too
        StartApp.server.sessions.clear()
        prompt(page, "init", """{"nid":0}""")
        StartApp.settle(1000)
        assertFalse(AppAccountManager.getInstance().isAuth)
        assertTrue(shadowOf(page.webview!!).lastEvaluatedJavascript.startsWith("SpacesApp.onParams("))
        prompt(page, "closeApp", "")
        assertTrue(page.isFinishing)
    }

    /** The viewer that the page's nativeVideo opened over the page. */
    private fun MainActivity.viewer() = supportFragmentManager.findFragmentById(R.id.viewer) as VideoGalleryFragment

    @Test
    fun nativeVideoOnAFilePageOpensTheViewerWithTheVideo() {
        StartApp.pointAppAtServer()
        val page = sitePage()
        // Robolectric's media player plays the sources that it is told of
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://${StartApp.server.host}/i/files/510.mp4"), ShadowMediaPlayer.MediaInfo(12000, 0))
        prompt(page, "nativeVideo", """{"type":25,"id":510,"dir":4}""", "https://${StartApp.server.host}/files/view/510/")
        StartApp.settle()
        val video = page.viewer().currentVideo!!
        assertEquals("510 25 320x180 12000", "${video.outerId} ${video.type} ${video.width}x${video.height} ${video.duration}")
        assertEquals("https://${StartApp.server.host}/i/files/510.mp4", video.resolutions.single().link)
        assertEquals("SpacesApp.onVideoPlay();void(0);", shadowOf(page.webview!!).lastEvaluatedJavascript)
    }

    @Test
    fun nativeVideoElsewhereAsksForTheOneVideo_APicturePageFallsBack() {
        StartApp.pointAppAtServer()
        val page = sitePage()
        // a video in a page that is no file page: the page's ids ask for that file alone
        prompt(page, "nativeVideo", """{"type":25,"id":510,"dir":4}""", "https://${StartApp.server.host}/diary/view/1/")
        StartApp.settle()
        assertEquals("https://${StartApp.server.host}/i/files/510.png", page.viewer().currentVideo!!.previewPicture)
        // a picture's page has no video to play: the page plays its own
        val other = sitePage()
        prompt(other, "nativeVideo", """{"type":25,"id":501,"dir":1}""", "https://${StartApp.server.host}/files/view/501/")
        StartApp.settle()
        assertEquals("SpacesApp.onVideoFallback();void(0);", shadowOf(other.webview!!).lastEvaluatedJavascript)
    }

    @Test
    fun anotherHostsPromptDoesNothing() {
        StartApp.pointAppAtServer()
        val page = sitePage()
        assertEquals("", prompt(page, "go", """{"name":"Journal","action":"index"}""", "https://other.example/"))
        prompt(page, "closeApp", "", "https://other.example/")
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(page.isFinishing)
    }
}
