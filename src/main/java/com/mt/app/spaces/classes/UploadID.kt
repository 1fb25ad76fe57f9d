/*
 * Hands out increasing upload ids from 1 through an atomic counter.
 */
package com.mt.app.spaces.classes

import java.util.concurrent.atomic.AtomicInteger

object UploadID {

    private val uploadCounter = AtomicInteger(0)

    fun getID(): Int {
        return uploadCounter.incrementAndGet()
    }

}
