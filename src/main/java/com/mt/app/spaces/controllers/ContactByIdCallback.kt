/*
 * Looks up the stored id, as a string key, in the response's contacts object and passes a
 * ContactModel built from it to the listener; a missing key calls nothing.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.mail.ContactModel
import org.json.JSONObject

internal class ContactByIdCallback(
    private val contactId: Int,
    private val listener: (ContactModel) -> Unit
) : (Int, JSONObject) -> Unit {

    override fun invoke(code: Int, response: JSONObject) {
        val contacts = response.getJSONObject("contacts")

        if (contacts.has(contactId.toString())) {
            listener(ContactModel(contacts.getJSONObject(contactId.toString())))
        }
    }
}
