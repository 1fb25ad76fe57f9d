package com.mt.app.spaces.activities.contacts.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.SearchView
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.views.search_contacts.SearchContactView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class NewMessageFragmentTest : AppTest() {
    @Before
    fun resetApp() = StartApp.resetPicasso()

    private fun rows(activity: Activity) = views(activity.window.decorView).filterIsInstance<SearchContactView>()

    private fun row(activity: Activity, name: String) = rows(activity).first { name in StartApp.texts(it) }

    /** The mail screen with its "new message" button tapped. */
    private fun openPicker(): Activity {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ContactsActivity::class.java)).setup().get()
        StartApp.settle()
        contacts.findViewById<View>(R.id.new_contact_btn).performClick()
        StartApp.settle()
        return contacts
    }

    private fun type(activity: Activity, text: String) {
        views(activity.window.decorView).filterIsInstance<SearchView>().single().setQuery(text, false)
        StartApp.settle()
    }

    @Test
    fun aNickFoundBySearchOpensANewDialogAndTheFirstMessageMakesTheContact() {
        val contacts = openPicker()
        // one's groups, then the people one writes to
        assertEquals(listOf("Друзья", "Анна", "Борис", "Вера", "Глеб"), rows(contacts).map { StartApp.texts(it).first() })
        type(contacts, "дин")
        row(contacts, "Дина").performClick()
        StartApp.settle()
        val started = shadowOf(contacts).nextStartedActivity
        assertEquals(MailDialogActivity::class.java.name, started.component!!.className)
        val contact = started.getParcelableExtra<ContactModel>("data")!!
        assertEquals("Дина", contact.name)
        val dialog = Robolectric.buildActivity(MailDialogActivity::class.java, started).setup().get()
        StartApp.settle()
        dialog.textarea!!.editText!!.setText("Привет, Дина")
        dialog.textarea!!.requireView().findViewById<View>(R.id.send).performClick()
        StartApp.settle()
        val made = StartApp.server.data.getJSONObject("mail").getJSONArray("contacts").let { it.getJSONObject(it.length() - 1) }
        assertEquals(listOf(101, 108, "Привет, Дина"), listOf(made.getInt("owner"), made.getInt("user_id"), made.getJSONArray("messages").getJSONObject(0).getString("text")))
    }

    @Test
    fun aKnownContactOpensItsDialogAGroupListsItsMembersAndAnUnknownNickShowsTheEmptyText() {
        val contacts = openPicker()
        row(contacts, "Анна").performClick()
        StartApp.settle()
        assertEquals(201, shadowOf(contacts).nextStartedActivity.getParcelableExtra<ContactModel>("data")!!.outerId)
        row(contacts, "Друзья").performClick()
        StartApp.settle()
        assertEquals(listOf("Анна", "Глеб"), rows(contacts).map { StartApp.texts(it).first() })
        contacts.onBackPressed()
        StartApp.settle()
        type(contacts, "никтотакой")
        assertEquals(emptyList<View>(), rows(contacts))
        assertTrue(contacts.getString(R.string.no_contacts) in StartApp.texts(contacts.window.decorView))
    }
}
