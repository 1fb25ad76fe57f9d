/*
 * Swap error handler that ignores a null response, handles error code 2007 like success when swap
 * is true, and otherwise shows the code's message in a toast.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.mail.MessageModel
import org.json.JSONObject

internal class SwapErrorCallback(private val swap: Boolean, private val id: Int, private val message: MessageModel): (Int, JSONObject?) -> Unit {

	override fun invoke(num: Int, response: JSONObject?) {
		if (response == null) {
			return
		}
		// Shares the success path with SwapDoneCallback, so this case ends in the same state as a
		// normal reply.
		if (response.getInt("code") == 2007 && swap) {
			val contactDeleted = response.optInt("contact_deleted", 0) > 0
			MessagesController.onSwapDone(id, message, swap, contactDeleted)
		} else {
			SpacesApp.instance.showToast(ApiQuery.getCodeString(response), 0)
		}
	}

}
