package com.mt.app.spaces.activities

import android.content.Intent
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.classes.html.spans.DrawableBackgroundSpan
import com.mt.app.spaces.views.mail.ContactView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MailDialogActivityTest : AppTest() {
    /** The message's markup goes through Parser's JNI glue over gumbo, then GumboProcessor's spans. */
    @Test
    fun dialogShowsTheHtmlMessageAsStyledText() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ContactsActivity::class.java)).setup().get()
        StartApp.settle()
        // the user taps the contact's row
        views(contacts.window.decorView).filterIsInstance<ContactView>().first { StartApp.texts(it).first() == "Анна" }.performClick()
        StartApp.settle(500)
        val dialog = Robolectric.buildActivity(MailDialogActivity::class.java, shadowOf(contacts).nextStartedActivity).setup().get()
        StartApp.settle()
        val text = views(dialog.window.decorView).filterIsInstance<TextView>().map { it.text }.first { it.startsWith("Отлично") } as Spanned
        // the break, the quote's padding and the decoded entities
        assertEquals("Отлично, загляни в файлы\nПривет! Как дела?  \nТебе «понравится»", text.toString())
        fun spanned(type: Class<*>) = text.getSpans(0, text.length, type).map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
        assertEquals(listOf("Отлично"), spanned(StyleSpan::class.java))
        assertEquals(Typeface.BOLD, text.getSpans(0, 1, StyleSpan::class.java).single().style)
        assertEquals(listOf("файлы"), spanned(ClickableSpan::class.java))
        assertEquals(listOf("Привет! Как дела?"), spanned(DrawableBackgroundSpan::class.java))
    }
}
