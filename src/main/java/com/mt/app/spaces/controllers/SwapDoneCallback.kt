/*
 * Swap response handler that reads contact_deleted, with a missing key or 0 meaning false, and
 * forwards it with id, message and swap to MessagesController.onSwapDone.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.mail.MessageModel
import org.json.JSONObject

internal class SwapDoneCallback(private val id: Int, private val message: MessageModel, private val swap: Boolean): (Int, JSONObject) -> Unit {

	override fun invoke(num: Int, response: JSONObject) {
		val contactDeleted = response.optInt("contact_deleted", 0) > 0
		MessagesController.onSwapDone(id, message, swap, contactDeleted)
	}

}
