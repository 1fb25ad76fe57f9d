package com.mt.app.spaces.activities.mail_dialog.fragments

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.views.mail.ContactView
import com.mt.app.spaces.views.mail.MessageView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.objects

class MessageActionsTest : AppTest() {
    /** Each test starts from the stand-in's data file and a new app. */
    @Before
    fun fresh() {
        StartApp.stopServer()
        StartApp.startServer()
        StartApp.resetPicasso()
    }

    private lateinit var contacts: Activity
    private lateinit var dialog: Activity

    /** Picks the action from the menu that the last tap opened. */
    private fun choose(action: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val items = (0 until list.adapter.count).map { StartApp.texts(list.adapter.getView(it, null, list)).joinToString() }
        list.performItemClick(null, items.indexOf(action).also { check(it >= 0) { "$action not in $items" } }, 0)
        StartApp.settle()
    }

    private fun messageRows() = views(dialog.window.decorView).filterIsInstance<MessageView>()

    /** Taps the message's row (the line that holds it) and picks the action from its menu. */
    private fun act(text: String, action: String) {
        (messageRows().first { row -> StartApp.texts(row).any { it.startsWith(text) } }.parent as View).performClick()
        choose(action)
    }

    private fun shown() = messageRows().mapNotNull { row -> StartApp.texts(row).firstOrNull { t -> listOf("Привет", "Отлично", "Жду").any { t.startsWith(it) } } }

    private fun message(nid: Int) = StartApp.server.data.getJSONObject("mail").getJSONArray("contacts").objects()
        .flatMap { it.getJSONArray("messages").objects() }.firstOrNull { it.getInt("nid") == nid }

    private fun openContacts() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        contacts = Robolectric.buildActivity(ContactsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ContactsActivity::class.java)).setup().get()
        StartApp.settle()
    }

    private fun openDialog(name: String) {
        views(contacts.window.decorView).filterIsInstance<ContactView>().first { StartApp.texts(it).first() == name }.performClick()
        StartApp.settle(500)
        dialog = Robolectric.buildActivity(MailDialogActivity::class.java, shadowOf(contacts).nextStartedActivity).setup().get()
        StartApp.settle()
    }

    @Test
    fun messageMenuFavouritesCopiesAndDeletes() {
        openContacts()
        openDialog("Анна")
        act("Жду ответа", "В избранное")
        assertEquals(1, message(303)!!.getInt("favourite"))
        act("Отлично", "Копировать текст")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Отлично, загляни в файлы\nПривет! Как дела?Тебе «понравится»", clipboard.primaryClip!!.getItemAt(0).text.toString())
        act("Привет", "Удалить")
        assertEquals(1, message(301)!!.getInt("in_garbage"))
        assertEquals(listOf("Отлично", "Жду ответа"), shown().map { it.substringBefore(",") })
        // from the favourites folder the contact opens on its favourite message, which offers the whole dialog
        (views(contacts.window.decorView).filterIsInstance<TextView>().first { it.id == R.id.button_text && it.text.toString() == "Избранное" }.parent as View).performClick()
        StartApp.settle()
        openDialog("Анна")
        assertEquals(listOf("Жду ответа"), shown().map { it.substringBefore(",") })
        act("Жду ответа", "Открыть в диалоге")
    }

    @Test
    fun garbageDialogRestoresAndErasesMessages() {
        openContacts()
        // the contact's menu takes the dialog and its messages to the garbage folder
        views(contacts.window.decorView).filterIsInstance<ContactView>().first { StartApp.texts(it).first() == "Анна" }.performLongClick()
        choose("Удалить")
        (views(contacts.window.decorView).filterIsInstance<TextView>().first { it.id == R.id.button_text && it.text.toString() == "Корзина" }.parent as View).performClick()
        StartApp.settle()
        openDialog("Анна")
        assertEquals(3, shown().size)
        act("Жду ответа", "Восстановить")
        assertEquals(0, message(303)!!.getInt("in_garbage"))
        act("Привет", "Удалить")
        assertEquals(null, message(301))
        assertEquals(listOf("Отлично"), shown().map { it.substringBefore(",") })
    }
}
