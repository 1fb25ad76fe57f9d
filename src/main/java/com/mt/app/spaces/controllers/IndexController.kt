/*
 * Loads the main page model from the index API while a progress dialog covers the screen.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.index.MainPageModel

/**
 * Контроллер главной страницы
 *
 */
object IndexController {

    /**
     * The dialog is hidden on both success and failure; on success the model is built and
     * delivered to onSuccess before the dialog closes.
     */
    fun getPage(activity: AppActivity, onSuccess: (model: MainPageModel) -> Unit){
        activity.showProgressDialog()
        ApiQuery.post(ApiQuery.getAction("api/index"), "page", ApiParams()).onSuccess{ _, response ->
            val model = MainPageModel()
            model.setAttributes(response)
            onSuccess(model)
            activity.hideProgressDialog()
        }.onFailure{_, _ ->
            activity.hideProgressDialog()
        }.execute()
    }

}
