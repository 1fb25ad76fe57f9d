/*
 * Visitor that adds the audio of each music attachment in a message to the playlist, first setting
 * its attachId to the message's outerId.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.mail.MessageModel

internal class PlaylistFromMessagesCallback(private val playlist: PlaylistModel): (SortedModel?) -> Unit {

	override fun invoke(model: SortedModel?) {
		model as MessageModel
		for (attachModel0 in model.attachments!!) {
			// 6 is the music attachment type
			if (attachModel0.type == 6) {
				val musicModel = attachModel0 as AttachModel.MusicAttachModel
				musicModel.audio!!.attachId = model.outerId
				playlist.addTrack(musicModel.audio!! as MusicTrackModel)
			}
		}
	}

}
