/*
 * Numbers the app's object types and maps them to their comment types and back. Three more tables
 * map them to R.string resource ids, which callers must still resolve to text. JournalConst builds
 * its event-to-object table from these constants. The three resource tables start empty, and the
 * init block fills them when ObjectConst is first accessed.
 */
package com.mt.app.spaces.consts

import com.mt.app.spaces.R

object ObjectConst {
    /**
     * Every code here is distinct, and topics sit far from their comments: FILE is 5, FILE_COMMENT
     * is 42.
     */
    object TYPE {
        const val COMM: Int = 10
        const val USER: Int = 11

        const val FILE_DIR: Int = 1
        const val MUSIC_DIR: Int = 2
        const val PICTURE_DIR: Int = 3

        const val SHARED_DIR: Int = 39

        const val ADS: Int = -1 // Реклама

        const val DIARY_TOPIC: Int = 9
        const val FILE: Int = 5
        const val MUSIC: Int = 6
        const val PICTURE: Int = 7
        const val VIDEO: Int = 25

        const val FORUM_TOPIC: Int = 8

        const val DIARY_COMM_TOPIC: Int = 49

        const val FORUM_COMMENT: Int = 51

        const val FILE_COMMENT: Int = 42
        const val MUSIC_COMMENT: Int = 43
        const val PIC_COMMENT: Int = 44
        const val VIDEO_COMMENT: Int = 45

        /**
         * The comment tables below use DIARY_COMMENT_REAL (54), not this code.
         */
        const val DIARY_COMMENT: Int = 12

        const val APP: Int = 73

        const val APP_MSG: Int = 72

        const val GUESTBOOK: Int = 14

        const val DIARY_COMMENT_REAL: Int = 54

        const val MAIL_MSG: Int = 19
        const val MAIL_TALK_MSG: Int = 80

        const val BLOGS_CHANNEL: Int = 81

        const val EXTERNAL_VIDEO: Int = 82

        const val FILE_COLLECTION: Int = 84// Папка
        const val MUSIC_COLLECTION: Int = 85 // Плейлист
        const val PIC_COLLECTION: Int = 86 // Фотоальбом
        const val VIDEO_COLLECTION: Int = 87 // Видео плейлист
    }

    /**
     * DIARY_TOPIC and DIARY_COMM_TOPIC share the comment type DIARY_COMMENT_REAL, so this map is
     * not one-to-one. Going back from 54 can reach only one of them.
     */
    @JvmField
    val OBJECT_TYPE_TO_COMMENT_TYPE: MutableMap<Int, Int> =
        hashMapOf<Int, Int>(
            TYPE.FILE to TYPE.FILE_COMMENT,
            TYPE.MUSIC to TYPE.MUSIC_COMMENT,
            TYPE.PICTURE to TYPE.PIC_COMMENT,
            TYPE.VIDEO to TYPE.VIDEO_COMMENT,
            TYPE.FORUM_TOPIC to TYPE.FORUM_COMMENT,
            TYPE.DIARY_TOPIC to TYPE.DIARY_COMMENT_REAL,
            TYPE.DIARY_COMM_TOPIC to TYPE.DIARY_COMMENT_REAL
        )

    /**
     * Reverse of OBJECT_TYPE_TO_COMMENT_TYPE
     */
    val COMMENT_TYPE_TO_OBJECT_TYPE: MutableMap<Int, Int> =
        hashMapOf<Int, Int>(
            TYPE.FILE_COMMENT to TYPE.FILE,
            TYPE.MUSIC_COMMENT to TYPE.MUSIC,
            TYPE.PIC_COMMENT to TYPE.PICTURE,
            TYPE.VIDEO_COMMENT to TYPE.VIDEO,
            TYPE.FORUM_COMMENT to TYPE.FORUM_TOPIC,
            TYPE.DIARY_COMMENT_REAL to TYPE.DIARY_TOPIC,
            TYPE.DIARY_COMMENT_REAL to TYPE.DIARY_COMM_TOPIC// Same key again: this later entry wins
        )

    /**
     * These three maps are empty here and filled in init. The init block must stay below their
     * declarations, because Kotlin runs property initializers and init blocks in textual order.
     */
    @JvmField
    val OBJECT_TYPE_TO_OWN_OBJECT_ACC: MutableMap<Int, Int> =
        HashMap()

    @JvmField
    val OBJECT_TYPE_TO_DELETED_MESSAGE: MutableMap<Int, Int> =
        HashMap()

