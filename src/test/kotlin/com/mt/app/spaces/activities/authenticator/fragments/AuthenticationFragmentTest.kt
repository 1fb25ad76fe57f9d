package com.mt.app.spaces.activities.authenticator.fragments

import android.view.View
import android.webkit.CookieManager
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.Session
import stubs.server.hex
import stubs.server.objects

/** Logging in through the site: the provider buttons open its sign-in pages, whose init prompt hands the session to the app. */
class AuthenticationFragmentTest : AppTest() {
    @Before
    fun resetApp() = StartApp.resetPicasso()

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    @Test
    fun vkButtonOpensTheProviderPageAndTheSitesSessionBecomesTheAccount() {
        val login = StartApp.openLogin()
        SpacesApp.instance.acceptRules()
        login.supportFragmentManager.fragments.filterIsInstance<AuthenticationFragment>().single().requireView().findViewById<View>(R.id.vk).performClick()
        val open = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(StartApp.siteUrl("oauth/1/"), open.getStringExtra("url"))
        assertTrue(open.getBooleanExtra("no_auth", false))
        val main = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        StartApp.settle(500)
        // the provider signs the user in on the site, which gives the page its session cookie
        val user = StartApp.server.data.getJSONArray("users").objects().single { it.getJSONObject("attributes").getString("name") == "second" }
        val session = Session(hex(16), user).also { StartApp.server.sessions[it.sid] = it }
        CookieManager.getInstance().setCookie(StartApp.siteUrl(""), "sid=${session.sid}")
        StartApp.initPrompt(main, 102)
        assertEquals("second", AppAccountManager.instance.account!!.name)
        assertEquals(102, AppAccountManager.instance.userId)
    }
}
