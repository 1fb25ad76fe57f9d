package com.mt.app.spaces.activities

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Parcelable
import android.webkit.WebView
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.models.files.ExternalVideoModel
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class YoutubeVideoActivityTest : AppTest() {
    @Test
    fun playerCuesTheVideoOfTheAttachment() {
        StartApp.pointAppAtServer()
        val video = ExternalVideoModel().setAttributes(JSONObject().put("video_id", "dQw4w9WgXcQ").put("title", "Клип")) as ExternalVideoModel
        // as an external video attachment starts it
        val intent = Intent(RuntimeEnvironment.getApplication(), YoutubeVideoActivity::class.java).putExtra("external_video", video as Parcelable)
        val activity = Robolectric.buildActivity(YoutubeVideoActivity::class.java, intent).setup().get()
        // the device reports its network, which the player waits for; its page runs no script here, so the host
        // tells the player's bridge what the IFrame API would
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(network).networkCallbacks.forEach { it.onAvailable(network.activeNetwork!!) }
        StartApp.settle(300)
        val player = AppTest.views(activity.window.decorView).filterIsInstance<WebView>().single()
        val bridge = shadowOf(player).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        bridge.sendYouTubeIFrameAPIReady()
        bridge.sendReady()
        StartApp.settle(300)
        assertEquals("javascript:cueVideo('dQw4w9WgXcQ',0.0)", shadowOf(player).lastLoadedUrl)
    }
}
