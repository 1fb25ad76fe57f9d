/*
 * Wraps two calls to the "api/app" action. getPage shows a progress dialog, posts the app id,
 * builds an AppPageModel from the response's "widget" object and hands it to the caller. delete
 * posts the app id with the CK token, then shows a confirmation toast.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.app.AppPageModel

object AppController {
  fun getPage(activity: AppActivity, appId: Int, fromIndex: Boolean, onSuccess: (model: AppPageModel) -> (Unit)) {
    activity.showProgressDialog()
    val params = ApiParams().also {
      it["App_id"] = appId
      // The Index key is sent only when fromIndex is true; false leaves it out of the request.
      if (fromIndex) it["Index"] = fromIndex
    }
    ApiQuery.post(ApiQuery.getAction("api/app"), "appPage", params)
      .onSuccess { _, response ->
        val model = AppPageModel()
        val widget = response.getJSONObject("widget")
        model.setAttributes(widget)
        onSuccess(model)
        // The dialog is hidden only after the callback returns, so it stays visible while the
        // caller handles the model.
        activity.hideProgressDialog()
      }
      .onFailure { _, _ ->
        activity.hideProgressDialog()
      }
      .execute()
  }

  fun delete(appId: Int, onSuccess: () -> (Unit)) {
    val params = ApiParams().also {
      it["App_id"] = appId
      it["CK"] = SpacesApp.instance.ck
    }
    ApiQuery.post(ApiQuery.getAction("api/app"), "delete", params)
      .onSuccess { _, _ ->
        onSuccess()
        SpacesApp.instance.showToast(SpacesApp.s(R.string.game_deleted), Toast.LENGTH_SHORT)
      }.execute()
  }

}
