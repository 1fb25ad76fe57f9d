/*
 * Throttles repeated actions per key: a shared instance remembers when each key last succeeded and
 * refuses it again for five seconds.
 */
package com.mt.app.spaces.classes

class ActionRegistry {
    @Synchronized
    fun makeAction(key: String): Boolean {
        val prevTs = mCache!![key]
        val current = System.currentTimeMillis()
        // Recorded at 8000 ms, a call at 12000 ms is refused, since 8000 >= 7000. Refusals leave
        // the stored time unchanged.
        if (prevTs != null && prevTs >= current - (5 * 1000)) {
            return false
        }
        mCache!![key] = current

        return true
    }

    private var mCache: MutableMap<String, Long>? = null

    companion object {
        private var INSTANCE: ActionRegistry? = null

        fun getInstance(): ActionRegistry {
            if (INSTANCE == null) {
                INSTANCE = ActionRegistry()
                INSTANCE!!.mCache = HashMap()
            }

            return INSTANCE!!
        }
    }
}
