package com.mt.app.spaces.activities.journal.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.JournalActivity
import com.mt.app.spaces.models.journal.JournalModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RoundCountView
import com.mt.app.spaces.views.journal.JournalView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.json.JSONObject
import stubs.server.objects

class JournalFragmentTest : AppTest() {
    /** Each test starts from the stand-in's data file and a new app. */
    @Before
    fun fresh() {
        StartApp.stopServer()
        StartApp.startServer()
        StartApp.resetPicasso()
    }

    private lateinit var activity: Activity

    private fun record(id: Int) = StartApp.server.data.getJSONObject("journal").getJSONArray("records").objects().first { it.getInt("id") == id }

    private fun open() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val intent = Intent(RuntimeEnvironment.getApplication(), JournalActivity::class.java).putExtra("top_click", true)
        activity = Robolectric.buildActivity(JournalActivity::class.java, intent).setup().get()
        StartApp.settle()
    }

    @Test
    fun newTabCountsAndMutingARecord() {
        open()
        // the "new" sort tab shows the count of records with new answers
        val newTab = views(activity.window.decorView).filterIsInstance<TabLayout>().first().getTabAt(0)!!.customView!!
        assertEquals(View.VISIBLE, newTab.findViewById<RoundCountView>(R.id.counter).visibility)
        assertEquals(1, newTab.findViewById<RoundCountView>(R.id.counter).count)
        // the record's mute button, then its cancel
        val row = views(activity.window.decorView).filterIsInstance<JournalView>().single()
        row.findViewById<View>(R.id.off_record).performClick()
        StartApp.settle()
        assertEquals(1, record(701).getInt("shut"))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.removed_widget).visibility)
        row.findViewById<View>(R.id.cancel_shut).performClick()
        StartApp.settle()
        assertEquals(0, record(701).getInt("shut"))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.standard_widget).visibility)
    }

    @Test
    fun settingsDialogSavesTopPanelKindsAndProMode() {
        open()
        views(activity.window.decorView).filterIsInstance<ButtonView>().first { "Настройки журнала" in StartApp.texts(it) }.performClick()
        StartApp.settle()
        val dialog = ShadowDialog.getLatestDialog()
        val boxes = views(dialog.window!!.decorView).filterIsInstance<AppCompatCheckBox>()
        assertEquals(listOf("Ответы" to true, "Картинки" to false, "Файлы" to false), boxes.map { it.text.toString() to it.isChecked })
        boxes[2].performClick()
        dialog.findViewById<View>(R.id.pro_mode).performClick()
        StartApp.settle()
        assertEquals(1, StartApp.server.sessions.values.single().user.getJSONObject("attributes").getInt("journal_pro_mode"))
        dialog.findViewById<View>(R.id.change).performClick()
        StartApp.settle()
        assertEquals("[1,3]", StartApp.server.data.getJSONObject("journal").getJSONObject("top_panel").getJSONArray("101").toString())
    }

    @Test
    fun reusedRowOfADeletedRecordOpensNothing() {
        open()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (app.nextStartedActivity != null) continue
        // the list reuses the row for a record whose object is gone
        val row = views(activity.window.decorView).filterIsInstance<JournalView>().single()
        row.setModel(JournalModel().apply { setAttributes(JSONObject(record(701).toString()).put("comment_del", 1)) })
        row.performClick()
        StartApp.settle()
        assertNull(app.nextStartedActivity)
    }
}
