/*
 * Contract for push commands: each one receives a JSON payload and may throw JSONException.
 */
package com.mt.app.spaces.notification.GCM

import org.json.JSONException
import org.json.JSONObject

interface GCMCommandInterface {
    @Throws(JSONException::class)
    fun execute(data: JSONObject)
}
