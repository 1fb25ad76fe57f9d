/*
 * Converts an HTML body fragment into Android styled text for a TextView. The constructor parses
 * the markup once with Jsoup. getSpannable then walks the tree through toSpannable, which recurses
 * into child elements, inserts newlines around block elements and hands each finished element to
 * setSpans for tag, inline-style, quote and spoiler formatting. Code elements are syntax-coloured
 * with a Prettify parser and the default theme, and each img becomes a placeholder character whose
 * image span arrives through an ImageHandler callback. SimpleImageHandler is one such handler: it
 * takes a bundled GIF by file name, or fetches the picture and refreshes its TextView once the
 * picture arrives.
 */
package com.mt.app.spaces.classes.html;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.classes.html.spans.ParagraphBackgroundSpan;
import com.mt.app.spaces.classes.html.spans.SpacesQuoteSpan;
import com.mt.app.spaces.classes.html.spans.TagImageSpan;
import com.mt.app.spaces.classes.html.themes.Style;
import com.mt.app.spaces.classes.html.themes.ThemeDefault;
import com.mt.app.spaces.views.AnimatedTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import pl.droidsonroids.gif.GifDrawable;

import prettify.PrettifyParser;

import syntaxhighlight.ParseResult;

@SuppressWarnings("ConstantConditions")
public class Processor {

    /**
     * Maps lowercase CSS colour names to opaque ARGB values. processColor looks names up exactly
     * as given, so a key that differs in case or in surrounding spaces, such as "Red", misses and
     * yields black. The map is public and mutable, so entries added elsewhere take effect for
     * every later lookup.
     */
    public static HashMap<String, Integer> COLORS = new HashMap<>();

    /**
     * Tag put on an image span when its source path contains "/st/", so code reading the spans can
     * tell these images apart from others.
     */
    public static final Integer STICKER = 1;

    /**
     * Root of the parsed fragment, the body element, from which getSpannable starts every
     * conversion. It is set once in the constructor and only read afterwards.
     */
    private Element mDocument;

