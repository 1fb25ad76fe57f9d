/*
 * Defines feed sort modes and event type codes, plus a table from numeric keys to strings that
 * SpacesApp.s returns once, at first access.
 */
package com.mt.app.spaces.consts

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

object LentaConst {
    object SORT_TYPE {
        const val ALL: Int = 0
        const val GOOD: Int = 1
        const val BEST: Int = 2
    }

    object EVENT_TYPE {
        const val DIARY: Int = 7
        const val FORUM: Int = 8
        const val DIARY_COMM: Int = 9
        const val FORUM_COMM: Int = 10
        const val FILES: Int = 11
        const val PICTURES: Int = 12
        const val FILES_COMM: Int = 15
        const val MUSIC: Int = 14
        const val MUSIC_COMM: Int = 16
        const val VIDEO: Int = 17
        const val VIDEO_COMM: Int = 18
        const val PICTURES_COMM: Int = 19
        const val FILE_SHARE: Int = 20
        const val APP_MSG: Int = 27
    }

    /**
     * Keyed by the six literal numbers shown, not by EVENT_TYPE constants, whose values lie
     * between 7 and 27. Any other key gives null.
     */
    @JvmField
    val EVENT_TYPE_TO_OBJECT: MutableMap<Int, String?> =
        hashMapOf<Int, String?>(
            524288 to SpacesApp.s(R.string.picture_acc),
            1024 to SpacesApp.s(R.string.forum_topic_acc),
            512 to SpacesApp.s(R.string.diary_topic_acc),
            32768 to SpacesApp.s(R.string.file_acc),
            65536 to SpacesApp.s(R.string.music_acc),
            262144 to SpacesApp.s(R.string.video_acc)
        )
}
