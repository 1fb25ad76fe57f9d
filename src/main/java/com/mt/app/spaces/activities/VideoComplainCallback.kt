package com.mt.app.spaces.activities

import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.fragments.ComplainFragment
import com.mt.app.spaces.models.files.VideoModel

internal class VideoComplainCallback(private val model: VideoModel): (ArrayList<ComplainController.Reason>) -> Unit {

	override fun invoke(reasons: ArrayList<ComplainController.Reason>) {
		ComplainFragment.setupAndShow(model.type, model.outerId, reasons, model.listParams)
	}

}
