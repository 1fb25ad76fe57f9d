package com.mt.app.spaces.classes.html

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.mt.app.spaces.classes.html.spans.DrawableBackgroundSpan
import com.mt.app.spaces.StartApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GumboProcessorTest {
    @After
    fun resetApp() = StartApp.resetPicasso()

    private fun render(html: String) = GumboProcessor(html).getSpannable(null) as Spanned

    private inline fun <reified T> Spanned.spanned(span: Class<T>) =
            getSpans(0, length, span).map { subSequence(getSpanStart(it), getSpanEnd(it)).toString() }

    @Test
    fun rendersTagsLinksQuotesAndEntities() {
        val text = render("<b>Жирный</b> и <a href=\"/mail/\">ссылка</a><br/>&laquo;строка&raquo;<div class=\"quote\">цитата</div>")
        assertTrue(text.toString(), text.startsWith("Жирный и ссылка\n«строка»\nцитата"))
        assertEquals(listOf("Жирный"), text.getSpans(0, text.length, StyleSpan::class.java)
                .filter { it.style == Typeface.BOLD }.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })
        assertEquals(listOf("ссылка"), text.spanned(ClickableSpan::class.java))
        assertTrue(text.spanned(DrawableBackgroundSpan::class.java).single().startsWith("цитата"))
    }

    @Test
    fun highlightsCodeAndFoldsSpoilers() {
        val code = render("<code>int x = 1;</code>")
        // a block after the text gets a line break; the hidden first character is all that is dropped
        assertEquals("\nint x = 1;", code.toString())
        val colours = code.getSpans(0, code.length, ForegroundColorSpan::class.java)
        assertTrue(colours.map { it.foregroundColor }.distinct().size > 1)
        assertEquals("int", code.subSequence(code.getSpanStart(colours[0]), code.getSpanEnd(colours[0])).toString())

        val spoiler = render("<div class=\"spo_all\"><span class=\"spo_desc\">Ответ</span><div class=\"spo_text\">скрыто</div></div>")
        assertTrue(spoiler.toString(), spoiler.contains("Ответ") && !spoiler.contains("скрыто"))
        assertEquals(1, spoiler.getSpans(0, spoiler.length, ClickableSpan::class.java).size)
    }

    @Test
    fun rendersHighlightedRedTextAndAnEmptyColour() {
        val text = render("<span class=\"red\" style=\"background-color: #ffff00\">важно</span> <font color=\"\">обычный</font>")
        assertTrue(text.toString(), text.contains("важно") && text.contains("обычный"))
        assertTrue(text.spanned(ForegroundColorSpan::class.java).any { it.startsWith("важно") })
    }
}
