package com.mt.app.spaces.fragments

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.classes.AppAccountManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AdultFragmentTest : AppTest() {
    /** Each test starts a fresh app, and the tester has not confirmed yet. */
    @Before
    fun resetApp() {
        StartApp.resetPicasso()
        StartApp.server.data.getJSONArray("users").getJSONObject(0).remove("adultConfirmed")
    }

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    /** The tester opens the adult picture's page from the home page: the server asks for the confirmation first. */
    private fun openAdultFile(): Pair<Activity, AlertDialog> {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val home = StartApp.launch().get() as AppCompatActivity
        FileActivity.start(home, 7, "https://${StartApp.server.host}/files/view/509/", null)
        StartApp.settle()
        val adult = home.supportFragmentManager.findFragmentByTag(AdultFragment::class.java.name) as AdultFragment
        return home to adult.dialog as AlertDialog
    }

    @Test
    fun confirmingOpensTheAdultFile() {
        val (_, dialog) = openAdultFile()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartApp.settle()
        val page = Robolectric.buildActivity(FileActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        StartApp.settle()
        assertTrue("Только для взрослых" in StartApp.texts(page.window.decorView))
        assertEquals(1, StartApp.server.data.getJSONArray("users").getJSONObject(0).getInt("adultConfirmed"))
    }

    @Test
    fun cancellingLeavesItClosed() {
        val (_, dialog) = openAdultFile()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        StartApp.settle()
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals(0, StartApp.server.data.getJSONArray("users").getJSONObject(0).optInt("adultConfirmed"))
    }
}
