/*
 * Destroys a message's attachments view; a null or non-message model makes the cast throw.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.mail.MessageModel

internal object DestroyViewsCallback: (SortedModel?) -> Unit {

	override fun invoke(model: SortedModel?) {
		model as MessageModel
		model.destroyAttachmentsView()
	}

}
