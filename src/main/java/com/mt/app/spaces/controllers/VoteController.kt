/*
 * Pages through votes on one object in a list, and sends like, dislike and vote-removal requests
 * to the voting API. The constructor hands the object type and id to the base RecyclerController.
 * Default paging starts at offset 0 with DEFAULT_LIMIT rows. The three static actions follow one
 * pattern: run onSuccess on the UI thread, post to the voting endpoint, then run onCompleteSuccess
 * on success, or onFail and a toast on failure. Callers therefore see the change before the server
 * confirms it.
 */
package com.mt.app.spaces.controllers

import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.models.base.BaseModel
import org.json.JSONObject

class VoteController(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>, ip: VoteController.InitParam) : RecyclerController<VoteController.InitParam, VoteController.LoadParam>(adapter) {
    init {
        // Runs once per instance, after the superclass constructor, with the params passed to this
        // constructor.
        init(ip)
    }

    override fun createDefaultLoadParams(): LoadParam {
        // The first page asks for DEFAULT_LIMIT rows (10 unless reassigned) starting at offset 0.
        return LoadParam(DEFAULT_LIMIT, 0)
    }

    class InitParam(var objectType: Int, var objectId: Int) : RecyclerController.InitParam() {

        override fun toString(): String {
            // For objectType 5 and objectId 42 this gives "Ot=5;Oid=42", the same keys the
            // requests below send.
            return "Ot=$objectType;Oid=$objectId"
        }
    }

    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset)

    companion object {
        /**
         * This is mutable and read on each createDefaultLoadParams call, so reassigning it changes
         * later default loads.
         */
        var DEFAULT_LIMIT = 10

        @JvmStatic
        fun delete(type: Int, id: Int, onSuccess: Command, onFail: Command, onCompleteSuccess: Command) {
            // This is queued before the request is built, so it never waits for the server.
            SpacesApp.runUI { onSuccess.execute() }
            val params = ApiParams()
            params.put("Ot", type)
            params.put("Oid", id)
            // The CK value is read from the app instance at the moment of the call.
            params.put("CK", SpacesApp.instance.ck)
            ApiQuery.post(ApiQuery.getAction("api/voting"), "delete", params)
                    .onSuccess { _, _ -> SpacesApp.runUI { onCompleteSuccess.execute() } }
                    .onFailure { _, json: JSONObject? ->
                        SpacesApp.runUI { onFail.execute() }
                        // Here onFail runs even when the failure has no JSON body; only the toast
                        // needs one.
                        if (json != null)
                            SpacesApp.instance.showToast(ApiQuery.getCodeString(json), 0)
                    }.execute()
        }

        @JvmStatic
        fun dislike(type: Int, id: Int, onSuccess: Command, onFail: Command, onCompleteSuccess: Command) {
            SpacesApp.runUI { onSuccess.execute() }
            val params = ApiParams()
            params.put("Ot", type)
            params.put("Oid", id)
            // Down=1 turns the shared "like" action into a downvote, the only parameter that
            // separates this call from like.
            params.put("Down", 1)
            params.put("CK", SpacesApp.instance.ck)
            params.put("from", "mylenta")
            params.put("Visit", 1)
            ApiQuery.post(ApiQuery.getAction("api/voting"), "like", params)
                    .onSuccess { _, _ ->
                        SpacesApp.runUI { onCompleteSuccess.execute() }
                    }
                    .onFailure { _, json: JSONObject? ->
                        if (json != null) {
                            // With a null body neither onFail nor a toast runs, unlike delete.
                            // getInt throws JSONException if the body has no "code" key.
                            val code = json.getInt("code")
                            SpacesApp.runUI { onFail.execute() }
                            // the user voted for their own object
                            if (code == ApiConst.API_CODE.COMMON.ERR_USER_IS_OWNER)
                                // The !! throws if the map has no entry for this object type.
                                SpacesApp.instance.showToast(SpacesApp.s(R.string.self_voting, SpacesApp.s(ObjectConst.OBJECT_TYPE_TO_OWN_OBJECT_ACC[type]!!)), 0)
                            else
                                SpacesApp.instance.showToast(ApiQuery.getCodeString(json), 0)
                        }
                    }.execute()

        }

        @JvmStatic
        fun like(type: Int, id: Int, onSuccess: Command, onFail: Command, onCompleteSuccess: Command) {
            SpacesApp.runUI { onSuccess.execute() }
            val params = ApiParams()
            params.put("Ot", type)
            params.put("Oid", id)
            params.put("CK", SpacesApp.instance.ck)
            params.put("from", "mylenta")
            params.put("Visit", 1)
            ApiQuery.post(ApiQuery.getAction("api/voting"), "like", params)
                    .onSuccess { _, _ -> SpacesApp.runUI { onCompleteSuccess.execute() } }
                    .onFailure { _, json: JSONObject? ->
                        if (json != null) {
                            // Same failure handling as dislike: nothing runs for a null body, and
                            // a missing "code" key throws.
                            val code = json.getInt("code")
                            SpacesApp.runUI { onFail.execute() }
                            // the user voted for their own object
                            if (code == ApiConst.API_CODE.COMMON.ERR_USER_IS_OWNER)
                                SpacesApp.instance.showToast(SpacesApp.s(R.string.self_voting, SpacesApp.s(ObjectConst.OBJECT_TYPE_TO_OWN_OBJECT_ACC[type]!!)), 0)
                            else
                                SpacesApp.instance.showToast(ApiQuery.getCodeString(json), 0)
                        }
                    }.execute()
        }
    }
}
