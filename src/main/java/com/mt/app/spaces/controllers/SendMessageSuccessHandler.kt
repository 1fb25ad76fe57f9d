/*
 * Completes a successful send. A clone of the pending message takes the server's message
 * attributes and keeps the old reply share if the returned reply has none, then goes to
 * MessagesController.onNewMessage. The conversation contact is refreshed from the response and
 * reported to the listener on the UI handler.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.ShareModel
import com.mt.app.spaces.models.mail.MessageModel
import org.json.JSONObject

internal class SendMessageSuccessHandler(private val message: MessageModel, private val oldReplyShare: ShareModel?, private val controller: MessagesController) : (Int, JSONObject) -> Unit {
    override operator fun invoke(i: Int, response: JSONObject) {
        // If cloning gives null, nothing is delivered and the pending message stays as it was.
        val msgModel = message.cloneOrNull() ?: return
        msgModel.isSending = false
        msgModel.isError = false
        msgModel.attributes = response.getJSONObject("message")
        msgModel.getReply()?.let { reply ->
            if (reply.shareModel == null && oldReplyShare != null)
                reply.shareModel = oldReplyShare
        }
        // This is read before the contact is overwritten, so a contact that was new triggers a
        // reload after the listener runs.
        val update = (controller.initParam!! as MessagesController.InitParam).contact.isNew()
        if (response.has("contact"))
            (controller.initParam!! as MessagesController.InitParam).contact.attributes = response.getJSONObject("contact")

        controller.mOnContactUpdatedListener!!.get()?.let { listener ->
            controller.mUiHandler.post {
                listener.onContactUpdated((controller.initParam!! as MessagesController.InitParam).contact)
                if (update)
                    controller.loadData()
            }
        }
        msgModel.contact = (controller.initParam!! as MessagesController.InitParam).contact
        msgModel.author = SpacesApp.instance.user!!.contact
        MessagesController.onNewMessage(msgModel, controller)
    }
}
