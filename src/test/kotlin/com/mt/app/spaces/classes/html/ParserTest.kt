package com.mt.app.spaces.classes.html

import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ParserTest {
    private fun body(html: String): Parser.TagElement {
        return Parser(html).root as Parser.TagElement
    }

    @Test
    fun parsesTagsTextAttributesAndEntities() {
        val body = body("<b>Привет</b> мир<br><a href=\"/mail/\" class=\"link x\">ссылка &amp; ещё</a>")
        assertEquals(Parser.NODE_TYPE.ELEMENT.toInt(), body.nodeType)
        assertEquals(Parser.TAG.BODY, body.tag)
        val children = body.children
        assertEquals(listOf(Parser.TAG.B, null, Parser.TAG.BR, Parser.TAG.A),
                children.map { (it as? Parser.TagElement)?.tag })
        assertEquals(" мир", children[1].text)
        val link = children[3] as Parser.TagElement
        assertEquals("a", link.tagName)
        assertEquals("/mail/", link.attr("href"))
        assertEquals(setOf("link", "x"), link.classes)
        assertTrue(link.hasClass("x"))
        assertEquals("ссылка & ещё", link.text)
        assertTrue((children[0] as Parser.TagElement).isBlock.not())
    }

    @Test
    fun findsDescendantsByClassAndCutsTheirMarkup() {
        val body = body("<div class=\"spo_all\"><span class=\"spo_desc\">Тема</span><div class=\"spo_text\">скрыто <i>тут</i></div></div>")
        val spoiler = body.children[0] as Parser.TagElement
        assertTrue(spoiler.isBlock)
        assertEquals("Тема", spoiler.getElementsByClass("spo_desc")[0].text)
        assertEquals("<div class=\"spo_text\">скрыто <i>тут</i></div>", spoiler.getElementsByClass("spo_text")[0].toString())
        assertEquals(0, spoiler.getElementsByClass("").size)
    }

    @Test
    fun clearsSpacesAndBreaks() {
        assertArrayEquals("a b c".toByteArray(), Parser.nClearSpaces("  a \n\t b  c \r\n"))
        assertArrayEquals("a b  c".toByteArray(), Parser.nBreaksToSpaces("a\r\nb\n\rc"))
    }
}
