/*
 * Hands the contact id, the new contact, the to and from values and counters.new (0 when absent)
 * to ContactsController.onContactTypeChangeDone; a missing counters object throws.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.mail.ContactModel
import org.json.JSONObject

internal class ContactTypeChangeCallback(
    private val cid: Int,
    private val newContact: ContactModel,
    private val to: Int,
    private val from: Int
) : (Int, JSONObject) -> Unit {

    override fun invoke(p1: Int, p2: JSONObject) {
        ContactsController.onContactTypeChangeDone(
            cid,
            newContact,
            to,
            from,
            p2.getJSONObject("counters").optInt("new", 0)
        )
    }
}
