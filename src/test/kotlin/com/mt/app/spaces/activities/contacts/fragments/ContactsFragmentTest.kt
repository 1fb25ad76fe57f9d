package com.mt.app.spaces.activities.contacts.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.mail.ContactView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.server.objects
import kotlin.concurrent.thread

class ContactsFragmentTest : AppTest() {
    /** Each test starts from the stand-in's data file and a new app. */
    @Before
    fun fresh() {
        StartApp.stopServer()
        StartApp.startServer()
        StartApp.resetPicasso()
    }

    private lateinit var activity: Activity

    private fun rows() = views(activity.window.decorView).filterIsInstance<ContactView>()
    private fun names() = rows().map { StartApp.texts(it).first() }

    /** Long-presses the contact's row and picks the action from its menu. */
    private fun act(name: String, action: String) {
        rows().first { StartApp.texts(it).first() == name }.performLongClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(null, (0 until list.adapter.count).first { action in StartApp.texts(list.adapter.getView(it, null, list)) }, 0)
        StartApp.settle()
    }

    /** The folder button at the foot of the list. */
    private fun folder(name: String) = views(activity.window.decorView).filterIsInstance<TextView>()
        .first { it.id == R.id.button_text && it.text.toString() == name }.parent as View

    private fun serverList(nid: Int) = StartApp.server.data.getJSONObject("mail").getJSONArray("contacts").objects().firstOrNull { it.getInt("nid") == nid }?.getInt("list")

    /** The list of the contact's row in Room (the database is not read on the main thread), null when it has none. */
    private fun storedList(nid: Int): Int? {
        var list: Int? = null
        thread { list = SpacesApp.base().contactDao().getContactsByIds(1, listOf(nid)).firstOrNull()?.contactType }.join()
        return list
    }

    private fun open() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        activity = Robolectric.buildActivity(ContactsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ContactsActivity::class.java)).setup().get()
        StartApp.settle()
    }

    @Test
    fun contactMenuMovesContactsBetweenFolders() {
        open()
        // a row fills the list's width
        assertEquals((rows()[0].parent as View).width, rows()[0].width)
        // the folder buttons show the server's counters
        assertEquals(listOf("Архив", "2"), StartApp.texts(folder("Архив")).map { it.trim() })
        act("Борис", "В архив")
        assertEquals(listOf("Анна"), names())
        assertEquals(3, serverList(202))
        assertEquals(3, storedList(202))
        act("Анна", "Удалить")
        assertEquals(listOf<String>(), names())
        assertEquals(4, serverList(201))
        // the spam folder: not spam brings the contact back to the main list
        folder("Спам").performClick()
        StartApp.settle()
        assertEquals(listOf("Глеб"), names())
        act("Глеб", "Не спам")
        assertEquals(0, serverList(204))
        assertEquals(0, storedList(204))
        // the garbage folder: restore, then erase for good
        folder("Корзина").performClick()
        StartApp.settle()
        assertEquals(listOf("Анна"), names())
        act("Анна", "Восстановить")
        assertEquals(0, serverList(201))
        folder("Почта").performClick()
        StartApp.settle()
        assertEquals(listOf("Анна", "Глеб"), names())
        act("Глеб", "Удалить")
        folder("Корзина").performClick()
        StartApp.settle()
        act("Глеб", "Удалить")
        assertEquals(null, serverList(204))
        assertEquals(listOf<String>(), names())
    }

    @Test
    fun clearGarbageAndMailSettings() {
        open()
        act("Борис", "Удалить")
        folder("Корзина").performClick()
        StartApp.settle()
        views(activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Очистить корзину" }.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StartApp.settle()
        assertEquals(null, serverList(202))
        assertEquals(listOf<String>(), names())
        // the settings dialog shows the server's settings and saves the changed ones
        folder("Настройки почты").performClick()
        StartApp.settle()
        val dialog = ShadowDialog.getLatestDialog()
        val antispam = dialog.findViewById<AppCompatCheckBox>(R.id.antispam)
        assertEquals(true, antispam.isChecked)
        antispam.performClick()
        dialog.findViewById<ButtonView>(R.id.yes_button).performClick()
        StartApp.settle()
        assertEquals(0, StartApp.server.data.getJSONObject("mail").getJSONArray("settings").getJSONObject(0).getInt("antispam"))
    }
}