    @JvmField
    val OBJECT_TYPE_TO_OBJECT_GEN: MutableMap<Int, Int> =
        HashMap()

    /**
     * Runs once, on first access to ObjectConst, after the three maps above exist.
     */
    init {
        // Thirteen types get an owner string: seven topic and media kinds and six comment kinds,
        // and all comment kinds share own_comment_acc. GUESTBOOK and USER have no entry, so get
        // returns null for them.
        OBJECT_TYPE_TO_OWN_OBJECT_ACC.put(TYPE.FILE, R.string.own_file_acc)
        OBJECT_TYPE_TO_OWN_OBJECT_ACC.put(TYPE.MUSIC, R.string.own_music_acc)
        OBJECT_TYPE_TO_OWN_OBJECT_ACC.put(TYPE.PICTURE, R.string.own_picture_acc)
        OBJECT_TYPE_TO_OWN_OBJECT_ACC.put(TYPE.VIDEO, R.string.own_video_acc)
        OBJECT_TYPE_TO_OWN_OBJECT_ACC.put(TYPE.FORUM_TOPIC, R.string.own_forum_record_acc)

        OBJECT_TYPE_TO_OWN_OBJECT_ACC.put(TYPE.DIARY_TOPIC, R.string.own_blog_record_acc)
        OBJECT_TYPE_TO_OWN_OBJECT_ACC.put(TYPE.DIARY_COMM_TOPIC, R.string.own_blog_record_acc)

        OBJECT_TYPE_TO_OWN_OBJECT_ACC.put(TYPE.FILE_COMMENT, R.string.own_comment_acc)
        OBJECT_TYPE_TO_OWN_OBJECT_ACC.put(TYPE.MUSIC_COMMENT, R.string.own_comment_acc)
        OBJECT_TYPE_TO_OWN_OBJECT_ACC.put(TYPE.PIC_COMMENT, R.string.own_comment_acc)
        OBJECT_TYPE_TO_OWN_OBJECT_ACC.put(TYPE.VIDEO_COMMENT, R.string.own_comment_acc)
        OBJECT_TYPE_TO_OWN_OBJECT_ACC.put(TYPE.FORUM_COMMENT, R.string.own_comment_acc)

        OBJECT_TYPE_TO_OWN_OBJECT_ACC.put(TYPE.DIARY_COMMENT_REAL, R.string.own_comment_acc)

        // Covers the same thirteen types as the owner table, plus GUESTBOOK and USER, fifteen in
        // all.
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.FILE, R.string.file_deleted)
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.MUSIC, R.string.music_deleted)
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.PICTURE, R.string.picture_deleted)
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.VIDEO, R.string.video_deleted)
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.FORUM_TOPIC, R.string.forum_record_deleted)
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.DIARY_COMM_TOPIC, R.string.blog_record_deleted)
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.DIARY_TOPIC, R.string.blog_record_deleted)
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.FILE_COMMENT, R.string.comment_deleted)
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.MUSIC_COMMENT, R.string.comment_deleted)
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.PIC_COMMENT, R.string.comment_deleted)
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.VIDEO_COMMENT, R.string.comment_deleted)
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.FORUM_COMMENT, R.string.comment_deleted)
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.DIARY_COMMENT_REAL, R.string.comment_deleted)

        // GUESTBOOK and USER reuse the comment deletion text.
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.GUESTBOOK, R.string.comment_deleted)
        OBJECT_TYPE_TO_DELETED_MESSAGE.put(TYPE.USER, R.string.comment_deleted)

        // Only the seven topic and media kinds have an entry here, so a comment type such as
        // FILE_COMMENT returns null.
        OBJECT_TYPE_TO_OBJECT_GEN.put(TYPE.FILE, R.string.file_gen)
        OBJECT_TYPE_TO_OBJECT_GEN.put(TYPE.MUSIC, R.string.music_gen)
        OBJECT_TYPE_TO_OBJECT_GEN.put(TYPE.PICTURE, R.string.picture_gen)
        OBJECT_TYPE_TO_OBJECT_GEN.put(TYPE.VIDEO, R.string.video_gen)
        OBJECT_TYPE_TO_OBJECT_GEN.put(TYPE.FORUM_TOPIC, R.string.forum_record_gen)
        OBJECT_TYPE_TO_OBJECT_GEN.put(TYPE.DIARY_COMM_TOPIC, R.string.blog_record_gen)
        OBJECT_TYPE_TO_OBJECT_GEN.put(TYPE.DIARY_TOPIC, R.string.blog_record_gen)
    }
}
