/*
 * Acts only when the response has left equal to 1 and ActionRegistry.makeAction returns true for
 * the LEAVE_TALK key of this talk. It then sets the contact's cwe to the response message with
 * byte 6, posts ACTION_TALK_LEAVE with the outerId and message, and runs onSuccess if one was
 * given.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.classes.ActionRegistry
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.models.mail.ContactModel
import org.json.JSONObject

internal class LeaveTalkCallback(
    private val contact: ContactModel,
    private val onSuccess: Command?
) : (Int, JSONObject) -> Unit {

    override fun invoke(p1: Int, p2: JSONObject) {
        if (p2.optInt("left", 0) == 1
            && ActionRegistry.getInstance().makeAction("LEAVE_TALK:${contact.outerId}")
        ) {

            ContactsController.onSetCwe(contact.outerId, p2.getString("message"), 6.toByte())
            Observation.getInstance().post(
                Observation.ACTION_TALK_LEAVE,
                contact.outerId,
                p2.getString("message")
            )

            onSuccess?.execute()
        }
    }
}
