package com.mt.app.spaces.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.views.base.RoundCountView
import com.mt.app.spaces.views.mail.ContactView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ContactsActivityTest : AppTest() {
    @Before
    fun resetApp() = StartApp.resetPicasso()

    /** Each row's name and new-message counter (0 when hidden). */
    private fun rows(activity: Activity) = views(activity.window.decorView).filterIsInstance<ContactView>().map { row ->
        StartApp.texts(row).first() to views(row).filterIsInstance<RoundCountView>().single().let { if (it.visibility == View.VISIBLE) it.count else 0 }
    }

    @Test
    fun mailListShowsTheServersContactsAndThenWhatWasStored() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        // as the action bar's mail button opens it
        val intent = Intent(RuntimeEnvironment.getApplication(), ContactsActivity::class.java).putExtra("top_click", true)
        val first = Robolectric.buildActivity(ContactsActivity::class.java, intent).setup()
        StartApp.settle()
        // the archived contact stays out of the main list
        assertEquals(listOf("Анна" to 2, "Борис" to 0), rows(first.get()))
        first.pause().stop().destroy()
        // with the server gone, the next open shows the contacts stored in Room
        StartApp.server.stop()
        val second = Robolectric.buildActivity(ContactsActivity::class.java, intent).setup()
        StartApp.settle()
        assertEquals(listOf("Анна" to 2, "Борис" to 0), rows(second.get()))
    }

    @Test
    fun aTextSharedToTheOpenMailListGoesToTheContactPicked() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val app = RuntimeEnvironment.getApplication()
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java, Intent(app, ContactsActivity::class.java)).setup()
        StartApp.settle()
        // the running list gets a text to send
        contacts.newIntent(Intent(app, ContactsActivity::class.java).putExtra("send", "text").putExtra("text", "Привет"))
        StartApp.settle()
        views(contacts.get().window.decorView).filterIsInstance<ContactView>().first { StartApp.texts(it).first() == "Анна" }.performClick()
        StartApp.settle(500)
        val dialog = shadowOf(contacts.get()).nextStartedActivity
        assertEquals(listOf(MailDialogActivity::class.java.name, "text", "Привет"),
            listOf(dialog.component!!.className, dialog.getStringExtra("send"), dialog.getStringExtra("text")))
    }
}
