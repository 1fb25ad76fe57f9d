/*
 * Adapts a Command to the API success callback, running it and ignoring the code and reply.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.classes.base.Command
import org.json.JSONObject

internal class DeleteSuccess(private val onSuccess: Command): Function2<Int, JSONObject?, Unit>{
    override fun invoke(p1: Int, p2: JSONObject?) {
        onSuccess.execute()
    }
}
