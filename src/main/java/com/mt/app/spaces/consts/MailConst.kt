/*
 * Numbers the mail folders through the LIST annotation's companion constants. Each folder maps to
 * a display string, a drawable id and a counter key. The maps lack @JvmField, so Java reaches them
 * through getters.
 */
package com.mt.app.spaces.consts

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

object MailConst {
    const val MAX_TALK_TITLE_LENGTH: Int = 50

    /**
     * Keyed by literal 0 to 4, the same values as LIST.MAIN through LIST.GARBAGE, so LIST
     * constants work as keys.
     */
    val LIST_TO_NAME: MutableMap<Int, String?> =
        hashMapOf(
            0 to SpacesApp.s(R.string.mail),
            1 to SpacesApp.s(R.string.favorite),
            2 to SpacesApp.s(R.string.spam),
            3 to SpacesApp.s(R.string.archive),
            4 to SpacesApp.s(R.string.garbage)
        )

    val LIST_TO_ICON: MutableMap<Int, Int> =
        hashMapOf<Int, Int>(
            LIST.MAIN to R.drawable.ic_mail_link,
            LIST.FAVORITE to R.drawable.ic_fav_blue,
            LIST.SPAM to R.drawable.ic_spam_blue,
            LIST.ARCHIVE to R.drawable.ic_archive_blue,
            LIST.GARBAGE to R.drawable.ic_garbage_blue
        )

    val LIST_TO_COUNTER: MutableMap<Int, String> =
        hashMapOf<Int, String>(
            LIST.MAIN to "main_cnt",
            LIST.FAVORITE to "favorite_cnt",
            LIST.SPAM to "spam_cnt",
            LIST.ARCHIVE to "archive_cnt",
            LIST.GARBAGE to "garbage_cnt"
        )

    /**
     * NEW is not listed, so lint flags it wherever LIST is expected.
     */
    @androidx.annotation.IntDef(
        LIST.MAIN,
        LIST.FAVORITE,
        LIST.SPAM,
        LIST.ARCHIVE,
        LIST.GARBAGE
    )
    /**
     * SOURCE retention keeps this check to lint at build time, so at runtime any Int passes.
     */
    @Retention(AnnotationRetention.SOURCE)
    @Target(
        AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY_GETTER,
        AnnotationTarget.PROPERTY_SETTER,
        AnnotationTarget.FIELD,
        AnnotationTarget.VALUE_PARAMETER,
        AnnotationTarget.LOCAL_VARIABLE,
        AnnotationTarget.TYPE
    )
    annotation class LIST {
        companion object {
            const val MAIN: Int = 0
            const val FAVORITE: Int = 1
            const val SPAM: Int = 2
            const val ARCHIVE: Int = 3
            const val GARBAGE: Int = 4

            /**
             * NEW has no entry in any of the three maps above, so every lookup with it returns
             * null.
             */
            const val NEW: Int = 6
        }
    }
}
