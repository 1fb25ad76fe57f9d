package com.mt.app.spaces.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.activities.restore_nick.fragments.RestoreNickFragment
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.views.containers.TabsField
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.objects
import stubs.server.reg

class RestoreNickActivityTest : AppTest() {
    /** Statics outlive the app between the tests of a class: the form's stage starts at the entry again. */
    @Before
    fun resetApp() {
        StartApp.resetPicasso()
        RestoreNickFragment::class.java.getDeclaredField("currentStage").run { isAccessible = true; setInt(null, 1) }
    }

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    /** The guest opens the login tab and taps "Forgot nick or password". */
    private fun openRestore(): Triple<AuthenticatorActivity, RestoreNickActivity, Intent> {
        val login = StartApp.openLogin()
        login.findViewById<View>(R.id.restore_nick).performClick()
        val request = shadowOf(login).nextStartedActivityForResult.intent
        return Triple(login, Robolectric.buildActivity(RestoreNickActivity::class.java, request).setup().get(), request)
    }

    /** Types into the visible field and taps the button under it. */
    private fun step(restore: RestoreNickActivity, field: Int, text: String) {
        restore.findViewById<EditText>(field).setText(text)
        restore.findViewById<View>(R.id.btnRestore).performClick()
        StartApp.settle(1000)
    }

    private fun codeSentTo(contact: String) = reg(StartApp.server).getJSONArray("outbox").objects().last { it.getString("to") == contact }.getString("text").substringAfter(": ")

    @Test
    fun theCodeFromTheLetterRestoresTheNickAndOpensThePasswordSettings() {
        val (login, restore, request) = openRestore()
        SpacesApp.instance.acceptRules()
        step(restore, R.id.restoreNickEdit, "second@mail.example")
        assertEquals(View.VISIBLE, restore.findViewById<View>(R.id.code_container).visibility)
        step(restore, R.id.codeEdit, codeSentTo("second@mail.example"))
        assertTrue(restore.isFinishing)
        val result = shadowOf(restore).resultIntent
        assertEquals("second", result.getStringExtra("ACCOUNT_NAME"))
        // the host hands the result back to the login screen, which logs in with it
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, result)
        StartApp.settle()
        assertEquals("second", AppAccountManager.instance.account!!.name)
        val main = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("https://${StartApp.server.host}/settings/password/?Daopv=1", main.getStringExtra("url"))
    }

    @Test
    fun aRestoreLeftAtTheCodeStartsAgainAtTheContact() {
        val (_, first, _) = openRestore()
        step(first, R.id.restoreNickEdit, "second@mail.example")
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.code_container).visibility)
        // the user leaves for the login screen and opens the restore form again
        first.finish()
        val (_, again, _) = openRestore()
        step(again, R.id.restoreNickEdit, "second@mail.example")
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.code_container).visibility)
    }

    @Test
    fun aNickAsksTheWayAndAWrongCodeShowsTheServersMessage() {
        val (_, restore, _) = openRestore()
        // a nick has both ways: the e-mail one is chosen
        step(restore, R.id.restoreNickEdit, "tester")
        assertEquals(View.GONE, restore.findViewById<View>(R.id.restoreNickEdit).visibility)
        restore.findViewById<View>(R.id.btnRestore).performClick()
        StartApp.settle(1000)
        assertTrue(codeSentTo("tester@mail.example").isNotEmpty())
        step(restore, R.id.codeEdit, "000000")
        assertEquals("Неправильный код", ShadowToast.getTextOfLatestToast())
        assertFalse(restore.isFinishing)
        assertFalse(AppAccountManager.instance.isAuth)
    }

    @Test
    fun theWayChooserTakesNewTabsInPlaceOfTheOld() {
        val (_, restore, _) = openRestore()
        val chooser = views(restore.window.decorView).filterIsInstance<TabsField>().single()
        chooser.setTabs(arrayOf(TabsField.Tab("SMS", "sms")))
        assertEquals(listOf("SMS"), views(restore.window.decorView).filterIsInstance<TabsField>().single().let { StartApp.texts(it) })
    }
}
