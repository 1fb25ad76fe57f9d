/*
 * Turns user text that may hold markup into plain text. Underline tags become square brackets
 * first. Then, if the text has "<", "&" or a digit between other characters, it is parsed into a
 * tree. A recursive walk flattens that tree: it drops listed tags, turns "_2x.png" images into
 * character entities and concatenates the text. Html.fromHtml then decodes the entities, and
 * prepare logs an error when called on the main thread.
 */
package com.mt.app.spaces.classes.text

import android.net.Uri
import android.os.Looper
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Log
import com.mt.app.spaces.classes.html.Parser
import java.io.File
import java.util.regex.Pattern

class TextObject(private val originalText: String)  {

    /**
     * Node types 1 and 2 are walked as parents and 3 and 6 are read as text; every other node type
     * falls through to the empty string at the end.
     */
    private fun toSpannable(element: Parser.Element) : CharSequence {
        if (element.nodeType == 2) {
            val e = element as Parser.TagElement
            when(e.tag.toInt()) {
                // These tag codes contribute nothing, so their whole subtree is left out.
                67, 8, 7, 116, 3, 2, 51 -> return ""
                72 -> { // element with a src: "<code>_2x.png" images become HTML entities
                    val b = SpannableStringBuilder()
                    val src = e.attr("src")
                    // A missing or empty src returns an empty builder, so the image vanishes.
                    if (!TextUtils.isEmpty(src)) {
                        var toCheck = src
                        val uri = Uri.parse(toCheck)
                        val scheme = uri.scheme
                        // A scheme-less src such as "//h/e/263a_2x.png" gets "http:" prepended;
                        // File.name then keeps only "263a_2x.png", giving "&#x263a;".
                        if (scheme == null || scheme == "") toCheck = "http:$src"
                        val file = File(toCheck)
                        val fileName = file.name
                        val p = Pattern.compile("([\\w]+)_2x.png")
                        val m = p.matcher(fileName)
                        // A name such as "photo.png" does not match, so a placeholder square is
                        // appended instead.
                        if (m.find()) b.append("&#x${m.group(1)};") else b.append("\u25A2")
                    }
                    return b
                }
            }
        }
        if (element.nodeType == 2 || element.nodeType == 1) {
            val e = element as Parser.ParentElement
            if (!e.isEmpty()) {
                val b = SpannableStringBuilder()
                for (c in e.children) {
                    if (c.nodeType == 2) b.append(toSpannable(c)) else {
                        // Text of node type 6 is kept only once something is already in the
                        // builder, so it can never start the output.
                        if (c.nodeType == 3 || (c.nodeType == 6 && b.isNotEmpty())) {
                            var str = (c as Parser.AbstractTextElement).text
                            // Leading whitespace is trimmed only while the builder is empty; a
                            // skipped tag that appended "" leaves it empty, so "  hi" still
                            // becomes "hi".
                            if (b.isEmpty()) {
                                val rx = "^\\s+".toRegex()
                                str = rx.replace(str, "")
                            }
                            b.append(SpannableStringBuilder(str))
                        }
                    }
                }
                return b
            }
        } else if (element.nodeType == 3 || element.nodeType == 6) {
            return (element as Parser.AbstractTextElement).text
        }
        // Also reached for a parent with no children.
        return ""
    }

    fun prepare() : CharSequence {
        var s: CharSequence = originalText.replace("<u>".toRegex(), "[")
        s = s.replace("</u>".toRegex(), "]")

        // Only a warning with a stack trace; parsing still runs on the calling thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e("ERROR", "BAD LOOPER IN TEXT PREPARE " + Log.getStackTraceString(Exception()))
        }

        // Text without "<" or "&" skips the parser when the regex fails, e.g. "12" (needs a
        // character on each side of the digits), while "a1b" is parsed.
        if (s.contains("<") || s.contains("&") || "(.+)\\d+(.+)".toRegex().matches(s)) {
            val p = Parser(s.toString())
            val e = p.root

            s = toSpannable(e)
            p.close()
        }
        // fromHtml decodes entities such as "&#x263a;"; toString drops every span, so the result
        // is always a plain String.
        return Html.fromHtml(s.toString(), Html.FROM_HTML_MODE_LEGACY).toString()
    }
}