    static {
        COLORS.put("aliceblue", 0xFFF0F8FF);
        COLORS.put("antiquewhite", 0xFFFAEBD7);
        COLORS.put("aqua", 0xFF00FFFF);
        COLORS.put("aquamarine", 0xFF7FFFD4);
        COLORS.put("azure", 0xFFF0FFFF);
        COLORS.put("beige", 0xFFF5F5DC);
        COLORS.put("bisque", 0xFFFFE4C4);
        COLORS.put("black", 0xFF000000);
        COLORS.put("blanchedalmond", 0xFFFFEBCD);
        COLORS.put("blue", 0xFF0000FF);
        COLORS.put("blueviolet", 0xFF8A2BE2);
        COLORS.put("brown", 0xFFA52A2A);
        COLORS.put("burlywood", 0xFFDEB887);
        COLORS.put("cadetblue", 0xFF5F9EA0);
        COLORS.put("chartreuse", 0xFF7FFF00);
        COLORS.put("chocolate", 0xFFD2691E);
        COLORS.put("coral", 0xFFFF7F50);
        COLORS.put("cornflowerblue", 0xFF6495ED);
        COLORS.put("cornsilk", 0xFFFFF8DC);
        COLORS.put("crimson", 0xFFDC143C);
        COLORS.put("cyan", 0xFF00FFFF);
        COLORS.put("darkblue", 0xFF00008B);
        COLORS.put("darkcyan", 0xFF008B8B);
        COLORS.put("darkgoldenrod", 0xFFB8860B);
        COLORS.put("darkgray", 0xFFA9A9A9);
        COLORS.put("darkgreen", 0xFF006400);
        COLORS.put("darkkhaki", 0xFFBDB76B);
        COLORS.put("darkmagenta", 0xFF8B008B);
        COLORS.put("darkolivegreen", 0xFF556B2F);
        COLORS.put("darkorange", 0xFFFF8C00);
        COLORS.put("darkorchid", 0xFF9932CC);
        COLORS.put("darkred", 0xFF8B0000);
        COLORS.put("darksalmon", 0xFFE9967A);
        COLORS.put("darkseagreen", 0xFF8FBC8F);
        COLORS.put("darkslateblue", 0xFF483D8B);
        COLORS.put("darkslategray", 0xFF2F4F4F);
        COLORS.put("darkturquoise", 0xFF00CED1);
        COLORS.put("darkviolet", 0xFF9400D3);
        COLORS.put("deeppink", 0xFFFF1493);
        COLORS.put("deepskyblue", 0xFF00BFFF);
        COLORS.put("dimgray", 0xFF696969);
        COLORS.put("dodgerblue", 0xFF1E90FF);
        COLORS.put("firebrick", 0xFFB22222);
        COLORS.put("floralwhite", 0xFFFFFAF0);
        COLORS.put("forestgreen", 0xFF228B22);
        COLORS.put("fuchsia", 0xFFFF00FF);
        COLORS.put("gainsboro", 0xFFDCDCDC);
        COLORS.put("ghostwhite", 0xFFF8F8FF);
        COLORS.put("gold", 0xFFFFD700);
        COLORS.put("goldenrod", 0xFFDAA520);
        COLORS.put("gray", 0xFF808080);
        COLORS.put("green", 0xFF008000);
        COLORS.put("greenyellow", 0xFFADFF2F);
        COLORS.put("honeydew", 0xFFF0FFF0);
        COLORS.put("hotpink", 0xFFFF69B4);
        COLORS.put("indianred", 0xFFCD5C5C);
        COLORS.put("indigo", 0xFF4B0082);
        COLORS.put("ivory", 0xFFFFFFF0);
        COLORS.put("khaki", 0xFFF0E68C);
        COLORS.put("lavender", 0xFFE6E6FA);
        COLORS.put("lavenderblush", 0xFFFFF0F5);
        COLORS.put("lawngreen", 0xFF7CFC00);
        COLORS.put("lemonchiffon", 0xFFFFFACD);
        COLORS.put("lightblue", 0xFFADD8E6);
        COLORS.put("lightcoral", 0xFFF08080);
        COLORS.put("lightcyan", 0xFFE0FFFF);
        COLORS.put("lightgoldenrodyellow", 0xFFFAFAD2);
        COLORS.put("lightgray", 0xFFD3D3D3);
        COLORS.put("lightgreen", 0xFF90EE90);
        COLORS.put("lightpink", 0xFFFFB6C1);
        COLORS.put("lightsalmon", 0xFFFFA07A);
        COLORS.put("lightseagreen", 0xFF20B2AA);
        COLORS.put("lightskyblue", 0xFF87CEFA);
        COLORS.put("lightslategray", 0xFF778899);
        COLORS.put("lightsteelblue", 0xFFB0C4DE);
        COLORS.put("lightyellow", 0xFFFFFFE0);
        COLORS.put("lime", 0xFF00FF00);
        COLORS.put("limegreen", 0xFF32CD32);
        COLORS.put("linen", 0xFFFAF0E6);
        COLORS.put("magenta", 0xFFFF00FF);
        COLORS.put("maroon", 0xFF800000);
        COLORS.put("mediumaquamarine", 0xFF66CDAA);
        COLORS.put("mediumblue", 0xFF0000CD);
        COLORS.put("mediumorchid", 0xFFBA55D3);
        COLORS.put("mediumpurple", 0xFF9370DB);
        COLORS.put("mediumseagreen", 0xFF3CB371);
        COLORS.put("mediumslateblue", 0xFF7B68EE);
        COLORS.put("mediumspringgreen", 0xFF00FA9A);
        COLORS.put("mediumturquoise", 0xFF48D1CC);
        COLORS.put("mediumvioletred", 0xFFC71585);
        COLORS.put("midnightblue", 0xFF191970);
        COLORS.put("mintcream", 0xFFF5FFFA);
        COLORS.put("mistyrose", 0xFFFFE4E1);
        COLORS.put("moccasin", 0xFFFFE4B5);
        COLORS.put("navajowhite", 0xFFFFDEAD);
        COLORS.put("navy", 0xFF000080);
        COLORS.put("oldlace", 0xFFFDF5E6);
        COLORS.put("olive", 0xFF808000);
        COLORS.put("olivedrab", 0xFF6B8E23);
        COLORS.put("orange", 0xFFFFA500);
        COLORS.put("orangered", 0xFFFF4500);
        COLORS.put("orchid", 0xFFDA70D6);
        COLORS.put("palegoldenrod", 0xFFEEE8AA);
        COLORS.put("palegreen", 0xFF98FB98);
        COLORS.put("paleturquoise", 0xFFAFEEEE);
        COLORS.put("palevioletred", 0xFFDB7093);
        COLORS.put("papayawhip", 0xFFFFEFD5);
        COLORS.put("peachpuff", 0xFFFFDAB9);
        COLORS.put("peru", 0xFFCD853F);
        COLORS.put("pink", 0xFFFFC0CB);
        COLORS.put("plum", 0xFFDDA0DD);
        COLORS.put("powderblue", 0xFFB0E0E6);
        COLORS.put("purple", 0xFF800080);
        COLORS.put("rebeccapurple", 0xFF663399);
        COLORS.put("red", 0xFFFF0000);
        COLORS.put("rosybrown", 0xFFBC8F8F);
        COLORS.put("royalblue", 0xFF4169E1);
        COLORS.put("saddlebrown", 0xFF8B4513);
        COLORS.put("salmon", 0xFFFA8072);
        COLORS.put("sandybrown", 0xFFF4A460);
        COLORS.put("seagreen", 0xFF2E8B57);
        COLORS.put("seashell", 0xFFFFF5EE);
        COLORS.put("sienna", 0xFFA0522D);
        COLORS.put("silver", 0xFFC0C0C0);
        COLORS.put("skyblue", 0xFF87CEEB);
        COLORS.put("slateblue", 0xFF6A5ACD);
        COLORS.put("slategray", 0xFF708090);
        COLORS.put("snow", 0xFFFFFAFA);
        COLORS.put("springgreen", 0xFF00FF7F);
        COLORS.put("steelblue", 0xFF4682B4);
        COLORS.put("tan", 0xFFD2B48C);
        COLORS.put("teal", 0xFF008080);
        COLORS.put("thistle", 0xFFD8BFD8);
        COLORS.put("tomato", 0xFFFF6347);
        COLORS.put("turquoise", 0xFF40E0D0);
        COLORS.put("violet", 0xFFEE82EE);
        COLORS.put("wheat", 0xFFF5DEB3);
        COLORS.put("white", 0xFFFFFFFF);
        COLORS.put("whitesmoke", 0xFFF5F5F5);
        COLORS.put("yellow", 0xFFFFFF00);
        COLORS.put("yellowgreen", 0xFF9ACD32);
    }

