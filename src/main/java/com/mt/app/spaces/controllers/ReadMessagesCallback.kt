/*
 * Marks unread messages that need a read for readBy as read, refreshing their adapter rows and
 * saving them.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.mail.MessageModel

internal class ReadMessagesCallback(private val readBy: Byte, private val controller: MessagesController): (SortedModel?) -> Unit {

	override fun invoke(model: SortedModel?) {
		if (model !is MessageModel) {
			return
		}
		if (!model.isUnread || !model.needRead(readBy)) {
			return
		}
		val index = controller.adapter.indexOf(model)
		model.isUnread = false
		controller.adapter.updateItemAt(index, model)
		// The DAO write runs in the background, and a message without an entity is updated only in
		// the adapter.
		SpacesApp.runBackground {
			model.entity?.let {
				SpacesApp.base().messageDao().update(it)
			}
		}
	}

}
