/*
 * Passes the response's default_avatar string to onSuccess; a missing key throws before onSuccess
 * runs.
 */
package com.mt.app.spaces.controllers

import org.json.JSONObject

internal class TalkAvatarDeleteCallback(
    private val onSuccess: (String) -> Unit
) : (Int, JSONObject) -> Unit {

    override fun invoke(p1: Int, p2: JSONObject) {
        onSuccess(p2.getString("default_avatar"))
    }
}
