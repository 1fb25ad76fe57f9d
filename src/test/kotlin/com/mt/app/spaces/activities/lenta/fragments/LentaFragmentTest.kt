package com.mt.app.spaces.activities.lenta.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.android.material.tabs.TabLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.lenta.LentaObjectView
import com.mt.app.spaces.views.lenta.subscription.UserLentaSubscriptionView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.objects

class LentaFragmentTest : AppTest() {
    /** Each test starts from the stand-in's data file and a new app. */
    @Before
    fun fresh() {
        StartApp.stopServer()
        StartApp.startServer()
        StartApp.resetPicasso()
    }

    private lateinit var activity: Activity

    private fun rows() = views(activity.window.decorView).filterIsInstance<LentaObjectView>()
    private fun authors() = rows().filter { it.findViewById<View>(R.id.standard_widget).visibility == View.VISIBLE }
        .map { row -> StartApp.texts(row).first().dropWhile { !it.isLetter() } }
    private fun row(author: String) = rows().first { StartApp.texts(it).first().endsWith(author) }

    private fun lenta() = StartApp.server.data.getJSONObject("lenta")

    /** Taps the button, then "yes" on the question it asks. */
    private fun confirm(button: View) {
        button.performClick()
        views(button).first { it.id == R.id.yes_button }.performClick()
        StartApp.settle()
    }

    private fun open() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        activity = Robolectric.buildActivity(LentaActivity::class.java, Intent(RuntimeEnvironment.getApplication(), LentaActivity::class.java)).setup().get()
        StartApp.settle()
    }

    @Test
    fun bestTabOrdersByRating() {
        open()
        assertEquals(listOf("Анна", "Борис"), authors())
        // "best": ordered by rating
        views(activity.window.decorView).filterIsInstance<TabLayout>().first().getTabAt(1)!!.view.performClick()
        StartApp.settle()
        assertEquals(listOf("Борис", "Анна"), authors())
    }

    @Test
    fun blockAuthorThenUnblockAndUnsubscribe() {
        open()
        // a newer record of hers, which the block keeps out of the feed too
        lenta().getJSONArray("objects").put(JSONObject(lenta().getJSONArray("objects").getJSONObject(0).toString()).put("id", 505).put("sort_value", 1700000450))
        // a removed record offers to hide its author from the feed
        val anna = row("Анна")
        anna.findViewById<View>(R.id.remove).performClick()
        StartApp.settle()
        confirm(anna.findViewById<View>(R.id.block_user_author))
        assertEquals(listOf(104), lenta().getJSONArray("blocked").objects().map { it.getInt("author_id") })
        assertEquals(listOf("Борис"), authors())
        // the blocked authors' list, from the feed's footer, unblocks the author
        views(activity.window.decorView).filterIsInstance<ButtonView>().first { "Скрытые авторы" in StartApp.texts(it) }.performClick()
        val blocked = Robolectric.buildActivity(WrapActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        StartApp.settle()
        val author = views(blocked.window.decorView).filterIsInstance<UserLentaSubscriptionView>().single()
        assertTrue("Анна" in StartApp.texts(author))
        // the row opens her page
        author.findViewById<View>(R.id.all).performClick()
        StartApp.settle()
        assertEquals("https://${StartApp.server.host}/mysite/104/", shadowOf(blocked).nextStartedActivity.getStringExtra("url"))
        author.findViewById<View>(R.id.settings_inside).performClick()
        StartApp.settle()
        assertEquals(0, lenta().getJSONArray("blocked").length())
        assertEquals(emptyList<View>(), views(blocked.window.decorView).filterIsInstance<UserLentaSubscriptionView>())
        // pulled down (the gesture's listener, the host's part), the feed shows her again
        val swipe = activity.findViewById<SwipyRefreshLayout>(R.id.lentaRefresh)
        (SwipyRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipyRefreshLayout.OnRefreshListener)
            .onRefresh(SwipyRefreshLayoutDirection.TOP)
        StartApp.settle()
        assertEquals(listOf("Анна", "Борис"), authors())
        // a removed record also offers to unsubscribe from its author: the author's objects leave the feed
        val boris = row("Борис")
        boris.findViewById<View>(R.id.remove).performClick()
        StartApp.settle()
        confirm(boris.findViewById<View>(R.id.remove_author))
        assertEquals(listOf(501, 503, 505), lenta().getJSONArray("objects").objects().map { it.getInt("id") })
    }
}
