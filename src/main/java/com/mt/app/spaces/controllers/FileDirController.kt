/*
 * Loads directory pages for an object and fetches its file collections. The constructor passes its
 * InitParam to the base class's init, while createDefaultLoadParams starts paging at offset 0. The
 * companion's getCollections works alone: it posts a request and turns the reply into a list, a
 * message and a file type for the caller.
 */
package com.mt.app.spaces.controllers

import androidx.recyclerview.widget.RecyclerView

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.FilesConst
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.dir.DirListItemModel

import org.json.JSONObject

class FileDirController(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>, ip:FileDirController.InitParam): RecyclerController<FileDirController.InitParam, FileDirController.LoadParam>(adapter) {
    init {
        // Runs the base-class setup with the given object type and id as soon as the controller is
        // built.
        init(ip)
    }

    class InitParam(objectType: Int, objectId: Int): RecyclerController.InitParam() {
        var objectType:Int = objectType
        var objectId:Int  = objectId

        override fun toString(): String {
            // For example, type 5 and id 7 give "Ot=5;Oid=7".
            return "Ot=${this.objectType};Oid=${this.objectId}"
        }
    }
    class LoadParam(limit: Int, offset: Int): RecyclerController.LoadParam(limit, offset)

    override fun createDefaultLoadParams() = LoadParam(DEFAULT_LIMIT, 0)

    companion object {
        /**
         * Mutable and shared by all instances; changing it affects later default load params.
         */
        var DEFAULT_LIMIT: Int = 10

        fun getCollections(type: Int, id: Int, extType: Int, command: (type: Int, list: ArrayList<DirListItemModel>, message: String) -> Unit) {
            // Unauthenticated callers get no request and no callback.
            if (!AppAccountManager.instance.isAuth) return

            val params = ApiParams()
            params.put("Ft", type)
            params.put("Fid", id)
            // A positive extType overrides type as the mapping key: type 3 with extType 0 looks up
            // 3. An unmapped key throws.
            params.put("Type", FilesConst.FILE_TYPE_TO_DIR_TYPE[if (extType > 0) extType else type]!!)
            params.put("Uid", SpacesApp.instance.user!!.userId)

            ApiQuery.post(ApiQuery.getAction("api/files"), "getCollections", params)
                .onSuccess { requestId, response ->
                    val list = ArrayList<DirListItemModel>()
                    val items = response.getJSONArray("collections")
                    val len = items.length()
                    var item: JSONObject
                    var i = 0
                    while (i < len) {
                        item = items.getJSONObject(i)
                        list.add(DirListItemModel(item))
                        i++
                    }
                    // Message falls back to an empty string when absent or null.
                    val message = if (response.has("message") && !response.isNull("message")) response.getString("message") else ""
                    // File type stays 0 unless the response carries a non-null type, which is
                    // mapped back through the reverse table.
                    var fileType = 0
                    if (response.has("type") && !response.isNull("type")) {
                        fileType = FilesConst.FILE_DIR_TYPE_TO_FILE_TYPE[response.getInt("type")]!!
                    }
                    command(fileType, list, message)
                }
                .execute()
        }
    }
}
