/*
 * Visitor that adds each video attachment of a message to the shared list, setting each video's
 * equalValue to the message's outerId.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.mail.MessageModel

internal class VideoListCompileCallback(private val list: ArrayList<VideoModel>): (SortedModel?) -> Unit {

	override fun invoke(model: SortedModel?) {
		model as MessageModel
		// A null attachments list throws here.
		for (attachModel0 in model.attachments!!) {
			// 25 is the video upload type
			if (attachModel0.uploadType == 25) {
				val videoModel = attachModel0 as AttachModel.VideoAttachModel
				videoModel.video!!.equalValue = model.outerId
				list.add(videoModel.video!!)
			}
		}
	}

}