    @SuppressWarnings("SpellCheckingInspection")
    public Processor(String sHtml) {
        // Jsoup wraps the fragment in a full document, so taking body() leaves an element whose
        // children are exactly the fragment's top-level nodes.
        mDocument = Jsoup.parseBodyFragment(sHtml).body();
    }

    /**
     * Lets the code branch add a newline for a block or br child only when the collected text does
     * not already end in one, so consecutive breaks collapse into one line break. An empty builder
     * also gets no newline.
     */
    private static boolean lastCharIsBreakLine(StringBuilder sb) {
        return sb.length() != 0 && sb.charAt(sb.length() - 1) == '\n';
    }

    /**
     * Counts code as a block in addition to what Jsoup reports, so toSpannable breaks the line
     * before and after code output.
     */
    private static boolean isBlock(Element e) {
        return e.isBlock() || "code".equals(e.tagName());
    }

    // Text after the first character is read as a hex number when it is digits only, or hex
    // digits after a leading "#", otherwise the whole value is looked up as a colour name; black
    // is the fallback.
    @ColorInt
    private int processColor(String e) {
        int value;
        // The first character is always dropped. An empty value leaves nothing to parse and
        // falls back to black.
        String hex = e.isEmpty() ? "" : e.substring(1);
        if (TextUtils.isDigitsOnly(hex) || (e.startsWith("#") && hex.matches("[0-9a-fA-F]+"))) {
            try {
                // Only hex digits reach this point. A value over 0x7FFFFFFF, such as
                // "99999999", throws and falls back to black.
                value = Integer.parseInt(hex, 16);
            } catch (Exception ex) {
                value = 0xFF000000;
            }

            // Values with a zero alpha byte are made opaque: "#00ff00" parses to 0x0000FF00 and
            // becomes 0xFF00FF00, while "#7f00ff00" keeps its 0x7F alpha.
            value = (value & 0xFF000000) == 0x00000000 ? 0xFF000000 | value : value;
        } else {
            Integer intValue = Processor.COLORS.get(e);
            value = intValue != null ? intValue : 0xFF000000;
        }

        return value;
    }

