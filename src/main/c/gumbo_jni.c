/*
 * JNI glue of classes/html/Parser.java over Debian's libgumbo (HTML5 parser).
 * Handles are pointers passed as jlong; strings go back as UTF-8 byte arrays. Node types, tags and
 * attribute namespaces are gumbo's enum values plus one, as Parser.NODE_TYPE, TAG and NAMESPACE list them.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <gumbo.h>

#define FN(name) Java_com_mt_app_spaces_classes_html_Parser_##name
#define NODE(p) ((GumboNode *) (intptr_t) (p))

typedef struct {
    char *data;
    size_t length;
} Source;

static jbyteArray bytes(JNIEnv *env, const char *s, size_t length) {
    jbyteArray result = (*env)->NewByteArray(env, (jsize) length);
    if (length > 0) (*env)->SetByteArrayRegion(env, result, 0, (jsize) length, (const jbyte *) s);
    return result;
}

static jbyteArray cbytes(JNIEnv *env, const char *s) {
    return bytes(env, s ? s : "", s ? strlen(s) : 0);
}

/* The Java string as real UTF-8 (GetStringUTFChars gives modified UTF-8). */
static char *utf8(JNIEnv *env, jstring s, size_t *length) {
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray array = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    jsize n = (*env)->GetArrayLength(env, array);
    char *data = malloc((size_t) n + 1);
    (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *) data);
    data[n] = 0;
    *length = (size_t) n;
    return data;
}

static jlongArray handles(JNIEnv *env, void **items, size_t count) {
    jlongArray result = (*env)->NewLongArray(env, (jsize) count);
    for (size_t i = 0; i < count; i++) {
        jlong h = (jlong) (intptr_t) items[i];
        (*env)->SetLongArrayRegion(env, result, (jsize) i, 1, &h);
    }
    return result;
}

static int has_class(const GumboNode *node, const char *name) {
    if (node->type != GUMBO_NODE_ELEMENT && node->type != GUMBO_NODE_TEMPLATE) return 0;
    GumboAttribute *attr = gumbo_get_attribute(&node->v.element.attributes, "class");
    if (!attr) return 0;
    size_t n = strlen(name);
    const char *p = attr->value;
    while (*p) {
        while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r' || *p == '\f') p++;
        const char *start = p;
        while (*p && *p != ' ' && *p != '\t' && *p != '\n' && *p != '\r' && *p != '\f') p++;
        if ((size_t) (p - start) == n && n > 0 && strncmp(start, name, n) == 0) return 1;
    }
    return 0;
}

static const GumboVector *children(const GumboNode *node) {
    if (node->type == GUMBO_NODE_DOCUMENT) return &node->v.document.children;
    if (node->type == GUMBO_NODE_ELEMENT || node->type == GUMBO_NODE_TEMPLATE) return &node->v.element.children;
    return NULL;
}

typedef struct {
    void **items;
    size_t count, capacity;
} List;

static void push(List *list, void *item) {
    if (list->count == list->capacity) {
        list->capacity = list->capacity ? list->capacity * 2 : 8;
        list->items = realloc(list->items, list->capacity * sizeof(void *));
    }
    list->items[list->count++] = item;
}

static void find_by_class(const GumboNode *node, const char *name, List *found) {
    const GumboVector *kids = children(node);
    if (!kids) return;
    for (unsigned int i = 0; i < kids->length; i++) {
        GumboNode *child = kids->data[i];
        if (has_class(child, name)) push(found, child);
        find_by_class(child, name, found);
    }
}

typedef struct {
    char *data;
    size_t length, capacity;
} Buffer;

static void append(Buffer *b, const char *s, size_t n) {
    if (b->length + n + 1 > b->capacity) {
        b->capacity = (b->length + n + 1) * 2;
        b->data = realloc(b->data, b->capacity);
    }
    memcpy(b->data + b->length, s, n);
    b->length += n;
}

static void text_of(const GumboNode *node, Buffer *b) {
    const GumboVector *kids = children(node);
    if (!kids) {
        if (node->type != GUMBO_NODE_COMMENT) append(b, node->v.text.text, strlen(node->v.text.text));
        return;
    }
    for (unsigned int i = 0; i < kids->length; i++) text_of(kids->data[i], b);
}

