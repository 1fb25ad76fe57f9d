/*
 * Handles the reply to a copy request that may find the file already present. When "exists" is
 * positive, it toasts where the file was saved unless silent, then passes the file id and URL on.
 * Otherwise it toasts the server's code message unless silent.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiQuery
import org.json.JSONObject

internal class Copy2meExisting(private val silent: Boolean, private val fileType: Int, private val dirName: String, private val onSuccess: (fileId: Int, url: String) -> Unit):  Function2<Int, JSONObject?, Unit>{
    override fun invoke(code: Int, response: JSONObject?) {
        // A null reply is ignored, with no toast and no callback.
        if (response == null)
            return
        if (response.optInt("exists", 0) > 0) {
            if (!silent) {
                if (fileType == 6)
                    SpacesApp.getInstance().showToast(SpacesApp.s(R.string.after_save_in_music), 0)
                else
                    SpacesApp.getInstance().showToast(SpacesApp.s(R.string.after_save_in_collection, dirName), 0)
            }
            onSuccess(response.getInt("fileId"), response.optString("url"))
        } else {
            if (!silent)
                SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), 0)
        }
    }
}
