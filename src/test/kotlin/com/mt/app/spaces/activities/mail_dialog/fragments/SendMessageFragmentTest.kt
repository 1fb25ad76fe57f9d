package com.mt.app.spaces.activities.mail_dialog.fragments

import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.views.layouts.ShareLayout
import com.mt.app.spaces.views.mail.MessageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.objects

class SendMessageFragmentTest : AppTest() {
    @Test
    fun messageForwardedToAnotherContact() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val dialog = StartApp.openDialog("Анна")
        // the message's menu: Forward
        (views(dialog.window.decorView).filterIsInstance<MessageView>().first { "Жду ответа" in StartApp.texts(it) }.parent as View).performClick()
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView as ListView
        val forward = (0 until menu.adapter.count).first { "Переслать" in StartApp.texts(menu.adapter.getView(it, null, menu)) }
        menu.performItemClick(null, forward, 0)
        StartApp.settle()
        val send = dialog.supportFragmentManager.findFragmentByTag(SendMessageFragment::class.java.name) as SendMessageFragment
        send.dialog!!.findViewById<View>(R.id.select_users).performClick()
        StartApp.settle()
        views(send.dialog!!.findViewById(R.id.mail_user_list_container)).last { it.hasOnClickListeners() && "Борис" in StartApp.texts(it) }.performClick()
        StartApp.settle(500)
        send.textarea!!.editText!!.setText("Смотри, что пишут")
        send.textarea!!.requireView().findViewById<View>(R.id.send).performClick()
        StartApp.settle()
        val boris = StartApp.server.data.getJSONObject("mail").getJSONArray("contacts").objects().first { it.getInt("nid") == 202 }
        val sent = boris.getJSONArray("messages").objects().last()
        assertEquals("Смотри, что пишут", sent.getString("text"))
        assertEquals("19:303", sent.getString("share"))
        // Boris's dialog opens and shows Anna's message, with its tracks, under the new one
        val opened = shadowOf(dialog).nextStartedActivity
        assertEquals(MailDialogActivity::class.java.name, opened.component!!.className)
        val withBoris = Robolectric.buildActivity(MailDialogActivity::class.java, opened).setup().get()
        StartApp.settle()
        val shared = views(withBoris.window.decorView).filterIsInstance<ShareLayout>().single()
        assertEquals(listOf("Сообщение от Анна", "Жду ответа", "0:30", "Квартет - Утро"), StartApp.texts(shared).take(4))
    }
}
