/*
 * Failure callback for a file page load: a supplied onFail takes precedence, otherwise the
 * server's code message is toasted when a reply exists.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiQuery
import org.json.JSONObject

internal class FilePageFailed(private val onFail: Runnable?): Function2<Int, JSONObject?, Unit>{
    override fun invoke(code: Int, response: JSONObject?) {
        if (onFail != null)
            onFail.run()
        else if (response != null)
            SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), 0)
    }
}
