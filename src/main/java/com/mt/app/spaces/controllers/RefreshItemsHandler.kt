/*
 * Turns a refresh response into two lists shared with the caller. Each key of the messages object
 * is a message id: a null value adds the id to remove, and any other value becomes a MessageModel
 * appended to items. A response with no messages key marks every id in ids for removal. Each new
 * model takes its contact and list flags from the controller's InitParam, which must already be
 * set.
 */
package com.mt.app.spaces.controllers

import android.util.Log
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.mail.MessageModel
import org.json.JSONObject

internal class RefreshItemsHandler(
        private val remove: MutableList<Int>,
        private val controller: MessagesController,
        private val items: kotlin.collections.ArrayList<MessageModel>,
        private val ids: List<Int>) : (Int, JSONObject) -> Unit {
    override operator fun invoke(i: Int, response: JSONObject) {
        if (response.has("messages")) {
            val jsonObject = response.getJSONObject("messages")
            val iterator = jsonObject.keys()
            var s: String
            var msgModel: MessageModel
            while (iterator.hasNext()) {
                try {
                    s = iterator.next()
                    if (jsonObject.isNull(s)) {
                        // A null entry means the message is gone; the key itself is the id, so a
                        // non-numeric key throws here.
                        remove.add(Integer.parseInt(s))
                    } else {
                        msgModel = MessageModel(jsonObject.getJSONObject(s))
                        msgModel.contact = (controller.initParam!! as MessagesController.InitParam).contact
                        // Received messages are authored by the conversation contact, and sent
                        // ones by the current user.
                        msgModel.author = if (msgModel.isReceived) (controller.initParam!! as MessagesController.InitParam).contact else SpacesApp.instance.user!!.contact
                        msgModel.getPreparedText(null)
                        // List 1 holds favourites, list 4 is the trash
                        when ((controller.initParam!! as MessagesController.InitParam).list) {
                            1 -> msgModel.isFavorite = true
                            4 -> msgModel.isInGarbage = true
                        }
                        items.add(msgModel)
                    }
                } catch (e: Throwable) {
                    // A bad entry is logged and skipped, and the remaining keys are still parsed.
                    Log.e("ERROR", e.toString())
                }

            }
        } else
            remove.addAll(ids)
    }
}
