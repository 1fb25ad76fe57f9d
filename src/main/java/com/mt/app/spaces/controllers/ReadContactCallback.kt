/*
 * Read-contact response handler that updates the local read state, then updates the new-message
 * count only when the response carries new_cnt.
 */
package com.mt.app.spaces.controllers

import org.json.JSONObject

internal class ReadContactCallback(private val readBy: Byte, private val id: Int): (Int, JSONObject) -> Unit {

	override fun invoke(num: Int, response: JSONObject) {
		MessagesController.onReadContactDB(readBy, id)
		if (response.has("new_cnt")) {
			ContactsController.updateNewCnt(response.getInt("new_cnt"))
		}
	}

}
