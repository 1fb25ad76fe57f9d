package com.mt.app.spaces.activities

import com.mt.app.spaces.activities.picture_viewer.fragments.PictureGalleryFragment
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.fragments.ComplainFragment

/**
 * Opens the complaint form for the picture that was current when this callback was created,
 * even if another picture is shown by the time the reasons arrive.
 */
internal class ComplainReasonsCallback(private val fragment: PictureGalleryFragment): (ArrayList<ComplainController.Reason>) -> Unit {

	private val picture = fragment.getCurrentPicture()

	override fun invoke(reasons: ArrayList<ComplainController.Reason>) {
		ComplainFragment.setupAndShow(picture.type, picture.outerId, reasons, picture.listParams)
	}

}