/* Collapses each run of white space to one space and trims both ends. */
JNIEXPORT jbyteArray JNICALL FN(nClearSpaces)(JNIEnv *env, jclass cls, jstring chunk) {
    size_t n;
    char *s = utf8(env, chunk, &n), *out = malloc(n + 1);
    size_t k = 0;
    int space = 0;
    for (size_t i = 0; i < n; i++) {
        char c = s[i];
        if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
            space = 1;
        } else {
            if (space && k > 0) out[k++] = ' ';
            space = 0;
            out[k++] = c;
        }
    }
    jbyteArray result = bytes(env, out, k);
    free(s);
    free(out);
    return result;
}

/* Turns each line break (\r\n, \n or \r) into one space. */
JNIEXPORT jbyteArray JNICALL FN(nBreaksToSpaces)(JNIEnv *env, jclass cls, jstring chunk) {
    size_t n;
    char *s = utf8(env, chunk, &n), *out = malloc(n + 1);
    size_t k = 0;
    for (size_t i = 0; i < n; i++) {
        if (s[i] == '\r' && i + 1 < n && s[i + 1] == '\n') i++;
        out[k++] = (s[i] == '\n' || s[i] == '\r') ? ' ' : s[i];
    }
    jbyteArray result = bytes(env, out, k);
    free(s);
    free(out);
    return result;
}

JNIEXPORT jlong JNICALL FN(nLoadString)(JNIEnv *env, jclass cls, jstring chunk) {
    Source *source = malloc(sizeof(Source));
    source->data = utf8(env, chunk, &source->length);
    return (jlong) (intptr_t) source;
}

JNIEXPORT jlong JNICALL FN(nLoad)(JNIEnv *env, jclass cls, jlong strHandler) {
    Source *source = (Source *) (intptr_t) strHandler;
    return (jlong) (intptr_t) gumbo_parse_with_options(&kGumboDefaultOptions, source->data, source->length);
}

JNIEXPORT void JNICALL FN(nDestroy)(JNIEnv *env, jclass cls, jlong ptr) {
    gumbo_destroy_output(&kGumboDefaultOptions, (GumboOutput *) (intptr_t) ptr);
}

/* The <body> element, which holds the parsed chunk (gumbo always builds html, head and body). */
JNIEXPORT jlong JNICALL FN(nGetRoot)(JNIEnv *env, jclass cls, jlong ptr) {
    GumboNode *html = ((GumboOutput *) (intptr_t) ptr)->root;
    const GumboVector *kids = &html->v.element.children;
    for (unsigned int i = 0; i < kids->length; i++) {
        GumboNode *child = kids->data[i];
        if (child->type == GUMBO_NODE_ELEMENT && child->v.element.tag == GUMBO_TAG_BODY) return (jlong) (intptr_t) child;
    }
    return (jlong) (intptr_t) html;
}

JNIEXPORT jbyte JNICALL FN(nGetNodeType)(JNIEnv *env, jclass cls, jlong ptr) {
    return (jbyte) (NODE(ptr)->type + 1);
}

JNIEXPORT jshort JNICALL FN(nGetTag)(JNIEnv *env, jclass cls, jlong ptr) {
    return (jshort) (NODE(ptr)->v.element.tag + 1);
}

JNIEXPORT jbyteArray JNICALL FN(nGetTagName)(JNIEnv *env, jclass cls, jlong ptr) {
    const GumboElement *e = &NODE(ptr)->v.element;
    if (e->tag != GUMBO_TAG_UNKNOWN) return cbytes(env, gumbo_normalized_tagname(e->tag));
    GumboStringPiece name = e->original_tag;
    gumbo_tag_from_original_text(&name);
    char *lower = malloc(name.length + 1);
    for (size_t i = 0; i < name.length; i++) {
        char c = name.data[i];
        lower[i] = (c >= 'A' && c <= 'Z') ? (char) (c - 'A' + 'a') : c;
    }
    jbyteArray result = bytes(env, lower, name.length);
    free(lower);
    return result;
}

