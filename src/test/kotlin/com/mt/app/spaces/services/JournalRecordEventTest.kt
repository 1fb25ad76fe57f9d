package com.mt.app.spaces.services

import android.content.ComponentName
import android.content.Intent
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.JournalActivity
import com.mt.app.spaces.views.base.RoundCountView
import com.mt.app.spaces.views.journal.JournalView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.queueEvent

class JournalRecordEventTest : AppTest() {
    // The system holds a bound service; its binder holds it only weakly
    private lateinit var service: GCMService

    @Test
    fun newRecordFromTheLongPollIsListedAndCounted() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val app = RuntimeEnvironment.getApplication()
        service = Robolectric.buildService(GCMService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GCMService::class.java), service.onBind(Intent()))
        // its resume makes ActiveReceiver bind the service, which starts the long poll
        val journal = Robolectric.buildActivity(JournalActivity::class.java, Intent(app, JournalActivity::class.java)).setup().get()
        StartApp.settle()
        // someone answers on another record: the site adds it, then tells the long poll its id
        StartApp.server.data.getJSONObject("journal").getJSONArray("records").put(JSONObject(
            """{"owner": 101, "id": 704, "event_id": 1, "comments_cnt": 1, "answer": 1, "color_type": 1, "mode": 0, "filter": 3, "shut": 0,
               "text": "Новая тема", "name": "Новая тема", "message": "", "link": "", "cool_date": "сегодня в 11:00", "comment_user_name": "Вера"}"""))
        StartApp.server.queueEvent(StartApp.server.sessions.values.single().user, 50, JSONObject().put("nid", 704))
        StartApp.settle()
        assertEquals(listOf("Новая тема (1)", "Прогулка по парку (3)"), views(journal.window.decorView).filterIsInstance<JournalView>().map { StartApp.texts(it).first() })
        val newTab = views(journal.window.decorView).filterIsInstance<TabLayout>().first().getTabAt(0)!!.customView!!
        assertEquals(2, newTab.findViewById<RoundCountView>(R.id.counter).count)
    }
}
