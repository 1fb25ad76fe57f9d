package com.mt.app.spaces.fragments

import android.view.View
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.FileActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.objects

class CommentsFollowTest : AppTest() {
    @Test
    fun followButtonSubscribesTheJournalToTheFileThenUnsubscribes() {
        val home = StartApp.launch().get()
        StartApp.logIn("tester", "tester-pass")
        FileActivity.start(home, 7, "https://${StartApp.server.host}/files/view/501/", null)
        StartApp.settle()
        val page = Robolectric.buildActivity(FileActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        StartApp.settle()
        val follow = page.findViewById<View>(R.id.follow)
        follow.performClick()
        StartApp.settle()
        val subscriptions = { StartApp.server.data.getJSONObject("journal").getJSONArray("subscriptions").objects().map { it.getInt("owner") to it.getInt("oid") } }
        assertEquals(listOf(101 to 501), subscriptions())
        follow.performClick()
        StartApp.settle()
        assertEquals(listOf<Pair<Int, Int>>(), subscriptions())
    }
}
