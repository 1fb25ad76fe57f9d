package com.mt.app.spaces.services

import android.content.ComponentName
import android.content.Intent
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.views.base.RoundCountView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.queueEvent

class GCMServiceTest : AppTest() {
    // The system holds a bound service; its binder holds it only weakly
    private lateinit var service: GCMService

    @Test
    fun counterEventFromTheLongPollReachesTheTopBar() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val app = RuntimeEnvironment.getApplication()
        // Robolectric binds a service only to a binder given beforehand (logIn gives a plain one)
        service = Robolectric.buildService(GCMService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GCMService::class.java), service.onBind(Intent()))
        // its resume makes ActiveReceiver bind the service, which starts the long poll
        val home = StartApp.launch().get()
        val user = StartApp.server.sessions.values.single().user
        user.getJSONObject("counts").put("3", 7)
        StartApp.server.queueEvent(user, 21, JSONObject().put("type", 3).put("cnt", 7))
        StartApp.settle()
        assertEquals(7, home.findViewById<RoundCountView>(R.id.mail_count).count)
    }
}
