package com.mt.app.spaces.activities.mail_dialog.fragments

import android.view.View
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.views.mail.MessageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MailDialogFragmentTest : AppTest() {
    @Test
    fun messageSentFromTheComposerIsStoredOnTheServerAndListed() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val dialog = StartApp.openDialog("Борис")
        val composer = dialog.textarea!!
        composer.editText!!.setText("Буду в 5 <сегодня>")
        composer.requireView().findViewById<View>(R.id.send).performClick()
        StartApp.settle()
        // the server keeps the text as markup; the dialog lists it as typed
        val messages = StartApp.server.data.getJSONObject("mail").getJSONArray("contacts").getJSONObject(1).getJSONArray("messages")
        assertEquals("Буду в 5 &lt;сегодня&gt;", messages.getJSONObject(messages.length() - 1).getString("text"))
        assertTrue("Буду в 5 <сегодня>" in views(dialog.window.decorView).filterIsInstance<MessageView>().flatMap { StartApp.texts(it) })
    }
}
