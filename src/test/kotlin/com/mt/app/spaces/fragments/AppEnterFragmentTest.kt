package com.mt.app.spaces.fragments

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.views.app.AppListItemView
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AppEnterFragmentTest : AppTest() {
    /** The stand-in outlives a test: the apps start again from apps.json. */
    @Before
    fun reloadApps() {
        StartApp.resetPicasso()
        StartApp.server.data.remove("apps")
    }

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    /** The logged-in home page, where the user taps the game's row: its card. */
    private fun card(): Pair<AppCompatActivity, View> {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val home = StartApp.launch().get() as AppCompatActivity
        views(home.window.decorView).filterIsInstance<AppListItemView>().single { "Головоломка" in StartApp.texts(it) }.performClick()
        StartApp.settle()
        val card = home.supportFragmentManager.findFragmentByTag(AppEnterFragment::class.java.name) as AppEnterFragment
        return home to card.dialog!!.window!!.decorView
    }

    @Test
    fun enterOpensTheGameWithoutTheBar() {
        val (_, card) = card()
        assertEquals(listOf("Головоломка", "Играют: 2", "Расставь плитки по порядку"), StartApp.texts(card).take(3))
        card.findViewById<View>(R.id.enter_button).performClick()
        StartApp.settle()
        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).create()
        val main = controller.get()
        val game = "https://${StartApp.server.host}/games/1/"
        assertEquals(game, shadowOf(main.webview).lastLoadedUrl)
        controller.start().postCreate(null).resume().visible()
        val bar = main.supportFragmentManager.fragments.first { it is ActionBarFragment }.requireView()
        assertEquals(View.VISIBLE, bar.visibility)
        // the WebView tells its client that the page is loaded
        shadowOf(main.webview).webViewClient.onPageFinished(main.webview!!, game)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun deleteRemovesTheGameFromMyApps() {
        val (home, card) = card()
        card.findViewById<View>(R.id.delete_button).performClick()
        card.findViewById<View>(R.id.delete_choice).findViewById<View>(R.id.yes_button).performClick()
        StartApp.settle()
        assertEquals("Игра удалена", ShadowToast.getTextOfLatestToast())
        assertEquals("[102]", StartApp.server.data.getJSONObject("apps").getJSONArray("apps").getJSONObject(0).getJSONArray("players").toString())
        // the card of a game that is not mine offers no delete
        views(home.window.decorView).filterIsInstance<AppListItemView>().single().performClick()
        StartApp.settle()
        val again = home.supportFragmentManager.findFragmentByTag(AppEnterFragment::class.java.name) as AppEnterFragment
        assertEquals(View.GONE, again.dialog!!.findViewById<View>(R.id.delete_button).visibility)
    }
}
