package com.mt.app.spaces.activities

import android.content.Intent
import android.view.View
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.journal.JournalView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubs.server.objects

class JournalActivityTest : AppTest() {
    @Test
    fun journalShowsTheNewRecordsThenAll() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        // as the action bar's journal button opens it
        val intent = Intent(RuntimeEnvironment.getApplication(), JournalActivity::class.java).putExtra("top_click", true)
        val activity = Robolectric.buildActivity(JournalActivity::class.java, intent).setup().get()
        StartApp.settle()
        val rows = { views(activity.window.decorView).filterIsInstance<JournalView>().map { StartApp.texts(it) } }
        // the "new" tab: the record with new answers, its comment count, last commenter and time; the muted one stays out
        assertEquals(listOf(listOf("Прогулка по парку (3)", "Анна", "сегодня в 10:15")), rows())
        // "mark all read", confirmed: the server clears the new answers and the "new" list empties
        views(activity.window.decorView).filterIsInstance<ButtonView>().first { "Отметить всё прочитанным" in StartApp.texts(it) }.performClick()
        activity.findViewById<View>(R.id.yes_button).performClick()
        StartApp.settle()
        assertEquals(listOf<List<String>>(), rows())
        assertEquals(listOf(0, 0, 0), StartApp.server.data.getJSONObject("journal").getJSONArray("records").objects().map { it.getInt("answer") })
        views(activity.window.decorView).filterIsInstance<TabLayout>().first().getTabAt(1)!!.view.performClick()
        StartApp.settle()
        assertEquals(listOf(listOf("Пирог с яблоками (1)", "Борис", "вчера в 18:40"), listOf("Прогулка по парку (3)", "Анна", "сегодня в 10:15")), rows())
    }
}