JNIEXPORT jboolean JNICALL FN(nHasDoctype)(JNIEnv *env, jclass cls, jlong ptr) {
    return NODE(ptr)->v.document.has_doctype ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nHasClass)(JNIEnv *env, jclass cls, jlong ptr, jstring className) {
    const char *name = (*env)->GetStringUTFChars(env, className, NULL);
    int result = has_class(NODE(ptr), name);
    (*env)->ReleaseStringUTFChars(env, className, name);
    return result ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlongArray JNICALL FN(nGetTagChildren)(JNIEnv *env, jclass cls, jlong ptr) {
    const GumboVector *kids = &NODE(ptr)->v.element.children;
    return handles(env, kids->data, kids->length);
}

JNIEXPORT jlongArray JNICALL FN(nGetDocChildren)(JNIEnv *env, jclass cls, jlong ptr) {
    const GumboVector *kids = &NODE(ptr)->v.document.children;
    return handles(env, kids->data, kids->length);
}

JNIEXPORT jlongArray JNICALL FN(nGetTagChildrenByClass)(JNIEnv *env, jclass cls, jlong ptr, jstring className) {
    const char *name = (*env)->GetStringUTFChars(env, className, NULL);
    List found = {0};
    find_by_class(NODE(ptr), name, &found);
    (*env)->ReleaseStringUTFChars(env, className, name);
    jlongArray result = handles(env, found.items, found.count);
    free(found.items);
    return result;
}

JNIEXPORT jbyteArray JNICALL FN(nGetDocumentName)(JNIEnv *env, jclass cls, jlong ptr) {
    return cbytes(env, NODE(ptr)->v.document.name);
}

JNIEXPORT jbyteArray JNICALL FN(nGetPublicIdentifier)(JNIEnv *env, jclass cls, jlong ptr) {
    return cbytes(env, NODE(ptr)->v.document.public_identifier);
}

JNIEXPORT jbyteArray JNICALL FN(nGetSystemIdentifier)(JNIEnv *env, jclass cls, jlong ptr) {
    return cbytes(env, NODE(ptr)->v.document.system_identifier);
}

JNIEXPORT jbyteArray JNICALL FN(nGetText)(JNIEnv *env, jclass cls, jlong ptr) {
    return cbytes(env, NODE(ptr)->v.text.text);
}

/* The text of every descendant text node, in document order. */
JNIEXPORT jbyteArray JNICALL FN(nGetNodeText)(JNIEnv *env, jclass cls, jlong ptr) {
    Buffer b = {0};
    text_of(NODE(ptr), &b);
    jbyteArray result = bytes(env, b.data, b.length);
    free(b.data);
    return result;
}

JNIEXPORT jlongArray JNICALL FN(nGetAttributes)(JNIEnv *env, jclass cls, jlong ptr) {
    const GumboVector *attrs = &NODE(ptr)->v.element.attributes;
    return handles(env, attrs->data, attrs->length);
}

JNIEXPORT jbyte JNICALL FN(nGetAttributeNamespace)(JNIEnv *env, jclass cls, jlong ptr) {
    return (jbyte) (((GumboAttribute *) (intptr_t) ptr)->attr_namespace + 1);
}

JNIEXPORT jbyteArray JNICALL FN(nGetAttributeName)(JNIEnv *env, jclass cls, jlong ptr) {
    return cbytes(env, ((GumboAttribute *) (intptr_t) ptr)->name);
}

JNIEXPORT jbyteArray JNICALL FN(nGetAttributeValue)(JNIEnv *env, jclass cls, jlong ptr) {
    return cbytes(env, ((GumboAttribute *) (intptr_t) ptr)->value);
}

/* The node's own markup, cut from the loaded source: an element from its start tag to the end of its end tag. */
JNIEXPORT jbyteArray JNICALL FN(nToString)(JNIEnv *env, jclass cls, jlong sPtr, jlong nPtr) {
    const Source *source = (Source *) (intptr_t) sPtr;
    const GumboNode *node = NODE(nPtr);
    if (node->type == GUMBO_NODE_DOCUMENT) return bytes(env, source->data, source->length);
    if (node->type != GUMBO_NODE_ELEMENT && node->type != GUMBO_NODE_TEMPLATE)
        return bytes(env, node->v.text.original_text.data, node->v.text.original_text.length);
    const GumboElement *e = &node->v.element;
    if (!e->original_tag.data) return bytes(env, "", 0);
    size_t start = (size_t) (e->original_tag.data - source->data);
    size_t end = e->original_end_tag.data
            ? (size_t) (e->original_end_tag.data - source->data) + e->original_end_tag.length
            : e->end_pos.offset;
    if (end < start || end > source->length) end = source->length;
    return bytes(env, source->data + start, end - start);
}
