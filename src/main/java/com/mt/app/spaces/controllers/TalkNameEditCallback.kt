/*
 * Server callback for a talk rename: it shows a confirmation toast and then passes the returned
 * name on.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

import org.json.JSONObject

class TalkNameEditCallback(private val onSuccess: (String) -> Unit): (Int, JSONObject) -> Unit {
    override fun invoke(p1: Int, response: JSONObject) {
        // The toast comes before onSuccess, so it still shows even if reading name then throws.
        SpacesApp.instance.showToast(SpacesApp.s(R.string.talk_name_changed), 0)
        onSuccess(response.getString("name"))
    }
}
