package com.mt.app.spaces.activities

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.classes.html.spans.DrawableBackgroundSpan
import org.junit.Assert.assertEquals
import org.junit.Test

class MailDialogActivityTest : AppTest() {
    /** The message's markup goes through Parser's JNI glue over gumbo, then GumboProcessor's spans. */
    @Test
    fun dialogShowsTheHtmlMessageAsStyledText() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val dialog = StartApp.openDialog("Анна")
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
