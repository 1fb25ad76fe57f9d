/*
 * Converts an HTML string into an Android CharSequence with styling spans by walking, recursively,
 * a tree that Parser builds from the text. The constructor cleans the text and builds the tree.
 * The builder-style setters and fillAttaches must be called before getSpannable, which walks the
 * tree once through toSpannable: each tag's children are rendered first, then setSpans applies
 * that tag's formatting over the whole rendered range. Images become placeholder characters whose
 * drawables come from an ImageHandler; SimpleImageHandler finds them in bundled assets or over the
 * network and can later swap the matching span in a TextView. File attachments can be collected
 * into a list that is read after the walk.
 */
package com.mt.app.spaces.classes.html

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.net.Uri
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.html.spans.DrawableBackgroundSpan
import com.mt.app.spaces.classes.html.spans.ParagraphBackgroundSpan
import com.mt.app.spaces.classes.html.spans.TagImageSpan
import com.mt.app.spaces.classes.html.themes.ThemeDefault
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.views.base.ActiveAttachView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import pl.droidsonroids.gif.GifDrawable
import prettify.PrettifyParser
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Arrays
import java.util.Objects
import java.util.regex.Pattern
import kotlin.math.roundToInt

class GumboProcessor(text: String?) {

    /**
     * Only fillAttaches() creates this list, and it stays null until then. During the walk it
     * receives the first-child text of each collected attachment tag.
     */
    private var attaches: MutableList<String>? = null

    /**
     * When true, breaks are rendered as non-breaking spaces (see breakChar), so the output stays
     * on one line.
     */
    private var mInline = false
    private var mFillAttaches = false
    /**
     * The link span's updateDrawState reads this at draw time, not at render time. Changing it
     * after getSpannable still changes how those links are drawn.
     */
    internal var mInvisibleLinks = false
    /**
     * getSpannable sets this. An img tag with a non-empty src dereferences it, so it must be
     * non-null whenever such tags exist.
     */
    private var mImageHandler: ImageHandler? = null
    /**
     * True when the cleaned text begins with '<'. In that case one extra character is put in front
     * before parsing and cut off again in getSpannable.
     */
    private val startWithTag: Boolean
    private val mParser: Parser
    private val mDocument: Parser.Element

    init {
        var clearedText = ""
        try {
            // If decoding fails, clearedText stays empty and the document has nothing to render.
            clearedText = String(Parser.nClearSpaces(text), Charset.forName("UTF-8"))
        } catch (ignore: UnsupportedEncodingException) {
        }

        startWithTag = clearedText.isNotEmpty() && clearedText[0] == '<'
        // The extra leading character added here is removed by the subSequence(1, ...) call in
        // getSpannable, so it never reaches the caller.
        mParser = Parser(if (startWithTag) ("A$clearedText") else clearedText)
        mDocument = mParser.root
    }

    /**
     * This separator goes between blocks and replaces br. Inline mode uses U+00A0, so no real line
     * break appears in the output.
     */
    private val breakChar: Char
        get() = if (mInline) '\u00a0' else '\n'

    private val breakString: CharSequence
        get() = breakChar.toString()

    /**
     * Resolves a CSS color by looking up the whole string as a name first, then parsing as hex the
     * digits after the first character. Example: "#f00" is not in COLORS, so "f00" parses to
     * 0xF00; it has three digits, so normalizeColor gives 0xFF0000, and the empty top byte is
     * filled to give 0xFFFF0000. A null argument throws.
     */
    private fun processColor(string: String?): Int {
        val numeric = string!!.drop(1)
        return COLORS!![string]
            ?: run {
                var integer =
                    try {
                        // Any parse failure, including non-hex text, yields Color.BLACK.
                        var parsed = numeric.toInt(16)
                        if (numeric.length <= 3) parsed = normalizeColor(parsed)
                        parsed
                    } catch (ignore: Exception) {
                        Color.BLACK
                    }

                // A value whose top byte is zero, such as six-digit hex, is made fully opaque. A
                // value whose top byte is already non-zero keeps it.
                if (integer and -0x1000000 == 0) {
                    integer = integer or -0x1000000
                }

                integer
            }

    }

