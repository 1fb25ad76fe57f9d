/*
 * Loads the user's blacklist from "api/blacklist" page by page into a recycler adapter, and
 * deletes single entries. prepareParams first sets the offset to the adapter's current size.
 * loadFromNetwork then posts that offset with DEFAULT_LIMIT and fills a ControllerList from the
 * response's "list" array. A failure is recorded in mNetworkException and rethrown after execute,
 * so the callbacks must already have run when execute returns.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.BlackListUserModel
import com.mt.app.spaces.models.base.BaseModel

class BlackListController : RecyclerController<BlackListController.InitParam, BlackListController.LoadParam> {
  @Throws(LoadException::class)
  override fun loadFromNetwork(loadParam: LoadParam): ControllerList<BlackListUserModel> {
    val modelList = ControllerList<BlackListUserModel>()
    // Cleared on each call so that a failure from an earlier page does not make this load throw.
    mNetworkException = null
    val params = ApiParams()
    params["O"] = loadParam.offset
    params["L"] = DEFAULT_LIMIT
    ApiQuery.post(ApiQuery.getAction("api/blacklist"), "list", params)
      .onSuccess { _, response ->
        val list = response.getJSONArray("list")
        val len = list.length()
        var i = 0
        while (i < len) {
          val item = list.getJSONObject(i)
          val model = BlackListUserModel()
          model.setAttributes(item)
          modelList.add(model)
          ++i
        }
        val count = response.getInt("count")
        // For example, offset 30, limit 30 and count 55 give 60 >= 55, so full is set to false.
        if (loadParam.offset + DEFAULT_LIMIT >= count)
          modelList.full = false
      }
      .onFailure { _, response ->
        if (response != null) {
          SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
          mNetworkException = LoadException(ApiQuery.getCodeString(response))
        }
      }
      .execute()
    if (mNetworkException != null)
      throw (mNetworkException)!!
    return modelList
  }

  fun onRefresh() {
    setNoMoreData(false)
  }

  override fun createDefaultLoadParams(): LoadParam = LoadParam(DEFAULT_LIMIT, 0)

  constructor(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>, ip: InitParam) : super(adapter) {
    init(ip)
  }

  override fun prepareParams(loadParam: LoadParam) {
    if (!loadParam.prepared) {
      // The next page starts after the items already in the adapter. Params already marked
      // prepared keep their offset.
      loadParam.offset = (adapter.size())
    }
  }

  class InitParam : RecyclerController.InitParam() {
    override fun toString(): String {
      return ""
    }
  }

  class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset)

  /**
   * Set by the failure callback and checked once execute returns.
   */
  private var mNetworkException: LoadException? = null

  companion object {
    var DEFAULT_LIMIT = 30

    fun delete(item: BlackListUserModel, onSuccess: Runnable) {
      val params = ApiParams().also {
        it["CK"] = SpacesApp.instance.ck
        // Both user and name are asserted non-null, so an entry without them throws before any
        // request is sent.
        it["user"] = item.user!!.name!!
      }
      ApiQuery.post(ApiQuery.getAction("api/blacklist"), "delete", params)
        .onSuccess { _, _ -> onSuccess.run() }
        .execute()
    }
  }
}
