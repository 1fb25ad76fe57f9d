/*
 * Success callback that discards the code and response and just runs processor.
 */
package com.mt.app.spaces.controllers

import org.json.JSONObject

internal class FileByLinkSuccess(private val processor: ()-> Unit): Function2<Int, JSONObject, Unit>{
    override fun invoke(code: Int, response: JSONObject) {
        processor()
    }
}
