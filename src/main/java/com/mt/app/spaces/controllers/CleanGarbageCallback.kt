/*
 * Response callback for the garbage-clearing request: shows a short confirmation toast, then lets
 * MessagesController finish the local cleanup.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import org.json.JSONObject

internal object CleanGarbageCallback: (Int, JSONObject?) -> Unit {

	override fun invoke(num: Int, response: JSONObject?) {
		SpacesApp.instance.showToast(SpacesApp.s(R.string.garbage_cleared), 0)
		MessagesController.performCleanGarbage()
	}

}
