/*
 * Server callback that ignores the request id and passes the response's avatar string to
 * onSuccess.
 */
package com.mt.app.spaces.controllers

import org.json.JSONObject

class TalkAvatarEditCallback(private val onSuccess: (String) -> Unit): (Int, JSONObject) -> Unit {
    override fun invoke(p1: Int, response: JSONObject) {
        onSuccess(response.getString("avatar"))
    }
}
