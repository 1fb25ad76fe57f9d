/*
 * Maps an integer access level to an icon asset name and a localized title. Both are looked up in
 * the companion maps once, at construction, while the drawable is loaded again on every read of
 * iconDrawable.
 */
package com.mt.app.spaces.classes

import android.graphics.drawable.Drawable
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

class Access(val type: Int) {
    object TYPE {
        const val NA = 0
        const val OWNER_ONLY = 1
        const val FRIENDS_ONLY = 2
        const val FRIENDS_OF_FRIENDS = 3
        const val BY_PASSWORD = 4
        const val BY_ACCESS_LIST = 5
        const val USERS = 9
    }

    /**
     * Not cached: each read calls SpacesApp.a with the path "access/<icon>.png".
     */
    val iconDrawable: Drawable?
        get() {
            return SpacesApp.a("access/$icon.png")
        }

    /**
     * Null for any type that is not a key of TYPE_TO_ICON.
     */
    val icon: String? = TYPE_TO_ICON[type]
    /**
     * A type missing from TYPE_TO_TITLE makes the !! throw a NullPointerException, so the
     * constructor only accepts the seven TYPE values.
     */
    val title: String = SpacesApp.s(TYPE_TO_TITLE[type]!!)

    companion object {
        val TYPE_TO_ICON: Map<Int, String> = hashMapOf(
            TYPE.NA to "ac_all_darkblue_2x",
            TYPE.OWNER_ONLY to "ac_users_red_2x",
            TYPE.FRIENDS_ONLY to "ac_friends_green_2x",
            TYPE.FRIENDS_OF_FRIENDS to "ac_fof_green_2x",
            TYPE.BY_PASSWORD to "ac_password_gold_2x",
            TYPE.BY_ACCESS_LIST to "ac_group_darkgreen_2x",
            TYPE.USERS to "ac_users_magenta_2x"
        )

        val TYPE_TO_TITLE: Map<Int, Int> = hashMapOf(
            TYPE.NA to R.string.access_all,
            TYPE.OWNER_ONLY to R.string.access_owner,
            TYPE.FRIENDS_ONLY to R.string.access_friends,
            TYPE.FRIENDS_OF_FRIENDS to R.string.access_friends_and_friends_of_friends,
            TYPE.BY_PASSWORD to R.string.access_password,
            TYPE.BY_ACCESS_LIST to R.string.access_list,
            TYPE.USERS to R.string.access_users
        )
    }
}
