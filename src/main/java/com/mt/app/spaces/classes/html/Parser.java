/*
 * Wraps a native HTML parser from the gumbo library. The constructor hands the source string to
 * native code, keeps the string handle it returns, and parses that into a tree handle. getRoot
 * wraps the tree's root pointer as an Element, and ParentElement subclasses build child wrappers
 * on demand through createElement, which picks the subclass from the native node type. Every
 * wrapper keeps a native pointer and reads names, text and attributes through static native calls,
 * caching decoded UTF-8 strings and child arrays after the first request. close passes the tree
 * handle to nDestroy at most once.
 */
package com.mt.app.spaces.classes.html;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * An instance owns two native handles for its whole life. Every Element built from it reads
 * through its own node pointer, and Element.toString also needs this parser's string handle.
 */
public class Parser {
    static {
        // Runs once when the class is first initialised, so all native methods below are bound
        // before any call; if the library cannot be loaded, class initialisation fails here.
        System.loadLibrary("gumbo");
    }

    /**
     * Tag codes from TAG that isBlock reports as block-level; for example 39 is TAG.DIV and 26 is
     * TAG.P. The (short) casts matter: plain int literals would box to Integer, and
     * contains(Short) from isBlock would then never match.
     */
    private static final HashSet<Short> BLOCK_TAGS = new HashSet<>(Arrays.asList((short) 1, (short) 2, (short) 11,
            (short) 130, (short) 8, (short) 9, (short) 7, (short) 6, (short) 5, (short) 3, (short) 129,
            (short) 131, (short) 13, (short) 14, (short) 15, (short) 22, (short) 23, (short) 24, (short) 26,
            (short) 16, (short) 17, (short) 18, (short) 19, (short) 20, (short) 21, (short) 31, (short) 30,
            (short) 28, (short) 39, (short) 29, (short) 27, (short) 25, (short) 36, (short) 37, (short) 106,
            (short) 107, (short) 69, (short) 70, (short) 44, (short) 33, (short) 34, (short) 35, (short) 32,
            (short) 96, (short) 97, (short) 101, (short) 102, (short) 100, (short) 98, (short) 99, (short) 103,
            (short) 105, (short) 104, (short) 77, (short) 78, (short) 81, (short) 121, (short) 123, (short) 137,
            (short) 10, (short) 12, (short) 38,
            (short) 93, (short) 84, (short) 51));

    /**
     * Native handle from nLoadString, needed both by nLoad and by Element.toString.
     */
    private final long mStringHandler;
    /**
     * Native parse result from nLoad; getRoot reads from it and close destroys it.
     */
    private final long mHandler;
    /**
     * Set by the first close so later calls do not pass the same handle to nDestroy again.
     */
    private boolean mClosed;

    private static native long nLoadString(String chunk);

    private static native long nLoad(long strHandler);

    private static native byte nGetNodeType(long ptr);

    private static native long nGetRoot(long ptr);

    public static native byte[] nClearSpaces(String chunk);

    public static native byte[] nBreaksToSpaces(String chunk);

    private static native void nDestroy(long ptr);

    private static native short nGetTag(long ptr);

    private static native boolean nHasDoctype(long ptr);

    private static native boolean nHasClass(long ptr, String className);

    private static native long[] nGetTagChildren(long ptr);

    private static native byte[] nGetDocumentName(long ptr);

    private static native byte[] nGetPublicIdentifier(long ptr);

    private static native byte[] nGetSystemIdentifier(long ptr);

    private static native byte[] nGetText(long ptr);

    private static native byte nGetAttributeNamespace(long ptr);

    private static native byte[] nGetAttributeName(long ptr);

    private static native byte[] nGetAttributeValue(long ptr);

    private static native long[] nGetAttributes(long ptr);

    private static native long[] nGetTagChildrenByClass(long ptr, String className);

    private static native long[] nGetDocChildren(long ptr);

    private static native byte[] nGetTagName(long ptr);

    private static native byte[] nGetNodeText(long ptr);

    private static native byte[] nToString(long sPtr, long nPtr);

    /**
     * Order matters: nLoad takes the handle returned by nLoadString, so the string must be loaded
     * first.
     */
    public Parser(String chunk) {
        mStringHandler = nLoadString(chunk);
        mHandler = nLoad(mStringHandler);
    }

