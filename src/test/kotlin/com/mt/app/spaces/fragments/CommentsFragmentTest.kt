package com.mt.app.spaces.fragments

import android.view.View
import android.widget.EditText
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.FileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.comments

class CommentsFragmentTest : AppTest() {
    @Test
    fun filePageListsItsCommentsAndAddsOne() {
        val home = StartApp.launch().get()
        StartApp.logIn("tester", "tester-pass")
        FileActivity.start(home, 7, "https://${StartApp.server.host}/files/view/501/", null)
        StartApp.settle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val page = Robolectric.buildActivity(FileActivity::class.java, intent).setup().get()
        StartApp.settle()
        assertTrue("Красивый закат!" in StartApp.texts(page.window.decorView))
        val form = page.supportFragmentManager.findFragmentByTag("form")!!.requireView()
        form.findViewById<EditText>(R.id.textarea).setText("  Очень тепло  ")
        form.findViewById<View>(R.id.send).performClick()
        StartApp.settle()
        val shown = StartApp.texts(page.window.decorView)
        assertTrue(shown.toString(), "Очень тепло" in shown && "2" in shown)
        val stored = StartApp.server.comments.getJSONArray("comments").getJSONObject(1)
        assertEquals("Очень тепло", stored.getString("text"))
        assertEquals(101, stored.getInt("user"))
    }
}
