/*
 * Builds and sends diary share requests: shareParams assembles the form, and share posts it and
 * returns the redirect URL.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery

object DiaryController {
    @JvmStatic
    fun shareParams(
        text: String,
        shareType: Int,
        shareId: Int,
        adult: Boolean
    ): ApiParams {
        val params = ApiParams()
        params.put("subject", text)
        params.put("Tab", 1)
        params.put("Ot", shareType)
        params.put("Oid", shareId)
        params.put("Adult", adult)
        // Includes the app's ck value alongside the shared object's type and id.
        params.put("CK", SpacesApp.instance.ck)
        return params
    }

    @JvmStatic
    fun share(
        params: ApiParams,
        onSuccess: (url: String) -> Unit
    ) {
        // onSuccess runs only on a successful response; a missing redirectUrl makes getString
        // throw instead.
        ApiQuery.post(
            ApiQuery.getAction("api/diary"),
            "shareObject",
            params
        ).onSuccess { _, response ->
            onSuccess(
                response.getString("redirectUrl")
            )
        }.execute()
    }
}
