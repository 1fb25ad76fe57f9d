package com.mt.app.spaces.services

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.views.base.RoundCountView
import com.mt.app.spaces.views.mail.ContactView
import com.mt.app.spaces.views.mail.MessageView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import stubs.server.objects
import stubs.server.queueEvent

class NewMessageEventTest : AppTest() {
    // The system holds a bound service; its binder holds it only weakly
    private lateinit var service: GCMService

    /** Logs in and opens the mail list; its resume makes ActiveReceiver bind the service, which starts the long poll. */
    private fun openContacts(): Activity {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val app = RuntimeEnvironment.getApplication()
        service = Robolectric.buildService(GCMService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GCMService::class.java), service.onBind(Intent()))
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java, Intent(app, ContactsActivity::class.java)).setup().get()
        StartApp.settle()
        return contacts
    }

    /** Boris writes: the site stores the message, then tells the long poll its id. */
    private fun borisWrites(nid: Int, text: String) {
        val boris = StartApp.server.data.getJSONObject("mail").getJSONArray("contacts").objects().first { it.getInt("nid") == 202 }
        val message = JSONObject().put("nid", nid).put("received", 1).put("not_read", 1).put("date", System.currentTimeMillis() / 1000).put("text", text)
        boris.getJSONArray("messages").put(message)
        val user = StartApp.server.sessions.values.single().user
        StartApp.server.queueEvent(user, 1, JSONObject().put("data", JSONObject(message.toString()).put("contact", JSONObject().put("nid", 202))))
        StartApp.settle()
    }

    @Test
    fun messageFromAnotherUserReachesTheOpenContactListAndDialog() {
        val contacts = openContacts()
        borisWrites(310, "Ты где?")
        // the contact moves to the top with its new message and counter
        val rows = views(contacts.window.decorView).filterIsInstance<ContactView>()
        assertEquals("Борис", StartApp.texts(rows[0]).first())
        assertEquals(true, "Ты где?" in StartApp.texts(rows[0]))
        assertEquals(1, views(rows[0]).filterIsInstance<RoundCountView>().single().let { if (it.visibility == View.VISIBLE) it.count else 0 })
        // in the open dialog, the next message is listed, with the sound on: the host has a notification sound, as a device does
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(contacts, Settings.System.DEFAULT_NOTIFICATION_URI), MediaInfo())
        rows[0].performClick()
        StartApp.settle(500)
        val dialog = Robolectric.buildActivity(MailDialogActivity::class.java, shadowOf(contacts).nextStartedActivity).setup().get()
        StartApp.settle()
        borisWrites(311, "Ответь")
        // the dialog's foot: its last messages
        views(dialog.window.decorView).filterIsInstance<RecyclerView>().first { (it.adapter?.itemCount ?: 0) > 0 }.let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
        StartApp.settle(300)
        assertEquals(listOf("Ты где?", "Ответь"), views(dialog.window.decorView).filterIsInstance<MessageView>()
            .mapNotNull { row -> StartApp.texts(row).firstOrNull { it in listOf("До встречи", "Ты где?", "Ответь") } }.takeLast(2))
    }
}
