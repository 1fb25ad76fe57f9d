/*
 * Ignores the code and response and tells ContactsController that the full delete of the stored
 * contact is done.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.mail.ContactModel
import org.json.JSONObject

internal class FullDeleteCallback(private val contact: ContactModel) : (Int, JSONObject?) -> Unit {

    override fun invoke(p1: Int, p2: JSONObject?) {
        ContactsController.onContactFullDeleteDone(contact)
    }
}
