/*
 * Clears the stored account when the push payload contains an "others" or "all" key; their values
 * are never read, and any other payload does nothing.
 */
package com.mt.app.spaces.notification.GCM.commands

import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.notification.GCM.GCMCommandInterface

import org.json.JSONException
import org.json.JSONObject

class LogoutCommand : GCMCommandInterface {
    @Throws(JSONException::class)
    override fun execute(data: JSONObject) {

        if (data.has("others") || data.has("all")) {
            AppAccountManager.instance!!.clearAccount(false)
        }


    }
}
