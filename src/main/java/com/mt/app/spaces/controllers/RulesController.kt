/*
 * Fetches the shared-zone rules from the api/shared_zone getRules action and passes the response's
 * text field to the callback.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import kotlin.jvm.JvmStatic

object RulesController {
    @JvmStatic
    fun getSZRules(onSuccess: (text: String) -> Unit) {
        val params = ApiParams()

        ApiQuery.post(ApiQuery.getAction("api/shared_zone"), "getRules", params)
            .onSuccess { _, response -> onSuccess(response.getString("text")) }
            .execute()
    }
}
