package com.mt.app.spaces.activities

import android.content.Intent
import android.view.View
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.views.shared_zone.SharedZoneDirView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

// A class of its own: each class starts in a fresh JVM, and a case run after SharedZoneActivityTest's
// one meets the app's state that case leaves.
class SharedZoneRetryTest : AppTest() {
    @Test
    fun aListThatFailedLoadsOnRetryOnceTheServerAnswersAgain() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val app = RuntimeEnvironment.getApplication()
        // the server fails the first list call
        StartApp.server.data.put("sharedZone", JSONObject())
        val zone = Robolectric.buildActivity(SharedZoneActivity::class.java, Intent(app, SharedZoneActivity::class.java)).setup().get()
        StartApp.settle()
        assertTrue(views(zone.window.decorView).none { it is SharedZoneDirView })
        StartApp.server.data.remove("sharedZone")
        zone.findViewById<View>(R.id.error).performClick()
        StartApp.settle()
        assertEquals(2, views(zone.window.decorView).filterIsInstance<SharedZoneDirView>().size)
    }
}
