/*
 * Counts video attachments across messages in the shared counter and reopens the attachments view
 * at the one with global index position.
 */
package com.mt.app.spaces.controllers

import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.mail.MessageModel

internal class VideoViewerReturnCallback(private val counter: Toolkit.Counter, private val position: Int, private val activity: AppCompatActivity): (SortedModel?) -> Unit {

	override fun invoke(model: SortedModel?) {
		if (counter.get() - 1 == position) {
			return
		}
		model as MessageModel
		var pending = 0
		for (attachModel in model.attachments!!) {
			// 25 is the video upload type
			if (attachModel.uploadType != 25) {
				continue
			}
			// E.g. counter 0, position 1: the first video bumps it to 1, the second reopens at
			// local index 1 and leaves 2, which the check above then stops on.
			if (counter.get() == position) {
				model.getAttachmentsView(activity).reenterCore(activity, pending)
				counter.incr()
				break
			}
			++pending
			counter.incr()
		}
	}

}