    /**
     * Applies formatting to s, which holds exactly this element's rendered text, so every span
     * here covers the range from 0 to len. Spans that children already set were copied in when
     * their text was appended, so outer formatting stacks on top of them.
     */
    private void setSpans(Element e, SpannableStringBuilder s, ImageHandler h) {
        // Length is taken before anything is appended, so the quote span below covers the
        // element's content but not the two spaces and newline added after it.
        int len = s.length();
        final String tagName = e.nodeName();
        final String style = e.attr("style");

        if (tagName.equals("a")) {
            String href = e.attr("href");
            // The href passes through Toolkit.linksReplace before it becomes the link target. An
            // anchor without href passes an empty string.
            s.setSpan(new URLSpan(Toolkit.linksReplace(href)), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (tagName.equals("b") || tagName.equals("strong")) {
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (tagName.equals("i") || tagName.equals("em")) {
            s.setSpan(new StyleSpan(Typeface.ITALIC), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (tagName.equals("u")) {
            s.setSpan(new UnderlineSpan(), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (tagName.equals("s")) {
            s.setSpan(new StrikethroughSpan(), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (tagName.equals("font")) {
            if (e.hasAttr("color")) {
                s.setSpan(new ForegroundColorSpan(processColor(e.attr("color"))), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (!TextUtils.isEmpty(style)) {
            // Names are trimmed, values are not. A later duplicate declaration overwrites an
            // earlier one, and empty values are skipped.
            String[] stylers = style.split(";");
            Map<String, String> map = new HashMap<>();

            for (String styler : stylers) {
                String[] split = styler.split(":", 2);
                if (split.length == 2 && !TextUtils.isEmpty(split[1])) {
                    map.put(split[0].trim(), split[1]);
                }
            }

            if (map.containsKey("color")) {
                s.setSpan(new ForegroundColorSpan(processColor(map.get("color"))), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (map.containsKey("background-color")) {
                // Block elements take ParagraphBackgroundSpan; inline ones take the standard
                // BackgroundColorSpan, which colours only behind the text.
                if (e.isBlock()) {
                    s.setSpan(new ParagraphBackgroundSpan(processColor(map.get("background-color")), 0xFFFFFFFF), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    s.setSpan(new BackgroundColorSpan(processColor(map.get("background-color"))), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        // An element with both the quote and spo_text classes gets no quote span or padding. The
        // quote span uses a fixed grey.
        if (e.hasClass("quote") && !e.hasClass("spo_text")) {
            s.append("  ");
            s.setSpan(new SpacesQuoteSpan(0xFF999999), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.append("\n");
        }

        // A spoiler container is collapsed to its description: the trimmed text of the first
        // spo_desc element, or the spoiler string resource when there is none. The first spo_text
        // element is converted now, with the same image handler, to fill the dialog later. An
        // exception in either lookup keeps that default.
        if (e.hasClass("spo_all")) {
            Elements el;

            String descF = SpacesApp.Companion.s(R.string.spoiler);
            try {
                el = e.getElementsByClass("spo_desc");
                if (!el.isEmpty()) {
                    descF = el.get(0).text().trim();
                }
            } catch (Exception ignored) {
            }

            CharSequence textF = "";
            try {
                el = e.getElementsByClass("spo_text");
                if (!el.isEmpty()) {
                    textF = toSpannable(el.get(0), h);
                }
            } catch (Exception ignored) {
            }

            // Clearing discards the container's rendered text, including the spoiler body and
            // description. It is replaced by the description alone under a clickable span.
            s.clear();
            s.append(descF);
            final CharSequence text = textF;
            final String desc = descF;
            s.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // The dialog needs the activity that is current at tap time; if there is none,
                    // the tap does nothing.
                    AppActivity activity = SpacesApp.Companion.getInstance().getCurrentActivity();
                    if (activity != null) {
                        AnimatedTextView t = new AnimatedTextView(activity);
                        t.setText(text);
                        t.setMovementMethod(LinkMovementMethod.getInstance());

                        FrameLayout fl = new FrameLayout(activity);
                        // The 32 goes straight to setMargins, so it is in pixels, not
                        // density-independent units.
                        final float mg = 32;
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins((int) mg, (int) mg, (int) mg, (int) mg);
                        lp.gravity = Gravity.CENTER;
                        fl.addView(t, lp);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Spaces_Dialog).setView(fl).setTitle(desc);
                        builder.create().show();
                    }
                }
            }, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Can be called repeatedly. Each call walks the whole tree again and issues fresh image
     * requests through h.
     */
    public CharSequence getSpannable(ImageHandler h) {
        return toSpannable(mDocument, h);
    }

    /**
     * Recursively renders one element. br, img and code return early, so they never reach
     * setSpans. Every other element renders its children first and then gets its own spans.
     */
    public CharSequence toSpannable(Element e, ImageHandler h) {
        final String nn = e.nodeName();

        if (nn.equals("br")) {
            return "\n";
        }

        // An img is one replacement character. Its span is set only when the handler invokes the
        // listener, which may happen before this returns or later. With an empty src the character
        // stays bare, and a path containing "/st/" gets the STICKER tag.
        if (nn.equals("img")) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // Object replacement character, later covered by the image span
            sb.append("\uFFFC");
            String path = e.attr("src");

            if (!TextUtils.isEmpty(path)) {
                h.setOnGetDrawableListener(path, d -> {
                    TagImageSpan span = new TagImageSpan(d, path);
                    if (path.contains("/st/")) {
                        span.setTag(STICKER);
                    }

                    sb.setSpan(span, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                });
            }

            return sb;
        }

        // Builds the code text from direct text nodes and keeps their raw whitespace. A child
        // element contributes no text of its own, only a newline when it is a block or br; for
        // "a<br>b" the text is "a\nb".
        if (nn.equals("code")) {
            ThemeDefault theme = new ThemeDefault();
            StringBuilder builder = new StringBuilder();
            for (Node node : e.childNodes()) {
                if (node instanceof Element) {
                    Element el = (Element) node;
                    if ((el.isBlock() || el.tag().getName().equals("br")) && !lastCharIsBreakLine(builder)) {
                        builder.append('\n');
                    }
                } else if (node instanceof TextNode) {
                    builder.append(((TextNode) node).getWholeText());
                }
            }

            // Trimming happens before parsing, so result offsets index into this trimmed string.
            // Without data-lang the parser is told "c".
            String htmlF = builder.toString().trim();
            PrettifyParser parser = new PrettifyParser();
            String langF = e.attr("data-lang");
            List<ParseResult> result = parser.parse(TextUtils.isEmpty(langF) ? "c" : langF, htmlF);

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            for (ParseResult res : result) {
                // Only the first style key of each result chooses its style. Substrings are
                // appended in result order, and each colour is forced opaque by OR-ing in the
                // alpha byte.
                String type = res.getStyleKeys().get(0);

                int start = res.getOffset();
                int end = start + res.getLength();

                String substring = htmlF.substring(start, end);
                Style style = theme.getStyle(type);
                int fL = ssb.length();

                ssb.append(substring);
                int sL = ssb.length();
                ssb.setSpan(new ForegroundColorSpan(0xFF000000 | style.getColor()), fL, sL, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Typeface.NORMAL is 0, so plain styles add no StyleSpan.
                if (style.getTypeface() > 0) {
                    ssb.setSpan(new StyleSpan(style.getTypeface()), fL, sL, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            return ssb;
        }

        SpannableStringBuilder s = new SpannableStringBuilder();
        Element p = null;

        // An element with no child elements uses e.text(), which normalises whitespace, and turns
        // web URLs in it into URL spans.
        if (e.children().isEmpty()) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(e.text());
            Linkify.addLinks(ssb, Linkify.WEB_URLS);

            s.append(ssb);
        } else {
            for (Node node : e.childNodes()) {
                CharSequence newChar;

                if (node instanceof Element) {
                    Element ce = (Element) node;
                    newChar = toSpannable(ce, h);

                    // p is the last element child; text nodes never update it. After a block
                    // element, the next element's output moves to a new line unless it already
                    // starts with one, so "<div>a</div><span>b</span>" gives "a\nb".
                    if (p != null && isBlock(p) && newChar.length() > 0 && newChar.charAt(0) != '\n') {
                        s.append('\n');
                    }
                    // A block child also starts on a fresh line when something precedes it, so
                    // "<span>x</span><div>y</div>" gives "x\ny". At the very start nothing is
                    // added.
                    if (isBlock(ce) && s.length() > 0 && s.charAt(s.length() - 1) != '\n') {
                        s.append('\n');
                    }

                    s.append(newChar);
                    p = ce;
                } else if (node instanceof TextNode) {
                    TextNode tn = (TextNode) node;
                    // Each text node between elements is linkified on its own, and tn.text()
                    // normalises whitespace as in the leaf case.
                    SpannableStringBuilder ssb = new SpannableStringBuilder(tn.text());
                    Linkify.addLinks(ssb, Linkify.WEB_URLS);

                    s.append(ssb);
                }
            }
        }

        // Elements with no child nodes, such as an empty b, get no formatting, quote or spoiler
        // handling.
        if (!e.childNodes().isEmpty()) {
            setSpans(e, s, h);
        }

        return s;
    }

    /**
     * Supplies drawables for img sources. An implementation must call the listener with a drawable
     * for the span to be set, and may do so synchronously or later. The span lands on the builder
     * returned for that image.
     */
    public interface ImageHandler {
        void setOnGetDrawableListener(String path, ImageHandler.OnGetDrawableListener l);

        interface OnGetDrawableListener {
            void onGetDrawable(Drawable drawable);
        }
    }

    /**
     * Resolves images for one TextView: a bundled GIF first, then the picture at the path. Every
     * drawable is scaled by the display's scaled density.
     */
    public static class SimpleImageHandler implements ImageHandler {
        /**
         * Read once when the class loads, so density changes after that are not reflected.
         */
        private static float scaledDensity = SpacesApp.Companion.getInstance().getResources().getDisplayMetrics().scaledDensity;

        private TextView tText;
        /**
         * Holds the most recent target. Each main-thread load replaces it, so only the latest
         * pending target is referenced here.
         */
        private Target mTarget;

        public SimpleImageHandler(TextView t) {
            tText = t;
        }

        @Override
        public void setOnGetDrawableListener(String path, ImageHandler.OnGetDrawableListener l) {
            // Only the file name is used to look for a matching GIF under the sm asset folder. An
            // IOException, including a missing asset, falls through to loading the full path.
            String name = new File(path).getName();
            Drawable d;
            try {
                d = new GifDrawable(SpacesApp.Companion.getInstance().getAssets().open("sm/" + name));
            } catch (IOException e) {
                LevelListDrawable lList = new LevelListDrawable();
                d = lList;
                // On the main thread the picture loads asynchronously: an empty LevelListDrawable
                // is returned at once and filled in when the bitmap arrives. On other threads the
                // bitmap is fetched synchronously.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    mTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            if (lList != null && lList instanceof LevelListDrawable) {
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(SpacesApp.Companion.getInstance().getResources(), bitmap);
                                // The bitmap becomes level 1, and the drawable is resized to the
                                // bitmap size times scaledDensity; a 24x24 bitmap at 2.0 becomes
                                // 48x48.
                                lList.addLevel(1, 1, bitmapDrawable);
                                lList.setBounds(0, 0, Math.round(bitmap.getWidth() * scaledDensity), Math.round(bitmap.getHeight() * scaledDensity));
                                lList.setLevel(1);
                                if (tText != null) {
                                    // Setting the same text again makes the TextView lay out and
                                    // redraw with the image's new size. It is posted so that it
                                    // runs on the view's thread.
                                    tText.post(() -> {
                                        tText.setText(tText.getText());
                                    });
                                }
                            }
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        }
                    };

                    SpacesApp.Companion.loadPictureWithCommand(path, mTarget);
                } else {
                    d = new BitmapDrawable(SpacesApp.Companion.getInstance().getResources(), SpacesApp.Companion.getPictureByUrl(path));
                }
            }

            // Bounds are the intrinsic size times scaledDensity, so a 20x20 GIF at 3.0 becomes
            // 60x60.
            d.setBounds(0, 0, Math.round(d.getIntrinsicWidth() * scaledDensity), Math.round(d.getIntrinsicHeight() * scaledDensity));
            // The listener is called synchronously on every path, so toSpannable sets the image
            // span before it returns. In the asynchronous case the same drawable grows later.
            l.onGetDrawable(d);
        }
    }
}
