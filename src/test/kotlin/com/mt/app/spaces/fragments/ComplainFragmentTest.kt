package com.mt.app.spaces.fragments

import android.view.View
import android.widget.EditText
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.FileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.json.JSONArray
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.comments
import java.util.concurrent.CountDownLatch

class ComplainFragmentTest : AppTest() {
    @Before
    fun resetApp() = StartApp.resetPicasso()

    /** The next test starts from the stand-in's empty list of complaints. */
    @After
    fun dropComplaints() { StartApp.server.comments.put("complaints", JSONArray()) }

    @Test
    fun complaintWithAServerReasonIsStoredAfterOneWithout() {
        val home = StartApp.launch().get()
        StartApp.logIn("tester", "tester-pass")
        FileActivity.start(home, 5, "https://${StartApp.server.host}/files/view/503/", null)
        StartApp.settle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val page = Robolectric.buildActivity(FileActivity::class.java, intent).setup().get()
        StartApp.settle()
        page.findViewById<View>(R.id.complain).performClick()
        StartApp.settle()
        val dialog = (page.supportFragmentManager.findFragmentByTag(ComplainFragment::class.java.name) as ComplainFragment).dialog!!
        // sent without a reason it is refused; then the same dialog sends the chosen one
        dialog.findViewById<View>(R.id.yes_button).performClick()
        StartApp.settle()
        assertEquals(0, StartApp.server.comments.getJSONArray("complaints").length())
        dialog.findViewById<View>(2).performClick()
        dialog.findViewById<EditText>(R.id.descr).setText("Чужой список")
        dialog.findViewById<View>(R.id.yes_button).performClick()
        StartApp.settle()
        assertEquals("Жалоба принята", ShadowToast.getTextOfLatestToast())
        val complaint = StartApp.server.comments.getJSONArray("complaints").getJSONObject(0)
        assertEquals("5 503 2 Чужой список 101", listOf("type", "id", "reason", "descr", "user").joinToString(" ") { complaint.get(it).toString() })
    }

    @Test
    fun aComplaintAcceptedAfterTheAppWentToTheBackgroundClosesItsDialog() {
        val home = StartApp.launch().get()
        StartApp.logIn("tester", "tester-pass")
        FileActivity.start(home, 5, "https://${StartApp.server.host}/files/view/503/", null)
        StartApp.settle()
        val page = Robolectric.buildActivity(FileActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        StartApp.settle()
        page.get().findViewById<View>(R.id.complain).performClick()
        StartApp.settle()
        val complain = page.get().supportFragmentManager.findFragmentByTag(ComplainFragment::class.java.name) as ComplainFragment
        // the caller's callback holds the reply until the user has left the app
        val left = CountDownLatch(1)
        complain.onSuccess = { left.await() }
        complain.dialog!!.findViewById<View>(2).performClick()
        complain.dialog!!.findViewById<View>(R.id.yes_button).performClick()
        page.pause().stop()
        left.countDown()
        StartApp.settle()
        page.restart().resume()
        StartApp.settle(500)
        assertNull(page.get().supportFragmentManager.findFragmentByTag(ComplainFragment::class.java.name))
    }
}
