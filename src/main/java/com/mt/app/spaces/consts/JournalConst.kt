/*
 * Holds the numeric codes for journal events, flag bits and color kinds, plus tables that map an
 * event to an icon name, an ObjectConst type and answer membership, and a color kind to a color
 * value. All four tables are built once, when JournalConst is first accessed. They are shared
 * mutable singletons, so a put or remove anywhere changes every later lookup.
 */
package com.mt.app.spaces.consts

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

object JournalConst {
    /**
     * Codes are not in numeric order. DIARY is 11 while DIARY_COMMENT is 3, and each of 1 through
     * 23 is used exactly once.
     */
    object EVENT {
        const val FORUM_TOPIC: Int = 1
        const val FORUM_TOPIC_COMMENT: Int = 2
        const val DIARY: Int = 11
        const val DIARY_COMMENT: Int = 3
        const val FILE: Int = 9
        const val FILE_COMMENT: Int = 5
        const val PICTURE: Int = 8
        const val PICTURE_COMMENT: Int = 6
        const val MUSIC: Int = 10
        const val MUSIC_COMMENT: Int = 7
        const val VIDEO: Int = 12
        const val VIDEO_COMMENT: Int = 13
        const val GUESTBOOK: Int = 14
        const val GUESTBOOK_COMMENT: Int = 4
        const val LIKES: Int = 16
        const val SHARES: Int = 17
        const val OLD_SUBSCRIBE: Int = 18
        const val SUBSCRIBE: Int = 19
        const val COMM_INVITE: Int = 20
        const val OLD_FRIEND_PENDING: Int = 15
        const val FRIEND_PENDING: Int = 21
        const val FRIENDSHIP_ESTABLISH: Int = 22
        const val FILE_UNSHARED: Int = 23
    }

    /**
     * Each flag is a distinct bit, so several can be OR-ed into one Int: SUBSCRIBED or VIEWED
     * gives 5, and 5 and IMPORTANT gives 0.
     */
    object FLAG {
        const val SUBSCRIBED: Int = 1
        const val IMPORTANT: Int = 2
        const val VIEWED: Int = 4
    }

    object COLOR {
        const val ANSWER: Int = 1
        const val FILE: Int = 2
        const val LIKE: Int = 3
        const val ANOTHER: Int = 4
    }

    /**
     * Every EVENT code has an entry, so get returns null only for codes outside EVENT. Paired
     * events such as PICTURE and PICTURE_COMMENT share one icon name.
     */
    @JvmField
    val EVENT_TO_ICON: MutableMap<Int, String?> =
        hashMapOf<Int, String?>(
            EVENT.FORUM_TOPIC to "forum_2x",
            EVENT.FORUM_TOPIC_COMMENT to "forum_2x",
            EVENT.DIARY to "blogs_2x",
            EVENT.DIARY_COMMENT to "blogs_2x",
            EVENT.FILE to "files_2x",
            EVENT.FILE_COMMENT to "files_2x",
            EVENT.PICTURE to "pic_2x",
            EVENT.PICTURE_COMMENT to "pic_2x",
            EVENT.MUSIC to "music_2x",
            EVENT.MUSIC_COMMENT to "music_2x",
            EVENT.VIDEO to "video_2x",
            EVENT.VIDEO_COMMENT to "video_2x",
            EVENT.GUESTBOOK to "guestbook_2x",
            EVENT.GUESTBOOK_COMMENT to "guestbook_2x",
            EVENT.LIKES to "vote_up_green_small_2x",
            EVENT.SHARES to "shared_blue_2x",
            EVENT.OLD_SUBSCRIBE to "read_on_2x",
            EVENT.SUBSCRIBE to "read_on_2x",
            EVENT.COMM_INVITE to "invite_darkblue_2x",
            EVENT.OLD_FRIEND_PENDING to "ac_friends_green_2x",
            EVENT.FRIEND_PENDING to "ac_friends_green_2x",
            EVENT.FRIENDSHIP_ESTABLISH to "friends_2x",
            EVENT.FILE_UNSHARED to "close_red_2x"
        )

