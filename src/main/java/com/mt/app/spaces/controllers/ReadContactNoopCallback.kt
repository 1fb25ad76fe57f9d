/*
 * Callback that accepts any response, including null, and does nothing.
 */
package com.mt.app.spaces.controllers

import org.json.JSONObject

internal object ReadContactNoopCallback: (Int, JSONObject?) -> Unit {

	override fun invoke(num: Int, response: JSONObject?) {}

}
