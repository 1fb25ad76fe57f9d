package com.mt.app.spaces.classes.media

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.JsPromptResult
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.fragments.MailAttachesFragment
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.services.AudioService
import com.mt.app.spaces.views.files.MusicView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.files
import stubs.server.trackUrl
import java.util.concurrent.TimeUnit

class AudioCenterTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val center get() = AudioCenter.instance
    private val title get() = center.getCurrentTrack()?.getTitle()

    @Before
    fun resetApp() = StartApp.resetPicasso()

    /** The player and its queue are statics that outlive the app between the tests. */
    @After
    fun stopAudio() {
        center.forceStop()
        center.pagePlaylist = null
        ShadowLooper.idleMainLooper()
    }

    /** Robolectric binds a service only to a binder it is given: here the binder of the app's own AudioService. */
    private fun giveAudioService(): AudioService {
        StartApp.pointAppAtServer()
        val service = Robolectric.buildService(AudioService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java),
            service.onBind(Intent(app, AudioService::class.java)))
        return service
    }

    /**
     * The stand-in streams a track at its bit rate and Robolectric's audio output takes each part at once:
     * the clock is moved in small steps until the app reaches the state.
     */
    private fun settleUntil(reached: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!reached() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        assertTrue(reached())
    }

    private fun playing() = center.getCurrentTrack()?.state == 1

    /** The file page of a music file of the stand-in, opened from the home page. */
    private fun openFilePage(nid: Int): FileActivity {
        val home = StartApp.launch().get()
        FileActivity.start(home, 6, "https://${StartApp.server.host}/files/view/$nid/", null)
        StartApp.settle()
        val page = Robolectric.buildActivity(FileActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        StartApp.settle()
        return page
    }

    /** A site page in the WebView (the tester's mail), shown. */
    private fun openSitePage(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("type", 2).putExtra("url", "https://${StartApp.server.host}/mail/")).setup().get()
        StartApp.settle(500)
        return main
    }

    /** The page's prompt(command, arg), as the WebView hands it to the app's chrome client. */
    private fun prompt(main: MainActivity, command: String, arg: JSONObject) {
        shadowOf(main.webview).webChromeClient.onJsPrompt(main.webview!!, "https://${StartApp.server.host}/mail/",
            command, arg.toString(), JsPromptResult { })
    }

    /**
     * The page's playlist 7: the first [shown] tracks of the stand-in's music dir, the rest paged in
     * through api/files/getFiles.
     */
    private fun pagePlaylist(shown: Int): JSONObject {
        val server = StartApp.server
        val tracks = server.files.getJSONArray("files").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
            .filter { it.getInt("type") == 6 }.take(shown).map {
                JSONObject().put("nid", it.getInt("nid")).put("title", it.getString("filename")).put("artist", it.getString("artist"))
                    .put("durationValue", it.getInt("duration")).put("src", server.trackUrl(it))
            }
        return JSONObject().put("uniqId", 7).put("type", "api").put("playlist", JSONArray(tracks).toString())
            .put("options", JSONObject().put("prefix", "files").put("offset", 0).put("limit", 10)
                .put("params", JSONObject().put("method", "getFiles").put("Dir", 3).put("TyPes", 6).toString()))
    }

    /** The page plays track [track] of its playlist; the player is then paused. */
    private fun playFromPage(main: MainActivity, shown: Int, track: Int) {
        prompt(main, "playlist", pagePlaylist(shown))
        prompt(main, "play", JSONObject().put("uniqId", 7).put("track", track))
        settleUntil { playing() }
        center.pause()
    }

    private fun tap(activity: AppActivity, id: Int) {
        activity.audioCenterExtendedView!!.findViewById<View>(id).performClick()
        StartApp.settle(300)
    }

    @Test
    fun playButtonOfAFilePagePlaysItsTrackInTheServiceAndThePlayers() {
        val service = giveAudioService()
        val page = openFilePage(504)
        val music = views(page.window.decorView).filterIsInstance<MusicView>().single()
        music.playButton.performClick()
        settleUntil { playing() }
        val track = center.getCurrentTrack()!!
        assertSame(service, PlaylistModel.serviceRef.get())
        assertTrue(service.isPlaying(track))
        assertEquals("Утро", track.getTitle())
        assertEquals("https://${StartApp.server.host}/i/music/504.wav", track.url)
        assertEquals("Пауза", music.playButton.contentDescription)
        val menu = StartApp.sideMenuTexts(page)
        assertTrue(menu.toString(), "Утро" in menu && "Квартет" in menu)
        assertSame(track, page.audioCenterExtendedView!!.audio)
        music.playButton.performClick()
        StartApp.settle(300)
        assertEquals(2, track.state)
        assertFalse(service.isPlaying(track))
        assertEquals("Играть", music.playButton.contentDescription)
    }

    @Test
    fun aMailAttachmentPlaysWithTheOtherMusicOfTheContact() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        giveAudioService()
        // the screen that the site's "attaches_list" transfer opens for the music (T=6) of a contact
        val args = Bundle().apply { putInt("type", 6); putInt("contact_id", 201); putInt("style", R.style.Theme_Spaces) }
        val screen = Robolectric.buildActivity(WrapActivity::class.java, Intent(app, WrapActivity::class.java)
            .putExtra("fragment", MailAttachesFragment::class.java.name).putExtra("extra_bundle", args)).setup().get()
        StartApp.settle()
        val rows = views(screen.window.decorView).filterIsInstance<MusicView>()
        assertEquals(2, rows.size)
        val row = rows.single { "Квартет - День" in StartApp.texts(it) }
        row.playButton.performClick()
        settleUntil { playing() }
        assertEquals("День", title)
        assertEquals(2, center.getPlayerPlaylist()!!.count)
        assertEquals("Пауза", row.playButton.contentDescription)
    }

    @Test
    fun pagePlaylistPlaysAndThePageHearsThePlayer() {
        val service = giveAudioService()
        val main = openSitePage()
        prompt(main, "playlist", pagePlaylist(2))
        prompt(main, "play", JSONObject().put("uniqId", 7).put("track", 1))
        settleUntil { playing() }
        assertEquals("День", title)
        assertTrue(service.isPlaying(center.getCurrentTrack()!!))
        val heard = shadowOf(main.webview).lastEvaluatedJavascript
        assertTrue(heard, heard.startsWith("window.SpacesApp && SpacesApp.onMusic") && "(7, 1" in heard)
        prompt(main, "pause", JSONObject())
        StartApp.settle(300)
        assertEquals(2, center.getCurrentTrack()!!.state)
        // the showing page heard it, so it is not kept to be replayed on a later resume
        assertTrue(AudioCenter.pauseRequests.none { "SpacesApp.onMusicPause(7, 1)" in it })
        // the page adds its third track and plays it
        prompt(main, "playlistInsert", JSONObject().put("at", 2).put("track", pagePlaylist(3).getString("playlist").let { JSONArray(it).getJSONObject(2) }))
        prompt(main, "play", JSONObject().put("uniqId", 7).put("track", 2))
        settleUntil { title == "Вечер" && playing() }
    }

    @Test
    fun nextPagesInTracksAndStopsAtTheEndsOfTheList() {
        giveAudioService()
        val main = openSitePage()
        playFromPage(main, 2, 0)
        tap(main, R.id.btnPrev)
        assertEquals("Утро", title)
        tap(main, R.id.btnFwd)
        settleUntil { playing() }
        center.pause()
        assertEquals("День", title)
        // past the page's two tracks the third comes from api/files/getFiles
        tap(main, R.id.btnFwd)
        settleUntil { playing() }
        center.pause()
        assertEquals("Вечер", title)
        assertEquals(3, center.getPlayerPlaylist()!!.count)
        tap(main, R.id.btnFwd)
        assertEquals("Вечер", title)
        assertTrue(center.getPlayerPlaylist()!!.noMoreTracks())
        tap(main, R.id.btnPrev)
        assertEquals("День", title)
        // the side menu's mini player opens the extended player, whose playlist panel lists the queue
        views(main.findViewById<View>(R.id.side_menu)).first { it.id == R.id.player_container }.performClick()
        assertEquals(View.VISIBLE, main.audioContainer!!.visibility)
        assertTrue("День" in StartApp.texts(main.audioContainer!!))
        tap(main, R.id.btnPlaylist)
        val panel = views(main.findViewById<View>(R.id.playlist))
        assertTrue(StartApp.texts(panel[0]).joinToString().let { "Утро" in it && "День" in it && "Вечер" in it })
        panel.first { it.hasOnClickListeners() && "— Утро" in StartApp.texts(it) }.performClick()
        settleUntil { title == "Утро" && playing() }
    }

    @Test
    fun anEndedTrackRepeatsOrGivesWayToTheNext() {
        val service = giveAudioService()
        val main = openSitePage()
        playFromPage(main, 3, 1)
        tap(main, R.id.btnRepeat)
        assertTrue(service.repeat)
        assertEquals("Повтор выключен", main.audioCenterExtendedView!!.findViewById<ImageView>(R.id.btnRepeat).contentDescription)
        // "День" lasts 4 s: repeated, it plays on
        center.toggle()
        StartApp.settle(6000)
        assertEquals("День", title)
        assertTrue(playing())
        tap(main, R.id.btnRepeat)
        assertFalse(service.repeat)
        settleUntil { title == "Вечер" && playing() }
    }

    /** A drag of the extended player's seek bar shows the chosen time at once. */
    @Test
    fun draggingTheSeekBarShowsTheChosenTime() {
        giveAudioService()
        val main = openSitePage()
        playFromPage(main, 3, 0)
        val player = main.audioCenterExtendedView!!
        player.onProgressChanged(player.findViewById<SeekBar>(R.id.seekBar), 20, true)
        StartApp.settle(300)
        assertEquals("0:20", player.findViewById<TextView>(R.id.duration).text.toString())
    }

    @Test
    fun shuffleKeepsTheTracksAndThePagesPlayRestoresTheirOrder() {
        giveAudioService()
        val main = openSitePage()
        playFromPage(main, 3, 1)
        val natural = (0 until 3).map { center.getPlayerPlaylist()!!.getTrack(it)!!.getTitle() }
        tap(main, R.id.btnShuffle)
        settleUntil { playing() }
        center.pause()
        val list = center.getPlayerPlaylist()!!
        assertTrue(list.isShuffled)
        assertEquals(0, center.currentTrackPosition)
        assertEquals(natural.toSet(), (0 until 3).map { list.getTrack(it)!!.getTitle() }.toSet())
        prompt(main, "play", JSONObject().put("uniqId", 7).put("track", 2))
        settleUntil { playing() }
        center.pause()
        assertEquals(natural, (0 until 3).map { list.getTrack(it)!!.getTitle() })
        assertEquals("Вечер", title)
    }

    @Test
    fun notificationActionsReachTheServiceAndLogoutStopsTheAudio() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val service = giveAudioService()
        val main = openSitePage()
        playFromPage(main, 3, 0)
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun action(title: String) = manager.allNotifications.last().actions.first { it.title == title }.actionIntent.send()
        action("Следующий")
        settleUntil { title == "День" && playing() }
        action("Предыдущий")
        settleUntil { title == "Утро" && playing() }
        action("Повтор включён")
        StartApp.settle(300)
        assertTrue(service.repeat)
        action("Пауза")
        StartApp.settle(300)
        assertEquals(2, center.getCurrentTrack()!!.state)
        action("Закрыть")
        StartApp.settle(300)
        assertNull(center.getCurrentTrack())
        assertFalse("День" in StartApp.sideMenuTexts(main))
        playFromPage(main, 3, 0)
        // a logout link of the page ends the session and the audio
        shadowOf(main.webview).webViewClient.shouldOverrideUrlLoading(main.webview!!,
            "https://${StartApp.server.host}/?logout=1&CK=${StartApp.server.sessions.values.last().ck}")
        StartApp.settle()
        assertFalse(AppAccountManager.instance.isAuth)
        assertNull(center.getCurrentTrack())
        assertNull(PlaylistModel.serviceRef.get())
    }
}
