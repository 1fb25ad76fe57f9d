/*
 * Collects videos from a page of widgets and passes them, with the request offset and the server's
 * count, to processor.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.files.attach.AttachModel
import org.json.JSONObject

internal class VideosLoaded(private val processor: (list: ArrayList<VideoModel>, offset: Int, count: Int) -> Unit, private val offset: Int): Function2<Int, JSONObject, Unit>{
    override fun invoke(code: Int, response: JSONObject) {
        val list = ArrayList<VideoModel>()
        val data = response.getJSONArray("widgets")
        for (i in 0 until data.length()){
            val obj = data.getJSONObject(i)
            val att = Toolkit.getAttachmentFromMail(obj, 25, true)
            // Entries that yield no attachment are skipped, so the list may be shorter than
            // widgets; count is read from the reply, not from the list size.
            if (att != null)
                list.add((att as AttachModel.VideoAttachModel).video!!)
        }
        val count = response.getInt("count")
        processor(list, offset, count)
    }
}
