/*
 * Response callback that ignores the reply and hands the contact id and success command to
 * MessagesController.onClearTalk.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.classes.base.Command
import org.json.JSONObject

internal class ClearTalkCallback(private val talkContactId: Int, private val onSuccess: Command): (Int, JSONObject?) -> Unit {

	override fun invoke(num1: Int, response: JSONObject?) {
		MessagesController.onClearTalk(talkContactId, onSuccess)
	}

}
