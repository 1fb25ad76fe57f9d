package com.mt.app.spaces.activities

import android.content.Intent
import android.view.View
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.views.lenta.LentaObjectView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LentaActivityTest : AppTest() {
    @Test
    fun feedShowsTheServersRecordsWithTheirAuthors() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        // as the action bar's feed button opens it
        val intent = Intent(RuntimeEnvironment.getApplication(), LentaActivity::class.java).putExtra("top_click", true)
        val activity = Robolectric.buildActivity(LentaActivity::class.java, intent).setup().get()
        StartApp.settle()
        val rows = views(activity.window.decorView).filterIsInstance<LentaObjectView>()
        // each record: its author (after the online mark), date, diary header and text
        assertEquals(listOf(
            listOf("Анна", "вчера в 12:00", "Прогулка по парку", "Сегодня была отличная погода, гуляли до вечера."),
            listOf("Борис", "вчера в 10:30", "Пирог с яблоками", "Делюсь рецептом: мука, яйца, сахар и яблоки.")),
            rows.map { row -> StartApp.texts(row).take(4).map { it.dropWhile { c -> !c.isLetter() } } })
        // the cross removes the record on the server, and the row turns into the removed widget
        rows[0].findViewById<View>(R.id.remove).performClick()
        StartApp.settle()
        assertEquals(1, StartApp.server.data.getJSONObject("lenta").getJSONArray("objects").getJSONObject(0).optInt("garbage"))
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.standard_widget).visibility)
    }

    @Test
    fun signedOutFeedSendsTheGuestToTheLoginScreen() {
        StartApp.resetPicasso()
        StartApp.pointAppAtServer()
        val intent = Intent(RuntimeEnvironment.getApplication(), LentaActivity::class.java).putExtra("top_click", true)
        AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }
        // Android neither starts nor resumes an activity that finishes in onCreate
        val activity = Robolectric.buildActivity(LentaActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(AuthenticatorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
