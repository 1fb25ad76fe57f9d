/*
 * Erase response handler that reads contact_deleted, with a missing key or 0 meaning false, and
 * passes it to MessagesController.onErase.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.mail.MessageModel
import org.json.JSONObject

internal class EraseCallback(private val message: MessageModel): (Int, JSONObject) -> Unit {

	override fun invoke(num: Int, response: JSONObject) {
		val contactDeleted = response.optInt("contact_deleted", 0) > 0
		MessagesController.onErase(message, contactDeleted)
	}

}
