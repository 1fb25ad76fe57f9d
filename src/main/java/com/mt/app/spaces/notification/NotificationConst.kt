/*
 * Holds shared notification constants: a length limit, a tag and an action code.
 */
package com.mt.app.spaces.notification

object NotificationConst {
    const val ELLIPSIZE = 64

    object TAG {
        const val DOWNLOAD = "download"
    }

    object ACT {
        const val LENTA_UPDATE = 1
    }
}