    /**
     * Maps a NODE_TYPE code to its wrapper subclass; for example a native type of 2 (ELEMENT)
     * yields a TagElement. Any code outside the seven cases returns null, so callers that build
     * arrays can end up with null entries.
     */
    public static Element createElement(Parser parser, long handler, int type, ParentElement parentElement) {
        Element result = null;
        switch (type) {
            case NODE_TYPE.WHITESPACE:
                result = new WhitespaceElement(parser, handler, parentElement);
                break;
            case NODE_TYPE.ELEMENT:
                result = new TagElement(parser, handler, parentElement);
                break;
            case NODE_TYPE.TEXT:
                result = new TextElement(parser, handler, parentElement);
                break;
            case NODE_TYPE.TEMPLATE:
                result = new TemplateElement(parser, handler, parentElement);
                break;
            case NODE_TYPE.DOCUMENT:
                result = new DocumentElement(parser, handler, parentElement);
                break;
            case NODE_TYPE.COMMENT:
                result = new CommentElement(parser, handler, parentElement);
                break;
            case NODE_TYPE.CDATA:
                result = new CDataElement(parser, handler, parentElement);
                break;
        }
        return result;
    }

    /**
     * Builds a new root wrapper on each call with no parent, so cached children from an earlier
     * root are not reused.
     */
    public Element getRoot() {
        long nPtr = nGetRoot(mHandler);
        return createElement(this, nPtr, nGetNodeType(nPtr), null);
    }

    /**
     * Only the tree handle goes to nDestroy; the mClosed flag makes repeated calls harmless.
     */
    public void close() {
        if (!mClosed) {
            mClosed = true;
            nDestroy(mHandler);
        }
    }

    public static class TextElement extends AbstractTextElement {
        TextElement(Parser parser, long handler, ParentElement parentElement) {
            super(parser, handler, NODE_TYPE.TEXT, parentElement);
        }
    }

    /**
     * Element node with lazily built caches: children, tag name, attributes, class set and an
     * attribute map, each filled on first use and then reused.
     */
    public static class TagElement extends ParentElement {
        private Element[] mChildren;
        private String mTagName;
        private Attribute[] mAttributes;
        private Set<String> mClasses;
        private HashMap<String, String> mAttributesMap;

        TagElement(Parser parser, long handler, ParentElement parentElement) {
            super(parser, handler, NODE_TYPE.ELEMENT, parentElement);
        }

        /**
         * Builds the map from getAttributes, so it also fills the attribute array cache. With
         * duplicate names the later put overwrites, so the last attribute with a given name wins.
         */
        private void createAttributesMap() {
            mAttributesMap = new HashMap<>();
            for (Attribute attr : getAttributes()) {
                mAttributesMap.put(attr.getName(), attr.getValue());
            }
        }

        /**
         * Returns null when the attribute is absent; the map is built on the first call to attr or
         * hasAttr.
         */
        public String attr(String attrName) {
            if (mAttributesMap == null) {
                createAttributesMap();
            }
            return mAttributesMap.get(attrName);
        }

        /**
         * Wraps each native attribute pointer in native order; the array is created once and the
         * same instance is returned afterwards.
         */
        public Attribute[] getAttributes() {
            if (mAttributes == null) {
                long[] aHandlers = nGetAttributes(mHandler);
                mAttributes = new Attribute[aHandlers.length];
                int i = 0;
                for (long aPtr : aHandlers) {
                    mAttributes[i] = new Attribute(aPtr);
                    i++;
                }
            }
            return mAttributes;
        }

        @Override
        public Element[] getChildren() {
            // Children get this tag as parent, and the array is kept so repeated calls return the
            // same wrappers.
            if (mChildren == null) {
                mChildren = createElements(nGetTagChildren(mHandler));
            }
            return mChildren;
        }

        /**
         * Splits the class attribute on runs of whitespace: class="a  b" gives {"a", "b"}. A value
         * with leading whitespace such as " a" also adds an empty string, because split keeps a
         * leading empty token.
         */
        public Set<String> getClasses() {
            if (mClasses == null) {
                mClasses = new HashSet<>();
                String classAttr = attr("class");
                if (classAttr != null) {
                    for (String className : classAttr.split("\\s+")) {
                        mClasses.add(className);
                    }
                }
            }
            return mClasses;
        }

        /**
         * A null or empty name returns an empty array without calling native code. Results are not
         * cached, so each call wraps fresh TagElements parented to this element.
         */
        public TagElement[] getElementsByClass(String cl) {
            if (TextUtils.isEmpty(cl)) {
                return new TagElement[0];
            }
            return createTagElements(nGetTagChildrenByClass(mHandler, cl));
        }

