/*
 * Wraps calls to the server's "api/common" endpoint: each method names a server method, sends
 * ApiParams through ApiQuery.post and then calls execute. A successful reply is read as JSON, and
 * one field from it is passed to the caller's callback. The transfer lookup reports its result
 * through a TransferProcessor instead of a callback. The object keeps no state between calls, so
 * its methods can be called in any order.
 */
package com.mt.app.spaces.controllers

import android.text.TextUtils
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import org.json.JSONObject

object CommonController {

    object USER_ACTION {
        const val CLICK_COPY_URL = 429
        const val COPY_URL_TO_CLIPBOARD = 430
        const val CLICK_SHARE_OBJECT = 431
    }

    /**
     * getTransferInfo calls onTransfer with the reply's content object, or calls onTransferFail
     * when no transfer is needed or the request fails.
     */
    interface TransferProcessor {
        fun onTransfer(content: JSONObject)
        fun onTransferFail()
    }

    fun countryCode(onSuccess: (countryCode: String) -> Unit) {
        ApiQuery.post(
            ApiQuery.getAction("api/common"),
            "country",
            ApiParams()
        )
            .onSuccess { msg, result ->
                onSuccess(
                    result.getString("country_code")
                )
            }
            .onFailure { msg, result ->

            }
            .execute()
    }

    fun getClipboardLink(onSuccess: (link: String) -> Unit) {
        ApiQuery.post(
            ApiQuery.getAction("api/common"),
            "getClipboardLink",
            ApiParams()
        )
            .onSuccess { msg, result ->
                onSuccess(
                    result.getString("link")
                )
            }
            .onFailure { msg, result ->

            }
            .execute()
    }

    fun getCopyUrl(linkId: Int = 0, url: String = "", onSuccess: (link: String) -> Unit) {
        val params = ApiParams()

        // An empty url falls back to linkId, so getCopyUrl(linkId = 5) sends Link_id=5; any
        // non-empty url is sent alone and linkId is ignored.
        if (TextUtils.isEmpty(url)) {
            params.put("Link_id", linkId)
        } else {
            params.put("url", url)
        }

        // The CK value from the app instance is sent with every copy request.
        params.put("CK", SpacesApp.instance.ck)

        ApiQuery.post(
            ApiQuery.getAction("api/common"),
            "copyURL",
            params
        )
            .onSuccess { msg, result ->
                onSuccess(
                    result.getString("url")
                )
            }
            .execute()
    }

    fun getTransferInfo(url: String, processor: TransferProcessor) {
        val params = ApiParams()
        params.put("url", url)

        ApiQuery.post(
            ApiQuery.getAction("api/common"),
            "getAndroidTransferInfo",
            params
        )
            .onSuccess { msg, result ->
                if (result.optInt("needTransfer", 0) > 0) {
                    processor.onTransfer(
                        result.getJSONObject("content")
                    )
                } else {
                    processor.onTransferFail()
                }
            }
            .onFailure { msg, result ->
                processor.onTransferFail()
            }
            .execute()
    }

    /**
     * Sends a user action code to the server; the reply is ignored whether the request succeeds or
     * fails.
     */
    fun onAction(type: Int) {
        val params = ApiParams()
        params.put("Type", type)

        ApiQuery.post(
            ApiQuery.getAction("api/common"),
            "onAction",
            params
        )
            .onSuccess { msg, result ->

            }
            .onFailure { msg, result ->
            }
            .execute()
    }
}
