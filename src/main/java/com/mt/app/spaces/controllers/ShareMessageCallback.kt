/*
 * Builds a MessageModel from the response's message object and passes it to onSuccess; a missing
 * key makes getJSONObject throw.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.mail.MessageModel
import org.json.JSONObject

internal class ShareMessageCallback(private val onSuccess: (MessageModel) -> Unit): (Int, JSONObject) -> Unit {

	override fun invoke(num: Int, response: JSONObject) {
		val model = MessageModel().setAttributes(response.getJSONObject("message"))
		onSuccess(model)
	}

}
