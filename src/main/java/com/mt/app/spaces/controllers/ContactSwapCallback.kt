/*
 * Forwards the contact, the delete flag and the response's counters.new value, 0 when absent, to
 * ContactsController.onContactSwapDone; a missing counters object throws.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.mail.ContactModel
import org.json.JSONObject

internal class ContactSwapCallback(
    private val contact: ContactModel,
    private val delete: Boolean
) : (Int, JSONObject) -> Unit {

    override fun invoke(p1: Int, p2: JSONObject) {
        ContactsController.onContactSwapDone(
            contact,
            delete,
            p2.getJSONObject("counters").optInt("new", 0)
        )
    }
}
