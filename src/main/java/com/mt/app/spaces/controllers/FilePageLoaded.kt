/*
 * Turns a file page reply into a FilePageModel for onSuccess, unless the server first demands an
 * adult check.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.fragments.AdultFragment
import com.mt.app.spaces.models.files.FilePageModel
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import org.json.JSONObject

internal class FilePageLoaded(private val onFail: Runnable?, private val url: String, private val onSuccess: (model: FilePageModel) -> Unit, private val type: Int): Function2<Int, JSONObject, Unit>{
    override fun invoke(code: Int, response: JSONObject) {
        // On an adult check, the fragment retries the same getFilePage call when done, while
        // onFail runs at once for this attempt.
        if (response.has("adult_check_UI")){
            AdultFragment.setupAndShow {
                FilesController.getFilePage(type, url, onSuccess, onFail)
            }
            onFail?.run()
        }else{
            val model = FilePageModel(response.getJSONObject("widget"))
            if (response.has("deferredCommentsType"))
                model.commentType = response.optInt("deferredCommentsType", 0)
            // readURL is the decoded redirectURL if present, else the requested url; a decoding
            // exception leaves it unset.
            if (response.has("redirectURL"))
                try {
                    model.readURL = URLDecoder.decode(response.getString("redirectURL"), "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            else
                model.readURL = url
            onSuccess(model)
        }
    }
}
