package com.mt.app.spaces.activities.main

import android.app.Activity
import android.view.View
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MainWebViewClientTest : AppTest() {
    private fun tapMenu(activity: Activity, text: String) = views(activity.findViewById<View>(R.id.side_menu))
        .last { it.hasOnClickListeners() && text in StartApp.texts(it) }.performClick()

    @Test
    fun sitePagesLoadInTheWebViewAndOtherHostsGoToOtherApps() {
        val home = StartApp.launch().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val site = "https://${StartApp.server.host}/"
        // a guest taps "Файлы" in the home page's side menu: a plain page, opened in the WebView
        tapMenu(home, "Файлы")
        StartApp.settle()
        val controller = Robolectric.buildActivity(MainActivity::class.java, app.nextStartedActivity).create()
        val main = controller.get()
        val web = shadowOf(main.webview)
        assertEquals(site + "files/", web.lastLoadedUrl)
        // the WebView tells its client that the page shows, and asks it about each link the page opens
        val client = web.webViewClient
        client.onPageCommitVisible(main.webview!!, site + "files/")
        controller.start().postCreate(null).resume().visible()
        assertFalse(client.shouldOverrideUrlLoading(main.webview!!, site + "comms/"))
        assertTrue(client.shouldOverrideUrlLoading(main.webview!!, "https://mirror1.example/comms/"))
        assertEquals(site + "comms/", web.lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(main.webview!!, "https://other.example/page"))
        assertEquals("https://other.example/page", app.nextStartedActivity.dataString)
        client.onPageStarted(main.webview!!, site + "comms/", null)
        client.onPageFinished(main.webview!!, site + "comms/")
        assertEquals(site + "comms/", main.prevUrl)
        // a site link tapped while on a site page goes to the page's own loader
        tapMenu(main, "Сервисы")
        StartApp.settle(500)
        assertTrue(web.lastEvaluatedJavascript.startsWith("try { SpacesApp.loadPage(${JSONObject.quote(site + "services/")})"))
    }
}
