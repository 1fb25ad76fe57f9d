/*
 * Parses a contacts response: null entries record the id for removal, others are parsed into
 * models and appended to the shared items list.
 */
package com.mt.app.spaces.controllers

import android.util.Log

import com.mt.app.spaces.models.mail.ContactModel

import org.json.JSONObject

class ContactsResponseHandler(
    private val remove: MutableList<Int>, private val controller: ContactsController, private val items: ArrayList<ContactModel>
): (Int, JSONObject) -> Unit {
    /**
     * Each key is handled in its own try block, so one bad entry is logged and skipped without
     * stopping the loop.
     */
    override fun invoke(p1: Int, response: JSONObject) {
        val jsonContacts = response.getJSONObject("contacts")
        val iterator = jsonContacts.keys()
        while (iterator.hasNext()) {
            try {
                val key = iterator.next()
                // A null entry marks a contact that has been removed
                if (jsonContacts.isNull(key)) {
                    // Keys are contact ids; a non-numeric key throws here and is caught below.
                    remove.add(Integer.parseInt(key))
                    continue
                }
                val jsonContact = jsonContacts.getJSONObject(key)
                var model: ContactModel? = controller.parseJson(jsonContact)
                // If parseJson returns null, the assertion throws and the entry is only logged,
                // never added.
                items.add(model!!)
            }
            catch (e: Throwable) {
                Log.e("ERROR", e.toString())
            }
        }
    }
}
