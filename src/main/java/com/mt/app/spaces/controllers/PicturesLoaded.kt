/*
 * Builds a PictureModel for each entry of the reply's widgets array and passes the list, the
 * offset it was created with and the server's total count to processor.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.files.PictureModel
import org.json.JSONObject

internal class PicturesLoaded(private val processor: (list: ArrayList<PictureModel>, offset: Int, count: Int) -> Unit, private val offset: Int): Function2<Int, JSONObject, Unit>{
    override fun invoke(code: Int, response: JSONObject) {
        val list = ArrayList<PictureModel>()
        val data = response.getJSONArray("widgets")
        for (i in 0 until data.length())
            list.add(PictureModel(data.getJSONObject(i)))

        val count = response.getInt("count")
        processor(list, offset, count)
    }
}