    /**
     * inner already holds the tag's rendered children when this runs, and each span here covers 0
     * until eSpanEnd. Suffixes appended here (a newline, two spaces) move eSpanEnd forward only
     * where the spans set after them should include them. toSpannable calls this once per
     * non-empty tag.
     */
    private fun setSpans(element: Parser.TagElement, inner: SpannableStringBuilder) {
        var eSpanEnd = inner.length
        val tag = element.tag.toInt()
        val style = element.attr("style")

        // Tag 40 gets a clickable span that sends its href to MainActivity.redirectOnClick on tap
        // and is drawn in the link color. With mInvisibleLinks the underline is dropped but the
        // color stays.
        if (tag == 40) {
            val href = element.attr("href")

            inner.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    MainActivity.redirectOnClick(widget, href)
                }

                override fun updateDrawState(ds: TextPaint) {
                    if (mInvisibleLinks)
                        ds.isUnderlineText = false
                    else
                        super.updateDrawState(ds)

                    ds.color = SpacesApp.c(R.color.link)
                }
            }, 0, eSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        } else if (tag == 58 || tag == 42) { //<b> или <strong>
            inner.setSpan(StyleSpan(Typeface.BOLD), 0, eSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (tag == 57 || tag == 41) { //<i> или <em>
            inner.setSpan(StyleSpan(Typeface.ITALIC), 0, eSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (tag == 59) { //<u>
            inner.setSpan(UnderlineSpan(), 0, eSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (tag == 44 || tag == 139) { //<s> или <del>
            inner.setSpan(StrikethroughSpan(), 0, eSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (tag == 144) { //<font>
            if (element.hasAttr("color"))
                inner.setSpan(ForegroundColorSpan(processColor(element.attr("color"))), 0, eSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // The inline style is split on ';', then each declaration on its first ':'. Names and
        // values are trimmed, declarations with empty values are dropped, and a later duplicate
        // overwrites an earlier one. Example: "color: #00f; background-color:red" gives two
        // entries. Only color and background-color are applied.
        if (!style.isNullOrEmpty()) {
            val styles = HashMap<String, String>()

            val stylesArray = style.split(";".toRegex(), 0).toTypedArray()

            for (i in stylesArray.indices) {
                val oneStyle = stylesArray[i].split(":".toRegex(), 2).toTypedArray()

                if (oneStyle.size == 2 && !oneStyle[1].isEmpty()) styles[oneStyle[0].trim { it <= ' ' }] = oneStyle[1].trim { it <= ' ' }
            }

            if (styles.containsKey("color"))
                inner.setSpan(ForegroundColorSpan(processColor(Objects.requireNonNull(styles["color"]))), 0, eSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Block elements get a paragraph background and others a character background. A
            // newline is then appended, and eSpanEnd grows by one so the spans set further down
            // cover it too.
            if (styles.containsKey("background-color")) {
                if (element.isBlock) {
                    inner.setSpan(ParagraphBackgroundSpan(processColor(Objects.requireNonNull(styles["background-color"]))), 0, eSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    inner.setSpan(BackgroundColorSpan(processColor(Objects.requireNonNull(styles["background-color"]))), 0, eSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                eSpanEnd += 1

                inner.append("\n")
            }
        }

        // The quote background covers only the text before the two spaces. eSpanEnd is then moved
        // past the spaces, so the color classes below include them, while the final newline stays
        // outside every later span.
        if (element.hasClass("quote") && !element.hasClass("spo_text")) { //Цитата
            inner.append("  ")

            inner.setSpan(
                DrawableBackgroundSpan(R.drawable.quote_background),
                0,
                eSpanEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            eSpanEnd += 2
            inner.append("\n")
        }

        // When both classes are present, only red is applied.
        if (element.hasClass("red"))
            inner.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.standard_red)), 0, eSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        else if (element.hasClass("grey"))
            inner.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.inactive)), 0, eSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // A spoiler element collapses to its title: whatever inner held is cleared and replaced by
        // a tappable, underlined, italic title. The hidden part is the string form of the first
        // spo_text element, and it appears only in a dialog when the title is tapped.
        if (element.hasClass("spo_all")) { //Спойлер

            var title = SpacesApp.s(R.string.spoiler)

            try {
                val spo_desc_arr = element.getElementsByClass("spo_desc")
                // The title is the trimmed text of the first spo_desc element. Without one, the
                // spoiler string resource is kept.
                if (spo_desc_arr.isNotEmpty()) title = spo_desc_arr[0].text.trim { it <= ' ' }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val spoiler_text_arr = element.getElementsByClass("spo_text")
            val spoiler_text = if (spoiler_text_arr.isNotEmpty()) spoiler_text_arr[0].toString() else ""

            inner.clear()
            inner.append(title)

            val key = title
            val content = spoiler_text
            val innerLength = inner.length

            inner.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // When there is no current activity, the tap does nothing.
                    val currentActivity = SpacesApp.instance.currentActivity

                    if (currentActivity != null) {
                        val context = currentActivity

                        val tAttachText = ActiveAttachView(context)
                        tAttachText.setText(content)
                        tAttachText.setPadding(Toolkit.dpToPx(6), Toolkit.dpToPx(10), Toolkit.dpToPx(6), Toolkit.dpToPx(10))

                        val fl = FrameLayout(context)
                        val sv = ScrollView(context)

                        val lpp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                        // These margins are raw pixels, unlike the padding above, which goes
                        // through dpToPx.
                        lpp.setMargins(32, 32, 32, 32)
                        lpp.gravity = Gravity.CENTER

                        sv.addView(tAttachText)
                        fl.addView(sv, lpp)

                        val dialog = AlertDialog.Builder(context, R.style.Theme_Spaces_Dialog).setView(fl).setTitle(key).create()

                        dialog.show()
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)

                    ds.color = SpacesApp.c(R.color.link)
                }
            }, 0, innerLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            inner.setSpan(UnderlineSpan(), 0, innerLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            inner.setSpan(StyleSpan(Typeface.ITALIC), 0, innerLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Recursive renderer. Some tags are handled specially and return early. Other tags and the
     * document node join their rendered children using the break rules, and tags then get
     * setSpans. Text and comment nodes return their text. inSpoiler is only passed down and only
     * decides whether attachments are collected.
     */
    private fun toSpannable(element: Parser.Element, inSpoiler: Boolean): CharSequence {
        var span: CharSequence = ""

        if (element.nodeType == 2) { //Тэг
            element as Parser.TagElement

            val tag = element.tag.toInt()

            when (tag) {
                67 //<br>
                -> return breakString

                // Only objects with type "spaces/file" are kept, and each is replaced by FILE_SEQ.
                // When collection is on and not in a spoiler, the first child's text is added to
                // attaches. Objects of any other type render as nothing.
                8 -> //Вложенный файл
                    return if ("spaces/file" == element.attr("type")) {
                        if (mFillAttaches && !inSpoiler) attaches!!.add(element.children[0].text)
                        FILE_SEQ
                    } else ""

                // These tags and everything inside them produce no output.
                7, 116, 3, 2 //Вырезаем
                -> return ""

                // An image becomes one U+FFFC character with a transparent placeholder span. When
                // src is present, the handler may call back now or later. The callback sets a
                // TagImageSpan with the drawable over the same character, tagged STICKER for
                // "/st/" paths or EMOJI for "/sm/" paths.
                72 -> { //Картинка
                    val ssb = SpannableStringBuilder()

                    ssb.append("\ufffc")

                    ssb.setSpan(TagImageSpan(ColorDrawable(SpacesApp.c(R.color.transparent))), 0, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    val src = element.attr("src")

                    if (!TextUtils.isEmpty(src)) {
                        mImageHandler!!.setOnGetDrawableListener(src, object : ImageHandler.OnGetDrawableListener {
                            override fun onGetDrawable(drawable: Drawable?) {
                                val tagImageSpan = TagImageSpan(drawable!!, src)
                                when {
                                    src.contains("/st/") -> tagImageSpan.tag = STICKER
                                    src.contains("/sm/") -> tagImageSpan.tag = EMOJI
                                }
                                ssb.setSpan(
                                    tagImageSpan,
                                    0,
                                    ssb.length,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        })
                    }

                    span = ssb
                    return span
                }

                // Code block. Only direct text children supply code. Tag children add at most a
                // break (block tags and br), and their own text is left out. The code is trimmed,
                // highlighted by the shared prettify parser using data-lang (or "c" when it is
                // empty), and rebuilt range by range with theme styles.
                51 -> { //Блок кода
                    val theme = ThemeDefault()

                    val tempCode = StringBuilder()

                    for (child in element.children) {
                        if (child is Parser.TagElement) {
                            val lastCharIsBreakLine = lastCharIsBreakLine(tempCode)
                            // A break is skipped when the buffer already ends in '\n'. In inline
                            // mode the break is U+00A0, which this check does not detect, so
                            // consecutive block children each add one.
                            if ((child.isBlock || child.tag.toInt() == 67 /* br */) && !lastCharIsBreakLine) tempCode.append(breakChar)
                        } else if (child is Parser.TextElement) {
                            tempCode.append(child.text)
                        }
                    }

                    val codeString = tempCode.toString().trim { it <= ' ' }

                    val codeLang = element.attr("data-lang")

                    val localParser = if (TextUtils.isEmpty(codeLang)) prettifyParser.parse("c", codeString) else prettifyParser.parse(codeLang, codeString)

                    val themedBlock = SpannableStringBuilder()

                    // Each result names a range of codeString by offset and length. The output is
                    // built only from these ranges, in the order they are returned, and the first
                    // style key picks the theme style.
                    for (style in localParser) {
                        val styleKey = style.styleKeys[0] as String

                        val content = codeString.substring(style.offset, style.offset + style.length)

                        val textStyle = theme.getStyle(styleKey)

                        val styleStart = themedBlock.length

                        themedBlock.append(content)

                        val styleEnd = themedBlock.length

                        // ORing in the alpha byte makes every theme color fully opaque.
                        themedBlock.setSpan(ForegroundColorSpan(textStyle.getColor() or -0x1000000), styleStart, styleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                        // A typeface value of zero or below gets no StyleSpan.
                        if (textStyle.getTypeface() > 0) themedBlock.setSpan(StyleSpan(textStyle.getTypeface()), styleStart, styleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    return themedBlock
                }
                else -> {
                }
            }
        }

        // General case for tags and the document root. An element with no children renders as the
        // empty string and never reaches setSpans.
        if (element.nodeType == 2 || element.nodeType == 1) { //Тэг или документ
            element as Parser.ParentElement
            if (!element.isEmpty) {
                span = SpannableStringBuilder()

                var prevElement: Parser.TagElement? = null

                for (childElement in element.children) {
                    // Tag children of a spoiler are dropped here, so setSpans sees only the
                    // spoiler's text children, and it then replaces even those with the title.
                    if (childElement.nodeType == 2 && (element as Parser.TagElement).hasClass("spo_all")) {
                        //Содержимое спойлера пропускаем
                    } else if (childElement.nodeType == 2) { //Тэг
                        childElement as Parser.TagElement
                        val childSpan = toSpannable(childElement, inSpoiler)

                        // After a block sibling, a break is inserted before the next tag's output
                        // unless that output is empty or already starts with a break. Example:
                        // <p>a</p><b>c</b> renders as "a\nc" in non-inline mode.
                        if (prevElement != null && prevElement.isBlock) {
                            if (childSpan.isNotEmpty() && childSpan[0] != breakChar) (span as SpannableStringBuilder).append(breakChar)
                        }

                        // Before a block tag, a break is added if the output so far is non-empty
                        // and does not already end with one. Example: <b>a</b><p>b</p> gives
                        // "a\nb".
                        if (childElement.isBlock) {
                            val sbuilderLast = span.length
                            if (sbuilderLast > 0 && span[sbuilderLast - 1] != breakChar) (span as SpannableStringBuilder).append(breakChar)
                        }

                        (span as SpannableStringBuilder).append(childSpan)

                        prevElement = childElement
                    } else if (childElement.nodeType == 3 || childElement.nodeType == 6 && span.isNotEmpty()) { //Просто текст

                        // && binds tighter than || in the condition above. Text nodes are
                        // therefore always taken, while comment nodes are taken only once
                        // something has been rendered.
                        childElement as Parser.AbstractTextElement

                        var substring = childElement.text

                        // Leading whitespace is stripped only while the parent's output is still
                        // empty.
                        if (span.isEmpty()) substring = substring.replace("^\\s+".toRegex(), "") //первый с начале - удаляем все пробелы

                        // Each run of one or more U+FFFD characters collapses into a single
                        // U+25FB.
                        substring = substring.replace("\ufffd+".toRegex(), "\u25FB")

                        val res = SpannableStringBuilder(substring)

                        // Matches of Toolkit.phoneRegexp() become links with the tel: scheme. The
                        // pattern is compiled anew for every text node.
                        val pattern = Pattern.compile(Toolkit.phoneRegexp())
                        val scheme = "tel:"
                        Linkify.addLinks(res, pattern, scheme)

                        (span as SpannableStringBuilder).append(res)
                    }
                }

                // Formatting comes after all children are joined, so that each span covers the
                // whole element's output.
                if (element.nodeType == 2) setSpans(element as Parser.TagElement, span as SpannableStringBuilder)
            }
        } else if (element.nodeType == 3 || element.nodeType == 6) { //Просто текст и Кометарии
            // A text or comment node rendered on its own returns its raw text. It gets none of the
            // whitespace stripping, replacement or linkifying applied to text children.
            element as Parser.AbstractTextElement
            span = element.text
        }

        return span
    }

    /**
     * Turns on attachment collection with a fresh list. It only has an effect if called before
     * getSpannable.
     */
    fun fillAttaches() {
        mFillAttaches = true
        attaches = ArrayList()
    }

    /**
     * Renders the whole document with the given handler and then closes the parser. The close must
     * come after the walk, because toSpannable reads mDocument, which belongs to mParser. When
     * init added a leading character, the first character of the result is cut off. getAttaches is
     * meaningful only after this call.
     */
    fun getSpannable(simpleImageHandler: ImageHandler?): CharSequence {
        mImageHandler = simpleImageHandler

        val text = toSpannable(mDocument, false)

        mParser.close()

        return if (startWithTag) text.subSequence(1, text.length) else text
    }

    fun getAttaches(): List<String>? {
        return attaches
    }

    /**
     * Returns this so calls can be chained before getSpannable; the same holds for
     * setInvisibleLinks.
     */
    fun setInline(inline: Boolean): GumboProcessor {
        mInline = inline
        return this
    }

    fun setInvisibleLinks(invisibleLinks: Boolean): GumboProcessor {
        mInvisibleLinks = invisibleLinks
        return this
    }

    /**
     * Supplies drawables for image sources. An implementation passes the drawable to the listener,
     * now or later.
     */
    interface ImageHandler {
        fun setOnGetDrawableListener(path: String, listener: OnGetDrawableListener)

        interface OnGetDrawableListener {
            fun onGetDrawable(drawable: Drawable?)
        }
    }

    /**
     * Loads images for the renderer. When tText is given, it edits the TextView's current text
     * instead of calling the listener, picking the image span by its position among the ImageSpans
     * in that text.
     */
    class SimpleImageHandler(internal val tText: TextView?) : ImageHandler {

        private var mTarget: Target? = null
        /**
         * Holds strong references to the Picasso targets, because Picasso keeps targets only
         * weakly and a collected target would never receive its bitmap.
         */
        private val mTargets = ArrayList<Target>()
        /**
         * Gets one entry per image that reaches a loading branch. An image's index here is the
         * position, among the sorted ImageSpans, of the span it replaces.
         */
        private val mPaths = ArrayList<String>()

        /**
         * Tries a bundled asset first. If that fails, it loads by URL: synchronously off the main
         * thread, through Picasso on it.
         */
        override fun setOnGetDrawableListener(path: String, listener: ImageHandler.OnGetDrawableListener) {
            val scheme = Uri.parse(path).scheme

            val url = if (scheme == null || scheme == "") "http:$path" else path
            val ext = url.substring(url.lastIndexOf(".") + 1)
            // The asset path is the URL with the first match of iconUrl, used as a regex, removed,
            // and then one leading slash dropped.
            var assets = url.replaceFirst(InfoModel.instance.iconUrl!!.toRegex(), "")
            if (assets.startsWith("/"))
                assets = assets.replaceFirst("/".toRegex(), "")

            var dr: Drawable? = null
            try {
                // The extension is the text after the last dot. "gif" is decoded with GifDrawable
                // and anything else with the platform decoder.
                if (ext != "gif") {
                    dr = SpacesApp.instance.assets.open(assets).use { Drawable.createFromResourceStream(SpacesApp.instance.resources, null, it, null, BitmapFactory.Options()) }
                } else {
                    val iStream = SpacesApp.instance.assets.open(assets)
                    dr = GifDrawable(iStream)
                }
            } catch (e: IOException) {
                val ld = LevelListDrawable()

                // Off the main thread, the bitmap is fetched synchronously and then treated below
                // like an asset drawable. On the main thread, loading is asynchronous and dr stays
                // null.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    val bitmap = SpacesApp.getPictureByUrl(url)

                    if (bitmap != null) {
                        try {
                            val stream = ByteArrayOutputStream()
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                            stream.flush()
                            stream.close()
                        } catch (b: IOException) {
                            b.printStackTrace()
                        }

                        dr = BitmapDrawable(SpacesApp.instance.resources, bitmap)
                    }
                } else {
                    mPaths.add(url)

                    // The index is captured now, before later images append to mPaths.
                    val imageNumber = mPaths.size - 1

                    // Only the latest target stays in mTarget. Every target is also appended to
                    // mTargets below.
                    mTarget = object : Target {
                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

                        override fun onBitmapFailed(e: java.lang.Exception, errorDrawable: Drawable) {}

                        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                            try {
                                val stream = ByteArrayOutputStream()
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                                stream.flush()
                                stream.close()
                            } catch (b: IOException) {
                                b.printStackTrace()
                            }

                            val bitmapDrawable = BitmapDrawable(SpacesApp.instance.resources, bitmap)

                            ld.addLevel(1, 1, bitmapDrawable)

                            if (url.contains("/sm/")) {
                                // Smilies scale emoji_size by the bitmap size over
                                // STANDARD_SMILE_SIZE. With the default 20.0, a bitmap 40 pixels
                                // wide is drawn at twice emoji_size.
                                ld.setBounds(0, 0, (SpacesApp.instance.resources.getDimensionPixelSize(R.dimen.emoji_size) * (bitmap.width / STANDARD_SMILE_SIZE)).toInt(), (SpacesApp.instance.resources.getDimensionPixelSize(R.dimen.emoji_size) * (bitmap.height / STANDARD_SMILE_SIZE)).toInt())
                            } else if (url.contains("/emoji/") || url.contains("/em/")) {
                                // Emoji scale the same way by STANDARD_EMOJI_SIZE. With the
                                // default 40.0, a 40-pixel bitmap gets exactly emoji_size.
                                ld.setBounds(0, 0, (SpacesApp.instance.resources.getDimensionPixelSize(R.dimen.emoji_size) * (bitmap.width / STANDARD_EMOJI_SIZE)).toInt(), (SpacesApp.instance.resources.getDimensionPixelSize(R.dimen.emoji_size) * (bitmap.height / STANDARD_EMOJI_SIZE)).toInt())
                            } else {
                                // Other images scale by scaledDensity, rounded; for example, 100
                                // px at 2.0 gives 200.
                                ld.setBounds(0, 0, (bitmap.width * SCALED_DENSITY).roundToInt(), (bitmap.height * SCALED_DENSITY).roundToInt())
                            }

                            // Level 1 selects the bitmap added above.
                            ld.setLevel(1)

                            if (tText != null) {
                                // Posted to the view and runs later, reading whatever text the
                                // view holds at that moment, so the rendered text must already be
                                // set on tText. Text that is not Spanned is left unchanged.
                                tText.post {
                                    val text = tText.text

                                    val spanned: Spanned? = if (text is Spanned) text else null

                                    if (spanned != null) {
                                        val tempText: CharSequence = spanned

                                        val ssb = SpannableString(tempText)

                                        val sss = ssb.getSpans(0, ssb.length, ImageSpan::class.java)

                                        // Sorting the spans by start position makes the index
                                        // match the order of images in the text.
                                        Arrays.sort(sss) { ssp1, ssp2 -> spanned.getSpanStart(ssp1) - spanned.getSpanStart(ssp2) }

                                        for (itsa in sss.indices) {
                                            val span = sss[itsa]

                                            if (itsa == imageNumber) {
                                                val ss = ssb.getSpanStart(span)
                                                val se = ssb.getSpanEnd(span)
                                                ssb.removeSpan(span)
                                                // The last argument is 1 when the text has anything
                                                // besides U+FFFC characters, otherwise 0.
                                                val tagImageSpan = TagImageSpan(ld, url, if (Regex("\ufffc").replace(tempText, "").isNotEmpty()) 1 else 0)
                                                if (url.contains("/st/")) tagImageSpan.tag = STICKER
                                                ssb.setSpan(tagImageSpan, ss, se, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                                break
                                            }
                                        }

                                        // The view receives a new SpannableString with the one
                                        // span replaced.
                                        tText.text = ssb
                                    }
                                }

                                // Makes the TextView the drawable's callback, so the drawable's
                                // invalidation requests reach the view.
                                ld.callback = tText
                            } else {
                                // With no TextView, the listener receives the drawable instead.
                                listener.onGetDrawable(ld)
                            }
                        }
                    }

                    mTargets.add(mTarget!!)
                    SpacesApp.loadPictureWithCommand(url, mTarget)
                    // The asynchronous branch leaves dr null, so the block below is skipped for
                    // it.
                    dr = null
                }

            }

            // A drawable whose scaled width rounds to zero is dropped, and no listener is called.
            if (dr != null && (dr.intrinsicWidth * SCALED_DENSITY).roundToInt() > 0) {
                mPaths.add(url)

                val imageNumber = mPaths.size - 1

                val ld = LevelListDrawable()

                // Same size rules as the Picasso branch, but tested against the original path
                // rather than url, and applied to both dr and its LevelListDrawable wrapper.
                if (path.contains("/sm/")) {
                    val height = (SpacesApp.instance.resources.getDimensionPixelSize(R.dimen.emoji_size) * (dr.intrinsicHeight / STANDARD_SMILE_SIZE)).toInt()
                    val width = (SpacesApp.instance.resources.getDimensionPixelSize(R.dimen.emoji_size) * (dr.intrinsicWidth / STANDARD_SMILE_SIZE)).toInt()

                    dr.setBounds(0, 0, width, height)
                    ld.addLevel(1, 1, dr)
                    ld.setBounds(0, 0, width, height)
                } else if (path.contains("/emoji/") || path.contains("/em/")) {
                    val height = (SpacesApp.instance.resources.getDimensionPixelSize(R.dimen.emoji_size) * (dr.intrinsicHeight / STANDARD_EMOJI_SIZE)).toInt()
                    val width = (SpacesApp.instance.resources.getDimensionPixelSize(R.dimen.emoji_size) * (dr.intrinsicWidth / STANDARD_EMOJI_SIZE)).toInt()

                    dr.setBounds(0, 0, width, height)
                    ld.addLevel(1, 1, dr)
                    ld.setBounds(0, 0, width, height)
                } else {
                    dr.setBounds(0, 0, (dr.intrinsicWidth * SCALED_DENSITY).roundToInt(), (dr.intrinsicHeight * SCALED_DENSITY).roundToInt())
                    ld.addLevel(1, 1, dr)
                    ld.setBounds(0, 0, (dr.intrinsicWidth * SCALED_DENSITY).roundToInt(), (dr.intrinsicHeight * SCALED_DENSITY).roundToInt())
                }

                ld.setLevel(1)

                if (tText != null) {
                    tText.post {
                        // Requires tText's text to be Spanned when the posted block runs.
                        val spanned = tText.text as Spanned

                        val tempText: CharSequence = spanned

                        val ssb = SpannableString(tempText)

                        val sss = ssb.getSpans(0, ssb.length, ImageSpan::class.java)

                        Arrays.sort(sss) { ssp1, ssp2 -> spanned.getSpanStart(ssp1) - spanned.getSpanStart(ssp2) }

                        for (itsa in sss.indices) {
                            val span = sss[itsa]

                            val ss = ssb.getSpanStart(span)
                            val se = ssb.getSpanEnd(span)

                            if (itsa == imageNumber) {
                                ssb.removeSpan(span)
                                val tagImageSpan = TagImageSpan(ld,
                                    url,
                                    if (Regex("\ufffc").replace(tempText, "").isNotEmpty()) 1 else 0
                                )
                                if (url.contains("/st/")) tagImageSpan.tag = STICKER
                                ssb.setSpan(tagImageSpan, ss, se, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                break
                            }
                        }

                        tText.text = ssb
                    }

                    // Invalidation requests from dr, including GIF frame updates, go to the
                    // TextView.
                    dr.callback = tText
                } else {
                    listener.onGetDrawable(ld)
                }
            }
        }

        companion object {

            /**
             * Read from the display metrics once, when the class is initialised.
             */
            internal val SCALED_DENSITY = SpacesApp.instance.resources.displayMetrics.scaledDensity
        }
    }

    companion object {

        /**
         * Values stored in TagImageSpan.tag to mark stickers and emoji.
         */
        const val STICKER = 1
        const val EMOJI = 2

        /**
         * Text that toSpannable returns for each file attachment. It is mutable and shared by all
         * instances.
         */
        @JvmField
        var FILE_SEQ = " RONDOM TEXT WITH ERORS"
        /**
         * Reference widths for scaling: an image exactly this many pixels wide is drawn at
         * emoji_size, and one twice as wide at twice emoji_size.
         */
        var STANDARD_SMILE_SIZE = 20.0
        var STANDARD_EMOJI_SIZE = 40.0

        /**
         * One parser instance shared by every GumboProcessor and every thread that renders code
         * blocks.
         */
        private val prettifyParser = PrettifyParser()

        /**
         * Checks only for '\n', not for the inline break U+00A0.
         */
        private fun lastCharIsBreakLine(sb: StringBuilder): Boolean {
            return sb.isNotEmpty() && sb[sb.length - 1] == '\n'
        }

        /**
         * Named colors keyed by lowercase name. processColor looks up the whole string as given,
         * so the lookup is case-sensitive.
         */
        var COLORS: HashMap<String, Int>? = HashMap()

        init {
            //HTML color map
            COLORS!!["aliceblue"] = -984833
            COLORS!!["antiquewhite"] = -332841
            COLORS!!["aqua"] = -16711681
            COLORS!!["aquamarine"] = -8388652
            COLORS!!["azure"] = -983041
            COLORS!!["beige"] = -657956
            COLORS!!["bisque"] = -6972
            COLORS!!["black"] = -16777216
            COLORS!!["blanchedalmond"] = -5171
            COLORS!!["blue"] = -16776961
            COLORS!!["blueviolet"] = -7722014
            COLORS!!["brown"] = -5952982
            COLORS!!["burlywood"] = -2180985
            COLORS!!["cadetblue"] = -10510688
            COLORS!!["chartreuse"] = -8388864
            COLORS!!["chocolate"] = -2987746
            COLORS!!["coral"] = -32944
            COLORS!!["cornflowerblue"] = -10185235
            COLORS!!["cornsilk"] = -1828
            COLORS!!["crimson"] = -2354116
            COLORS!!["cyan"] = -16711681
            COLORS!!["darkblue"] = -16777077
            COLORS!!["darkcyan"] = -16741493
            COLORS!!["darkgoldenrod"] = -4684277
            COLORS!!["darkgray"] = -5658199
            COLORS!!["darkgreen"] = -16751616
            COLORS!!["darkkhaki"] = -4343957
            COLORS!!["darkmagenta"] = -7667573
            COLORS!!["darkolivegreen"] = -11179217
            COLORS!!["darkorange"] = -29696
            COLORS!!["darkorchid"] = -6737204
            COLORS!!["darkred"] = -7667712
            COLORS!!["darksalmon"] = -1468806
            COLORS!!["darkseagreen"] = -7357297
            COLORS!!["darkslateblue"] = -12042869
            COLORS!!["darkslategray"] = -13676721
            COLORS!!["darkturquoise"] = -16724271
            COLORS!!["darkviolet"] = -7077677
            COLORS!!["deeppink"] = -60269
            COLORS!!["deepskyblue"] = -16728065
            COLORS!!["dimgray"] = -9868951
            COLORS!!["dodgerblue"] = -14774017
            COLORS!!["firebrick"] = -5103070
            COLORS!!["floralwhite"] = -1296
            COLORS!!["forestgreen"] = -14513374
            COLORS!!["fuchsia"] = -65281
            COLORS!!["gainsboro"] = -2302756
            COLORS!!["ghostwhite"] = -460545
            COLORS!!["gold"] = -10496
            COLORS!!["goldenrod"] = -2448096
            COLORS!!["gray"] = -8355712
            COLORS!!["green"] = -16744448
            COLORS!!["greenyellow"] = -5374161
            COLORS!!["honeydew"] = -983056
            COLORS!!["hotpink"] = -38476
            COLORS!!["indianred"] = -3318692
            COLORS!!["indigo"] = -11861886
            COLORS!!["ivory"] = -16
            COLORS!!["khaki"] = -989556
            COLORS!!["lavender"] = -1644806
            COLORS!!["lavenderblush"] = -3851
            COLORS!!["lawngreen"] = -8586240
            COLORS!!["lemonchiffon"] = -1331
            COLORS!!["lightblue"] = -5383962
            COLORS!!["lightcoral"] = -1015680
            COLORS!!["lightcyan"] = -2031617
            COLORS!!["lightgoldenrodyellow"] = -329006
            COLORS!!["lightgray"] = -2894893
            COLORS!!["lightgreen"] = -7278960
            COLORS!!["lightpink"] = -18751
            COLORS!!["lightsalmon"] = -24454
            COLORS!!["lightseagreen"] = -14634326
            COLORS!!["lightskyblue"] = -7876870
            COLORS!!["lightslategray"] = -8943463
            COLORS!!["lightsteelblue"] = -5192482
            COLORS!!["lightyellow"] = -32
            COLORS!!["lime"] = -16711936
            COLORS!!["limegreen"] = -13447886
            COLORS!!["linen"] = -331546
            COLORS!!["magenta"] = -65281
            COLORS!!["maroon"] = -8388608
            COLORS!!["mediumaquamarine"] = -10039894
            COLORS!!["mediumblue"] = -16777011
            COLORS!!["mediumorchid"] = -4565549
            COLORS!!["mediumpurple"] = -7114533
            COLORS!!["mediumseagreen"] = -12799119
            COLORS!!["mediumslateblue"] = -8689426
            COLORS!!["mediumspringgreen"] = -16713062
            COLORS!!["mediumturquoise"] = -12004916
            COLORS!!["mediumvioletred"] = -3730043
            COLORS!!["midnightblue"] = -15132304
            COLORS!!["mintcream"] = -655366
            COLORS!!["mistyrose"] = -6943
            COLORS!!["moccasin"] = -6987
            COLORS!!["navajowhite"] = -8531
            COLORS!!["navy"] = -16777088
            COLORS!!["oldlace"] = -133658
            COLORS!!["olive"] = -8355840
            COLORS!!["olivedrab"] = -9728477
            COLORS!!["orange"] = -23296
            COLORS!!["orangered"] = -47872
            COLORS!!["orchid"] = -2461482
            COLORS!!["palegoldenrod"] = -1120086
            COLORS!!["palegreen"] = -6751336
            COLORS!!["paleturquoise"] = -5247250
            COLORS!!["palevioletred"] = -2396013
            COLORS!!["papayawhip"] = -4139
            COLORS!!["peachpuff"] = -9543
            COLORS!!["peru"] = -3308225
            COLORS!!["pink"] = -16181
            COLORS!!["plum"] = -2252579
            COLORS!!["powderblue"] = -5185306
            COLORS!!["purple"] = -8388480
            COLORS!!["rebeccapurple"] = -10079335
            COLORS!!["red"] = -65536
            COLORS!!["rosybrown"] = -4419697
            COLORS!!["royalblue"] = -12490271
            COLORS!!["saddlebrown"] = -7650029
            COLORS!!["salmon"] = -360334
            COLORS!!["sandybrown"] = -744352
            COLORS!!["seagreen"] = -13726889
            COLORS!!["seashell"] = -2578
            COLORS!!["sienna"] = -6270419
            COLORS!!["silver"] = -4144960
            COLORS!!["skyblue"] = -7876885
            COLORS!!["slateblue"] = -9807155
            COLORS!!["slategray"] = -9404272
            COLORS!!["snow"] = -1286
            COLORS!!["springgreen"] = -16711809
            COLORS!!["steelblue"] = -12156236
            COLORS!!["tan"] = -2968436
            COLORS!!["teal"] = -16744320
            COLORS!!["thistle"] = -2572328
            COLORS!!["tomato"] = -40121
            COLORS!!["turquoise"] = -12525360
            COLORS!!["violet"] = -1146130
            COLORS!!["wheat"] = -663885
            COLORS!!["white"] = -1
            COLORS!!["whitesmoke"] = -657931
            COLORS!!["yellow"] = -256
            COLORS!!["yellowgreen"] = -6632142
        }

        /**
         * Expands three hex digits by doubling each one: 0xABC becomes 0xAABBCC. Only the low
         * three hex digits of the input are used.
         */
        fun normalizeColor(color: Int): Int {
            val r = color and 0x00F
            val g = color and 0x0F0 shr 4
            val b = color and 0xF00 shr 8

            return (b shl 20) + (b shl 16) + (g shl 12) + (g shl 8) + (r shl 4) + r
        }
    }
}
