/*
 * Groups non-contiguous list type codes under ListConst.TYPE, an object reachable without an
 * instance of the enclosing class.
 */
package com.mt.app.spaces.consts

class ListConst {
    object TYPE {
        const val SHARED_ZONE_DIR_NEW: Int = 4
        const val SHARED_ZONE_DIR_POPULAR_ALWAYS: Int = 5
        const val SHARED_ZONE_DIR_POPULAR_NOW: Int = 6

        const val SHARED_ZONE_DIR_POPULAR_MONTH: Int = 14

        const val ATTACH_DIARY: Int = 10
        const val ATTACH_FORUM: Int = 11

        const val LENTA_EVENT_ITEMS: Int = 22
    }
}
