/*
 * Fetches an id from the API on first use and caches it, so later calls get the cached value at
 * once through the callback.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery

object ReklamaController
{
    var yandexId: String? = null

    fun getYandexId(onGet: (String) -> Unit)
    {
        if (yandexId != null)
        {
            onGet.invoke(yandexId!!)
            return
        }
        // On failure the callback is never called, and because the id stays null the next call
        // asks the server again.
        ApiQuery.post(ApiQuery.getAction("api/ama1k3r"), "getYandexIdForApp", ApiParams())
                .onSuccess { responseCode, json ->
                    yandexId = json.getString("id")
                    onGet.invoke(yandexId!!)
                }
                .onFailure { responseCode, errorCode ->

                }
                .execute()
    }
}