    /**
     * Every EVENT code is covered here too. The nine social events map to 0, which matches no
     * ObjectConst.TYPE value, so get gives 0 for them and null only for unknown codes. GUESTBOOK
     * maps to USER, GUESTBOOK_COMMENT to GUESTBOOK, and DIARY_COMMENT to DIARY_COMMENT_REAL (54),
     * not DIARY_COMMENT (12).
     */
    @JvmField
    val EVENT_TO_OBJECT_TYPE: MutableMap<Int, Int> =
        hashMapOf<Int, Int>(
            EVENT.FORUM_TOPIC to ObjectConst.TYPE.FORUM_TOPIC,
            EVENT.FORUM_TOPIC_COMMENT to ObjectConst.TYPE.FORUM_COMMENT,
            EVENT.DIARY to ObjectConst.TYPE.DIARY_TOPIC,
            EVENT.DIARY_COMMENT to ObjectConst.TYPE.DIARY_COMMENT_REAL,
            EVENT.FILE to ObjectConst.TYPE.FILE,
            EVENT.FILE_COMMENT to ObjectConst.TYPE.FILE_COMMENT,
            EVENT.PICTURE to ObjectConst.TYPE.PICTURE,
            EVENT.PICTURE_COMMENT to ObjectConst.TYPE.PIC_COMMENT,
            EVENT.MUSIC to ObjectConst.TYPE.MUSIC,
            EVENT.MUSIC_COMMENT to ObjectConst.TYPE.MUSIC_COMMENT,
            EVENT.VIDEO to ObjectConst.TYPE.VIDEO,
            EVENT.VIDEO_COMMENT to ObjectConst.TYPE.VIDEO_COMMENT,
            EVENT.GUESTBOOK to ObjectConst.TYPE.USER,
            EVENT.GUESTBOOK_COMMENT to ObjectConst.TYPE.GUESTBOOK,

            EVENT.LIKES to 0,
            EVENT.SHARES to 0,
            EVENT.OLD_SUBSCRIBE to 0,
            EVENT.SUBSCRIBE to 0,
            EVENT.COMM_INVITE to 0,
            EVENT.OLD_FRIEND_PENDING to 0,
            EVENT.FRIEND_PENDING to 0,
            EVENT.FRIENDSHIP_ESTABLISH to 0,
            EVENT.FILE_UNSHARED to 0
        )

    /**
     * Each value is whatever SpacesApp.c returned for its resource id at first access, and it is
     * not re-read later.
     */
    @JvmField
    val COLOR_TYPE_TO_COLOR: MutableMap<Int, Int> =
        hashMapOf<Int, Int>(
            COLOR.ANSWER to SpacesApp.c(R.color.journal_answer),
            COLOR.FILE to SpacesApp.c(R.color.journal_file),
            COLOR.LIKE to SpacesApp.c(R.color.journal_like),
            COLOR.ANOTHER to SpacesApp.c(R.color.journal_another)
        )

    /**
     * Holds the 13 events with a non-zero EVENT_TO_OBJECT_TYPE entry, except GUESTBOOK. A contains
     * check on 14 is false, while one on 4 is true.
     */
    @JvmField
    val ANSWER_TYPES: MutableSet<Int> =
        hashSetOf<Int>(
            EVENT.DIARY,
            EVENT.DIARY_COMMENT,
            EVENT.FORUM_TOPIC,
            EVENT.FORUM_TOPIC_COMMENT,
            EVENT.GUESTBOOK_COMMENT,
            EVENT.FILE,
            EVENT.FILE_COMMENT,
            EVENT.MUSIC,
            EVENT.MUSIC_COMMENT,
            EVENT.PICTURE,
            EVENT.PICTURE_COMMENT,
            EVENT.VIDEO,
            EVENT.VIDEO_COMMENT
        )
}
