package com.mt.app.spaces.activities

import com.mt.app.spaces.activities.picture_viewer.fragments.PictureGalleryFragment
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.fragments.ComplainFragment

/**
 * Opens the complaint form for the picture that is current when the reasons arrive, which may
 * differ from the one shown when the item was tapped.
 */
internal class ComplainReasonsCallback(private val fragment: PictureGalleryFragment): (ArrayList<ComplainController.Reason>) -> Unit {

	override fun invoke(reasons: ArrayList<ComplainController.Reason>) {
		val picture = fragment.getCurrentPicture()
		ComplainFragment.setupAndShow(picture.type, picture.outerId, reasons, picture.listParams)
	}

}
