package com.mt.app.spaces.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.lenta_subscribes.fragments.LentaSubscriptionSettingsFragment
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RightRadioButton
import com.mt.app.spaces.views.lenta.LentaObjectView
import com.mt.app.spaces.views.lenta.subscription.LentaSubscriptionView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LentaSubscribesActivityTest : AppTest() {
    /** The stand-in outlives a test: the feed and its subscriptions start again from lenta.json. */
    @Before
    fun reloadFeed() {
        StartApp.resetPicasso()
        StartApp.server.data.remove("lenta")
    }

    private fun feed(): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LentaActivity::class.java).putExtra("top_click", true)
        val activity = Robolectric.buildActivity(LentaActivity::class.java, intent).setup().get()
        StartApp.settle()
        return activity
    }

    /** The authors of the feed's records, after the user pulls it down to refresh it (the gesture's listener, the host's part). */
    private fun authors(feed: Activity): List<String> {
        val swipe = feed.findViewById<SwipyRefreshLayout>(R.id.lentaRefresh)
        (SwipyRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipyRefreshLayout.OnRefreshListener)
            .onRefresh(SwipyRefreshLayoutDirection.TOP)
        StartApp.settle()
        return views(feed.window.decorView).filterIsInstance<LentaObjectView>().map { row -> StartApp.texts(row).first().dropWhile { !it.isLetter() } }
    }

    /** The feed's "my subscriptions" button opens the list of subscriptions. */
    private fun subscriptions(): Activity {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val feed = feed()
        // the footer, under the records
        views(feed.window.decorView).filterIsInstance<RecyclerView>().first().run { scrollToPosition(adapter!!.itemCount - 1) }
        StartApp.settle(300)
        views(feed.window.decorView).filterIsInstance<ButtonView>().first { "Мои подписки" in StartApp.texts(it) }.performClick()
        val list = Robolectric.buildActivity(LentaSubscribesActivity::class.java, shadowOf(feed).nextStartedActivity).setup().get()
        StartApp.settle()
        return list
    }

    private fun row(list: Activity, name: String) = views(list.window.decorView).filterIsInstance<LentaSubscriptionView>().first { name in StartApp.texts(it) }

    @Test
    fun unsubscribingTakesTheAuthorOutOfTheListAndTheFeed() {
        val list = subscriptions()
        assertEquals(listOf("Тестовое сообщество", "Борис", "Анна"),
            views(list.window.decorView).filterIsInstance<LentaSubscriptionView>().map { StartApp.texts(it).first() })
        val boris = row(list, "Борис")
        boris.findViewById<View>(R.id.delete_from_lenta).performClick()
        // the row asks first
        boris.findViewById<View>(R.id.yes_button).performClick()
        StartApp.settle()
        assertEquals(listOf("Тестовое сообщество", "Анна"),
            views(list.window.decorView).filterIsInstance<LentaSubscriptionView>().map { StartApp.texts(it).first() })
        assertEquals(listOf("Анна"), authors(feed()))
    }

    @Test
    fun aKindsTabListsTheSubscriptionsOfThatKind() {
        val list = subscriptions()
        val tabs = views(list.window.decorView).filterIsInstance<TabLayout>().first()
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Люди" }.view.performClick()
        StartApp.settle()
        assertEquals(listOf("Борис", "Анна"), views(list.window.decorView).filterIsInstance<LentaSubscriptionView>().map { StartApp.texts(it).first() })
    }

    @Test
    fun settingsChooseWhatTheFeedShowsOfTheAuthor() {
        val list = subscriptions()
        row(list, "Анна").findViewById<View>(R.id.settings).performClick()
        StartApp.settle()
        val dialog = (list as LentaSubscribesActivity).supportFragmentManager
            .findFragmentByTag(LentaSubscriptionSettingsFragment::class.java.name) as LentaSubscriptionSettingsFragment
        val boxes = views(dialog.dialog!!.window!!.decorView).filterIsInstance<RightRadioButton>()
        assertEquals(listOf(true, true, true, true), boxes.map { it.isChecked })
        // no diary records of hers
        boxes.first { "Записи в дневнике" in StartApp.texts(it) }.findViewById<View>(R.id.button).performClick()
        dialog.dialog!!.findViewById<View>(R.id.yes_button).performClick()
        StartApp.settle()
        assertEquals("Настройки уведомлений сохранены", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Борис"), authors(feed()))
    }
}
