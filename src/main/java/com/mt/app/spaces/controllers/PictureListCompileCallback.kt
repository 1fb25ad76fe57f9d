/*
 * Visitor run over message models that adds each picture attachment to the shared list, tagging
 * each picture with its message's outerId through setEqualValue.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.mail.MessageModel

internal class PictureListCompileCallback(private val list: ArrayList<PictureModel>): (SortedModel?) -> Unit {

	override fun invoke(model: SortedModel?) {
		model as MessageModel
		// A null attachments list throws here, and a message without pictures adds nothing.
		for (attachModel0 in model.attachments!!) {
			// 7 is the picture upload type
			if (attachModel0.uploadType == 7) {
				val pictureModel = attachModel0 as AttachModel.PictureAttachModel
				pictureModel.picture!!.setEqualValue(model.outerId)
				list.add(pictureModel.picture!!)
			}
		}
	}

}
