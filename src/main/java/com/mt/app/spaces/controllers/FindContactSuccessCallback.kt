/*
 * Hides progress, builds a ContactModel from the response's contact object and, for talk
 * selection, sets that contact's own name as its only receiver before handing it to the listener.
 */
package com.mt.app.spaces.controllers

import android.content.Context
import com.mt.app.spaces.models.mail.ContactModel
import org.json.JSONObject

internal class FindContactSuccessCallback(
    private val context: Context,
    private val isTalkChoose: Boolean,
    private val listener: (ContactModel) -> Unit
) : (Int, JSONObject) -> Unit {

    override fun invoke(code: Int, response: JSONObject) {
        ContactsController.hideProgress(context)
        val contact = ContactModel(response.getJSONObject("contact"))

        if (isTalkChoose) {
            contact.setReceivers(HashSet(listOf(contact.name!!)))
        }

        listener(contact)
    }
}
