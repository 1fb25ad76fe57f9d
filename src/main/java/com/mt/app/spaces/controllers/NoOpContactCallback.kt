/*
 * Accepts any code and nullable response and does nothing.
 */
package com.mt.app.spaces.controllers

import org.json.JSONObject

internal object NoOpContactCallback : (Int, JSONObject?) -> Unit {

    override fun invoke(code: Int, response: JSONObject?) {
    }
}