        /**
         * Native tag code, comparable with the TAG constants; read from native code on every call.
         */
        public short getTag() {
            return nGetTag(mHandler);
        }

        public String getTagName() {
            if (mTagName == null) {
                try {
                    byte[] bytes = nGetTagName(mHandler);
                    // Decoded as UTF-8; the catch only runs if that charset were unsupported,
                    // leaving an empty name.
                    mTagName = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    mTagName = "";
                }
            }
            return mTagName;
        }

        /**
         * True only when the attribute exists, since attribute values decoded by getValue are
         * never null.
         */
        public boolean hasAttr(String attrName) {
            if (mAttributesMap == null) {
                createAttributesMap();
            }
            return mAttributesMap.get(attrName) != null;
        }

        /**
         * Asks native code directly, so this does not use or fill the set built by getClasses.
         */
        public boolean hasClass(String className) {
            return nHasClass(mHandler, className);
        }

        public boolean isBlock() {
            // getTag's short is autoboxed to Short, which matches the Short keys of BLOCK_TAGS.
            return BLOCK_TAGS.contains(getTag());
        }

        @Override
        public boolean isEmpty() {
            // Calling getChildren here loads and caches the child wrappers as a side effect.
            return getChildren().length == 0;
        }

        /**
         * Holds only a native attribute pointer, with no link back to its parser or tag; name and
         * value are decoded once and cached.
         */
        public static class Attribute {
            private long mHandler;
            private String mName;
            private String mValue;

            public Attribute(long handler) {
                mHandler = handler;
            }

            public String getName() {
                if (mName == null) {
                    try {
                        byte[] bytes = nGetAttributeName(mHandler);
                        mName = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        mName = "";
                    }
                }
                return mName;
            }

            /**
             * Native namespace byte widened to long, for comparison with the NAMESPACE codes; it
             * is not cached.
             */
            public long getNamespace() {
                return nGetAttributeNamespace(mHandler);
            }

            public String getValue() {
                if (mValue == null) {
                    try {
                        byte[] bytes = nGetAttributeValue(mHandler);
                        mValue = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        mValue = "";
                    }
                }
                return mValue;
            }

            @Override
            public String toString() {
                // Formats as name=value with no quoting, e.g. href=/a.
                return getName() + "=" + getValue();
            }
        }
    }

    /**
     * Document node: children come from nGetDocChildren rather than nGetTagChildren, and the
     * doctype strings are decoded once and cached.
     */
    public static class DocumentElement extends ParentElement {
        private Element[] mChildren;
        private String mDocumentName;
        private String mPublicIdentifier;
        private String mSystemIdentifier;

        DocumentElement(Parser parser, long handler, ParentElement parentElement) {
            super(parser, handler, NODE_TYPE.ELEMENT, parentElement);
        }

        @Override
        public Element[] getChildren() {
            if (mChildren == null) {
                mChildren = createElements(nGetDocChildren(mHandler));
            }
            return mChildren;
        }

        /**
         * Each doctype getter below decodes the native bytes as UTF-8 on first call and falls back
         * to an empty string if that encoding is rejected.
         */
        public String getDocumentName() {
            if (mDocumentName == null) {
                try {
                    byte[] bytes = nGetDocumentName(mHandler);
                    mDocumentName = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    mDocumentName = "";
                }
            }
            return mDocumentName;
        }

        public String getPublicIdentifier() {
            if (mPublicIdentifier == null) {
                try {
                    byte[] bytes = nGetPublicIdentifier(mHandler);
                    mPublicIdentifier = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    mPublicIdentifier = "";
                }
            }
            return mPublicIdentifier;
        }

        public String getSystemIdentifier() {
            if (mSystemIdentifier == null) {
                try {
                    byte[] bytes = nGetSystemIdentifier(mHandler);
                    mSystemIdentifier = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    mSystemIdentifier = "";
                }
            }
            return mSystemIdentifier;
        }

        /**
         * Read from native code on each call and not cached.
         */
        public boolean hasDoctype() {
            return nHasDoctype(mHandler);
        }

        @Override
        public boolean isEmpty() {
            return getChildren().length == 0;
        }
    }

    /**
     * Base wrapper around one native node pointer. The parent is fixed at construction, while
     * mType and mHandler are package-visible so subclasses and the outer class can read them.
     */
    public abstract static class Element {
        private final ParentElement mParentElement;
        int mType;
        long mHandler;
        Parser mParser;

