/*
 * Success callback for hiding a file; it ignores the reply and runs processor.
 */
package com.mt.app.spaces.controllers

import org.json.JSONObject

internal class HideFileSuccess(private val processor: ()-> Unit): Function2<Int, JSONObject, Unit>{
    override fun invoke(code: Int, response: JSONObject) {
        processor()
    }
}
