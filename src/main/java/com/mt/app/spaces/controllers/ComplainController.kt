/*
 * Files complaints about content through the api/complaints endpoint and pages complaint lists
 * into a recycler adapter. The controller is built with an adapter and an InitParam naming the
 * object type and id, and each fresh load starts at offset 0. The companion functions each post
 * one request: fetching the reasons for an object type, filing a complaint with a chosen reason
 * and text, or flagging spam for a fixed set of types. Reasons move between screens as Parcelable
 * objects.
 */
package com.mt.app.spaces.controllers

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.base.BaseModel
import kotlin.jvm.JvmStatic
import org.json.JSONObject

class ComplainController : RecyclerController<ComplainController.InitParam, ComplainController.LoadParam> {
  constructor(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>, ip: InitParam) : super(adapter) {
    init(ip)
  }

  override fun createDefaultLoadParams(): LoadParam {
    // DEFAULT_LIMIT is mutable and read at call time, so changing it affects every later default
    // load.
    return LoadParam(DEFAULT_LIMIT, 0)
  }

  class InitParam(var objectType: Int, var objectId: Int) : RecyclerController.InitParam() {
    override fun toString(): String {
      // With objectType 5 and objectId 12 this yields "Ot=5;Oid=12".
      return "Ot=$objectType;Oid=$objectId"
    }
  }

  class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset)
  class Reason : Parcelable {
    val id: Int
    val label: String?

    constructor(id: Int, label: String?) {
      this.id = id
      this.label = label
    }

    /**
     * Reads id then label, the same order writeToParcel writes them; changing the order on one
     * side only would misread the parcel.
     */
    private constructor(`in`: Parcel) {
      id = `in`.readInt()
      label = `in`.readString()
    }

    override fun describeContents(): Int {
      return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
      out.writeInt(id)
      out.writeString(label)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<Reason> = object : Parcelable.Creator<Reason> {
        override fun createFromParcel(`in`: Parcel): Reason {
          return Reason(`in`)
        }

        override fun newArray(size: Int): Array<Reason?> {
          return arrayOfNulls(size)
        }
      }
    }
  }

  companion object {
    var DEFAULT_LIMIT = 10
    fun fileComplain(
        type: Int,
        id: Int,
        reason: Int,
        descr: String,
        listParams: ApiParams?,
        onSuccess: () -> Unit,
        onFail: (() -> Unit)? = null
    ) {
      // A null listParams gets a fresh ApiParams, and a caller's instance is copied, so a retry
      // from the same dialog sends Type, Id, Reason and descrR once each.
      var listParams = listParams?.let { ApiParams(it) }
      if (listParams == null) {
        listParams = ApiParams()
      }
      listParams.put("Type", type)
      listParams.put("Id", id)
      listParams.put("Reason", reason)
      listParams.put("descrR", descr)
      // On failure onFail runs first, then a toast shows the server's code text only when a
      // response body arrived; the success response is ignored.
      ApiQuery
          .post(ApiQuery.getAction("api/complaints"), "fileComplain", listParams)
          .onSuccess { _: Int, _: JSONObject -> onSuccess() }
          .onFailure { _: Int, response: JSONObject? ->
            onFail?.invoke()
            if (response != null) {
              SpacesApp.instance.showToast(ApiQuery.getCodeString(response), 0)
            }
          }
          .execute()
    }

    @JvmStatic
    fun getReasons(type: Int, onSuccess: (ArrayList<Reason>) -> Unit) {
      val listener = ApiParams()
      listener.put("Ot", type)
      ApiQuery
          .post(ApiQuery.getAction("api/complaints"), "getReasonList", listener)
          .onSuccess { _: Int, response: JSONObject ->
            val reasons = response.getJSONArray("reasons")
            val list = ArrayList<Reason>()
            for (i in 0 until reasons.length()) {
              val jReason = reasons.getJSONObject(i)
              val reason = Reason(jReason.getInt("id"), jReason.getString("label"))
              list.add(reason)
            }
            onSuccess(list)
          }
          .execute()
    }

    @JvmStatic
    fun spamComplain(type: Int, id: Int) {
      // Only these six object type codes are sent; any other type is logged and no request is
      // made.
      if (type == 54 || type == 51 || type == 42 || type == 43 || type == 44 || type == 45) {
        val params = ApiParams()
        params.put("Ot", type)
        params.put("Oid", id)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery
            .post(ApiQuery.getAction("api/complaints"), "spamComplain", params)
            .onSuccess { _: Int, _: JSONObject -> SpacesApp.instance.showToast(SpacesApp.s(R.string.complain_success), 0) }
            .execute()
      } else {
        // The Exception is created only to capture the caller's stack trace for the log and is
        // never thrown.
        Log.e("ERROR", "Bad spam complaint type $type; ${Log.getStackTraceString(Exception())}")
      }
    }
  }
}