        /**
         * Cache for getText; AbstractTextElement keeps its own separate cache, since this field is
         * private.
         */
        private String mText;

        Element(Parser parser, long handler, int type, ParentElement parentElement) {
            mParser = parser;
            mHandler = handler;
            mType = type;
            mParentElement = parentElement;
        }

        /**
         * Queries native code on every call instead of returning the stored mType.
         */
        public int getNodeType() {
            return nGetNodeType(mHandler);
        }

        public ParentElement getParent() {
            return mParentElement;
        }

        /**
         * Uses nGetNodeText for nodes that have no text of their own; AbstractTextElement
         * overrides this with nGetText.
         */
        public String getText() {
            if (mText == null) {
                try {
                    byte[] bytes = nGetNodeText(mHandler);
                    mText = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    mText = "";
                }
            }
            return mText;
        }

        /**
         * Not cached: each call asks native code, passing the parser's string handle together with
         * this node's pointer.
         */
        @Override
        public String toString() {
            try {
                byte[] bytes = nToString(mParser.mStringHandler, mHandler);
                return new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }
    }

    public static class CommentElement extends AbstractTextElement {
        CommentElement(Parser parser, long handler, ParentElement parentElement) {
            super(parser, handler, NODE_TYPE.COMMENT, parentElement);
        }
    }

    public static class CDataElement extends AbstractTextElement {
        CDataElement(Parser parser, long handler, ParentElement parentElement) {
            super(parser, handler, NODE_TYPE.CDATA, parentElement);
        }
    }

    public static class TemplateElement extends AbstractTextElement {
        TemplateElement(Parser parser, long handler, ParentElement parentElement) {
            super(parser, handler, NODE_TYPE.TEMPLATE, parentElement);
        }
    }

    public static class WhitespaceElement extends AbstractTextElement {
        WhitespaceElement(Parser parser, long handler, ParentElement parentElement) {
            super(parser, handler, NODE_TYPE.WHITESPACE, parentElement);
        }
    }

    /**
     * Node that can hold children; the two helpers turn native pointer arrays into wrappers
     * parented to this element.
     */
    public abstract static class ParentElement extends Element {
        ParentElement(Parser parser, long handler, int type, ParentElement parentElement) {
            super(parser, handler, type, parentElement);
        }

        /**
         * Result has the same length as hList and keeps native order; each node's type is read
         * from native code to pick the subclass.
         */
        protected Element[] createElements(long[] hList) {
            Element[] result = new Element[hList.length];
            int i = 0;
            for (long h : hList) {
                byte nodeType = nGetNodeType(h);
                result[i] = createElement(mParser, h, nodeType, this);
                i++;
            }
            return result;
        }

        /**
         * Only handles whose native type is ELEMENT are wrapped, written from index 0 upward; i
         * counts the wrappers stored so far.
         */
        protected TagElement[] createTagElements(long[] hList) {
            TagElement[] result = new TagElement[hList.length];
            int i = 0;
            for (long h : hList) {
                byte nodeType = nGetNodeType(h);
                if (nodeType == NODE_TYPE.ELEMENT) {
                    result[i] = (TagElement) createElement(mParser, h, nodeType, this);
                    i++;
                }
            }
            return result;
        }

        public abstract Element[] getChildren();

        public abstract boolean isEmpty();
    }

    /**
     * Base for leaf nodes whose content comes from nGetText; the decoded string is cached after
     * the first call.
     */
    public static abstract class AbstractTextElement extends Element {
        private String mText;

        AbstractTextElement(Parser parser, long handler, int type, ParentElement parentElement) {
            super(parser, handler, type, parentElement);
        }

        @Override
        public String getText() {
            if (mText == null) {
                try {
                    byte[] bytes = nGetText(mHandler);
                    mText = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    mText = "";
                }
            }
            return mText;
        }
    }

    /**
     * Node type codes that must match the bytes returned by nGetNodeType, since createElement
     * switches on them.
     */
    public interface NODE_TYPE {
        byte DOCUMENT = 1;
        byte ELEMENT = 2;
        byte TEXT = 3;
        byte CDATA = 4;
        byte COMMENT = 5;
        byte WHITESPACE = 6;
        byte TEMPLATE = 7;
    }

