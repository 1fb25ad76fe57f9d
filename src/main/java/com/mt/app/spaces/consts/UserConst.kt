/*
 * Sort order and gender codes, each using 0 and 1.
 */
package com.mt.app.spaces.consts

class UserConst {
    object SORT_ORDER {
        const val DOWN: Int = 0
        const val UP: Int = 1
    }

    object GENDER {
        const val MALE: Int = 0
        const val FEMALE: Int = 1
    }
}
