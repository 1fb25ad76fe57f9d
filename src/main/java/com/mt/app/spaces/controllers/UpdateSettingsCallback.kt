/*
 * Server callback that shows the server's message as a toast and then runs onSuccess.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp

import org.json.JSONObject

class UpdateSettingsCallback(private val onSuccess: () -> Unit): (Int, JSONObject) -> Unit {
    override fun invoke(p1: Int, response: JSONObject) {
        // A missing message makes getString throw, so onSuccess is skipped.
        SpacesApp.instance.showToast(
            response.getString("message"), 0
        )
        onSuccess()
    }
}