    /**
     * Attribute namespace codes, for comparison with Attribute.getNamespace.
     */
    public interface NAMESPACE {
        byte NONE = 1;
        byte XLINK = 2;
        byte XML = 3;
        byte XMLNS = 4;
    }

    /**
     * Tag codes returned by getTag; the values listed in BLOCK_TAGS are drawn from these.
     */
    public interface TAG {
        short HTML = 1;
        short HEAD = 2;
        short TITLE = 3;
        short BASE = 4;
        short LINK = 5;
        short META = 6;
        short STYLE = 7;
        short SCRIPT = 8;
        short NOSCRIPT = 9;
        short TEMPLATE = 10;
        short BODY = 11;
        short ARTICLE = 12;
        short SECTION = 13;
        short NAV = 14;
        short ASIDE = 15;
        short H1 = 16;
        short H2 = 17;
        short H3 = 18;
        short H4 = 19;
        short H5 = 20;
        short H6 = 21;
        short HGROUP = 22;
        short HEADER = 23;
        short FOOTER = 24;
        short ADDRESS = 25;
        short P = 26;
        short HR = 27;
        short PRE = 28;
        short BLOCKQUOTE = 29;
        short OL = 30;
        short UL = 31;
        short LI = 32;
        short DL = 33;
        short DT = 34;
        short DD = 35;
        short FIGURE = 36;
        short FIGCAPTION = 37;
        short MAIN = 38;
        short DIV = 39;
        short A = 40;
        short EM = 41;
        short STRONG = 42;
        short SMALL = 43;
        short S = 44;
        short CITE = 45;
        short Q = 46;
        short DFN = 47;
        short ABBR = 48;
        short DATA = 49;
        short TIME = 50;
        short CODE = 51;
        short VAR = 52;
        short SAMP = 53;
        short KBD = 54;
        short SUB = 55;
        short SUP = 56;
        short I = 57;
        short B = 58;
        short U = 59;
        short MARK = 60;
        short RUBY = 61;
        short RT = 62;
        short RP = 63;
        short BDI = 64;
        short BDO = 65;
        short SPAN = 66;
        short BR = 67;
        short WBR = 68;
        short INS = 69;
        short DEL = 70;
        short IMAGE = 71;
        short IMG = 72;
        short IFRAME = 73;
        short EMBED = 74;
        short OBJECT = 75;
        short PARAM = 76;
        short VIDEO = 77;
        short AUDIO = 78;
        short SOURCE = 79;
        short TRACK = 80;
        short CANVAS = 81;
        short MAP = 82;
        short AREA = 83;
        short MATH = 84;
        short MI = 85;
        short MO = 86;
        short MN = 87;
        short MS = 88;
        short MTEXT = 89;
        short MGLYPH = 90;
        short MALIGNMARK = 91;
        short ANNOTATION_XML = 92;
        short SVG = 93;
        short FOREIGNOBJECT = 94;
        short DESC = 95;
        short TABLE = 96;
        short CAPTION = 97;
        short COLGROUP = 98;
        short COL = 99;
        short TBODY = 100;
        short THEAD = 101;
        short TFOOT = 102;
        short TR = 103;
        short TD = 104;
        short TH = 105;
        short FORM = 106;
        short FIELDSET = 107;
        short LEGEND = 108;
        short LABEL = 109;
        short INPUT = 110;
        short BUTTON = 111;
        short SELECT = 112;
        short DATALIST = 113;
        short OPTGROUP = 114;
        short OPTION = 115;
        short TEXTAREA = 116;
        short KEYGEN = 117;
        short OUTPUT = 118;
        short PROGRESS = 119;
        short METER = 120;
        short DETAILS = 121;
        short SUMMARY = 122;
        short MENU = 123;
        short MENUITEM = 124;
        short APPLET = 125;
        short ACRONYM = 126;
        short BGSOUND = 127;
        short DIR = 128;
        short FRAME = 129;
        short FRAMESET = 130;
        short NOFRAMES = 131;
        short ISINDEX = 132;
        short LISTING = 133;
        short XMP = 134;
        short NEXTID = 135;
        short NOEMBED = 136;
        short PLAINTEXT = 137;
        short RB = 138;
        short STRIKE = 139;
        short BASEFONT = 140;
        short BIG = 141;
        short BLINK = 142;
        short CENTER = 143;
        short FONT = 144;
        short MARQUEE = 145;
        short MULTICOL = 146;
        short NOBR = 147;
        short SPACER = 148;
        short TT = 149;
        short RTC = 150;
    }
}
