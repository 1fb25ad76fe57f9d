/*
 * Resends the stored message through the controller when invoked with a MessageModel whose
 * hashCode equals that message's; other models are ignored.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.mail.MessageModel

internal class ResendAction(private val message: MessageModel, private val controller: MessagesController) : (SortedModel?) -> Unit {
    override operator fun invoke(model: SortedModel?) {
        if (model is MessageModel && model.hashCode() == message.hashCode())
            controller.sendMessage(message)
    }
}
