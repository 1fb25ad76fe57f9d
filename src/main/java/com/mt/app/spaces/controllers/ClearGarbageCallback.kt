/*
 * Ignores the code and response, then on the database handler's thread calls cleanGarbage on each
 * ContactsController instance still reachable and drops references that now yield null.
 */
package com.mt.app.spaces.controllers

import org.json.JSONObject

internal object ClearGarbageCallback : (Int, JSONObject?) -> Unit {

    override fun invoke(code: Int, response: JSONObject?) {
        RecyclerController.sDbHandler!!.post {
            val iterator = ContactsController.sInstances.iterator()
            while (iterator.hasNext()) {
                val instance = iterator.next().get()
                if (instance != null) {
                    instance.cleanGarbage()
                } else {
                    // Removing through the iterator keeps the loop valid while the collection
                    // shrinks.
                    iterator.remove()
                }
            }
        }
    }
}
