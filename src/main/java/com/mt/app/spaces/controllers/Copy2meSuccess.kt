/*
 * Success callback for a copy request that toasts where the file was saved unless silent, then
 * hands the new file id and URL to onSuccess.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import org.json.JSONObject

internal class Copy2meSuccess(private val silent: Boolean, private val fileType: Int, private val dirName: String, private val onSuccess: (fileId: Int, url: String) -> Unit):  Function2<Int, JSONObject, Unit>{
    override fun invoke(code: Int, response: JSONObject) {
        if (!silent) {
            // File type 6 gets the music message; every other type gets the collection message
            // naming dirName.
            if (fileType == 6)
                SpacesApp.getInstance().showToast(SpacesApp.s(R.string.after_save_in_music), 0)
            else
                SpacesApp.getInstance().showToast(SpacesApp.s(R.string.after_save_in_collection, dirName), 0)
        }
        onSuccess(response.getInt("fileId"), response.optString("url"))
    }
}
