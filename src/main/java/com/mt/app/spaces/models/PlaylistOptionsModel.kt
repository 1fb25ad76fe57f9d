/*
 * Holds the request settings of an API playlist: the action prefix, a JSON string of query
 * parameters and a starting offset. PlaylistModel.load reads them and writes server-supplied
 * parameters back into params.
 */
package com.mt.app.spaces.models

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField

import org.json.JSONException
import org.json.JSONObject

class PlaylistOptionsModel : BaseModel {
    object Contract: BaseModel.Contract() {
        const val PREFIX = "prefix"
        const val PARAMS = "params"

        const val OFFSET = "offset"
        const val LIMIT  = "limit"
    }

    constructor()

    constructor(attributes: JSONObject) : super(attributes)

    @ModelField(json = Contract.PREFIX)
    var prefix: String? = null

    @ModelField(json = Contract.PARAMS)
    var params: String? = null

    @ModelField(json = Contract.OFFSET)
    var offset: Int = 0

    @ModelField(json = Contract.LIMIT)
    var limit: Int = 0

    override fun init() {
        super.init()
        offset = 0
        limit = 0
        prefix = ""
        params = ""
    }

    @Throws(JSONException::class)
    fun paramsObj(): JSONObject {
        return JSONObject(params!!)
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }
}
