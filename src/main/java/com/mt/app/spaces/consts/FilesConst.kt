/*
 * Maps numeric file types, file directory types and collection types onto each other.
 * FILE_DIR_TYPE_TO_FILE_TYPE exactly inverts FILE_TYPE_TO_DIR_TYPE, and both routes reach the same
 * collection. For example, file type 6 maps to directory type 2, and both map to collection 85.
 * Keys not listed return null.
 */
package com.mt.app.spaces.consts

object FilesConst {
    object SITE_WIDGET_MODE {
        const val PREVIEW = -1
        const val PLAYER = -3
        const val API = 6
    }

    @JvmField
    val FILE_TYPE_TO_DIR_TYPE: Map<Int, Int> = HashMap<Int, Int>().apply {
        put(5, 1)
        put(6, 2)
        put(7, 3)
        put(25, 24)
    }

    val FILE_TYPE_TO_COLLECTION_TYPE: Map<Int, Int> = HashMap<Int, Int>().apply {
        put(5, 84)
        put(6, 85)
        put(7, 86)
        put(25, 87)
    }

    val FILE_DIR_TYPE_TO_COLLECTION_TYPE: Map<Int, Int> = HashMap<Int, Int>().apply {
        put(1, 84)
        put(2, 85)
        put(3, 86)
        put(24, 87)
    }

    @JvmField
    val FILE_DIR_TYPE_TO_FILE_TYPE: Map<Int, Int> = HashMap<Int, Int>().apply {
        put(1, 5)
        put(2, 6)
        put(3, 7)
        put(24, 25)
    }
}
