package com.mt.app.spaces.activities

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.authenticator.fragments.AuthenticationFragment
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AuthenticatorActivityTest : AppTest() {
    /** Each test starts a fresh app: the Picasso and the account manager of the last one must go. */
    @Before
    fun resetApp() = StartApp.resetPicasso()

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    /** The "Enter" page's form: the registration page has fields with the same ids. */
    private fun form(login: AuthenticatorActivity) =
        login.supportFragmentManager.fragments.filterIsInstance<AuthenticationFragment>().single().requireView()

    private fun submit(login: AuthenticatorActivity, name: String, password: String) {
        form(login).findViewById<EditText>(R.id.editLogin).setText(name)
        form(login).findViewById<EditText>(R.id.editPassword).setText(password)
        form(login).findViewById<View>(R.id.btnLogin).performClick()
        StartApp.settle(500)
    }

    /** The stand-in's sessions of a user: the server lives as long as the class, the app only for a test. */
    private fun sessionsOf(name: String) =
        StartApp.server.sessions.values.count { it.user.getJSONObject("attributes").getString("name") == name }

    @Test
    fun loginAfterAcceptingTheRulesOpensHomeAsTheUser() {
        val login = StartApp.openLogin()
        val sessions = sessionsOf("tester")
        submit(login, "tester", "tester-pass")
        // the rules come first; nothing is sent until they are accepted
        assertEquals(sessions, sessionsOf("tester"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartApp.settle()
        assertTrue(SpacesApp.instance.sharedPreferences.getBoolean("rules_accepted", false))
        assertEquals("tester", AppAccountManager.instance.account!!.name)
        assertEquals(sessions + 1, sessionsOf("tester"))
        assertEquals(MainPageActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun frozenAccountShowsTheUnfreezePanelWhichLogsIn() {
        val login = StartApp.openLogin()
        SpacesApp.instance.acceptRules()
        submit(login, "sleeper", "frozen-pass")
        StartApp.settle()
        assertEquals(View.VISIBLE, form(login).findViewById<View>(R.id.freeze_layout).visibility)
        assertEquals(View.GONE, form(login).findViewById<View>(R.id.form_layout).visibility)
        form(login).findViewById<View>(R.id.unfreeze_button).performClick()
        StartApp.settle()
        assertEquals("sleeper", AppAccountManager.instance.account!!.name)
    }

    @Test
    fun withoutLoginOpensTheSiteAsGuest() {
        val login = StartApp.openLogin()
        // on a phone-sized screen the "without login" button gives way to the exit item of the menu
        shadowOf(login).clickMenuItem(R.id.exit)
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainPageActivity::class.java.name, next.component!!.className)
        assertFalse(AppAccountManager.instance.isAuth)
    }

    @Test
    fun logoutLinkEndsTheSessionAndReturnsToLogin() {
        StartApp.pointAppAtServer()
        val before = StartApp.server.sessions.keys.toSet()
        StartApp.logIn("tester", "tester-pass")
        val session = StartApp.server.sessions.values.single { it.sid !in before }
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("type", 2).putExtra("url", "https://${StartApp.server.host}/mail/")).setup().get()
        StartApp.settle(500)
        val webview = main.getWebview()!!
        shadowOf(webview).webViewClient.shouldOverrideUrlLoading(webview, "https://${StartApp.server.host}/?logout=1&CK=${session.ck}")
        StartApp.settle()
        assertFalse(StartApp.server.sessions.containsKey(session.sid))
        assertFalse(AppAccountManager.instance.isAuth)
        val next = generateSequence { shadowOf(app).nextStartedActivity }.last()
        assertEquals(AuthenticatorActivity::class.java.name, next.component!!.className)
        assertEquals(0, next.getIntExtra("tab_id", -1))
    }
}
