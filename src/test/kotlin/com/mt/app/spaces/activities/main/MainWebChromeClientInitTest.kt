package com.mt.app.spaces.activities.main

import android.content.Intent
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.classes.AppAccountManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The site page's init prompt: a page without a user checks the session of the account, which goes when it ended. */
class MainWebChromeClientInitTest : AppTest() {
    @Before
    fun resetApp() = StartApp.resetPicasso()

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    @Test
    fun pageWithoutUserClearsTheAccountWhoseSessionEnded() {
        StartApp.pointAppAtServer()
        val before = StartApp.server.sessions.keys.toSet()
        StartApp.logIn("tester", "tester-pass")
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("type", 2).putExtra("url", StartApp.siteUrl(""))).setup().get()
        StartApp.settle(500)
        StartApp.initPrompt(main, 0)
        // the session is still alive on the site: the account stays
        assertTrue(AppAccountManager.instance.isAuth)
        StartApp.server.sessions.keys.filter { it !in before }.forEach { StartApp.server.sessions.remove(it) }
        StartApp.initPrompt(main, 0)
        assertFalse(AppAccountManager.instance.isAuth)
    }
}
