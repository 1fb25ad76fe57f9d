/*
 * Favorite response handler that ignores the reply body and forwards id, message and the new flag
 * to MessagesController.onFavoriteDone.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.mail.MessageModel
import org.json.JSONObject

internal class FavoriteDoneCallback(private val id: Int, private val message: MessageModel, private val fav: Boolean): (Int, JSONObject?) -> Unit {

	override fun invoke(num: Int, response: JSONObject?) {
		MessagesController.onFavoriteDone(id, message, fav)
	}

}
