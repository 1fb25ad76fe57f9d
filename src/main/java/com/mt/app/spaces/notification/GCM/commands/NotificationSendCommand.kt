/*
 * Turns a push payload into one local notification: execute reads the text and act fields and
 * passes them to NotificationObject with a fixed title and no link.
 */
package com.mt.app.spaces.notification.GCM.commands

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.notification.GCM.GCMCommandInterface
import com.mt.app.spaces.notification.NotificationObject
import org.json.JSONObject

class NotificationSendCommand : GCMCommandInterface {
    override fun execute(data: JSONObject) {
        // getString and getInt throw JSONException when text or act is missing, so such a payload
        // posts nothing.
        val message = data.getString("text")
        val type = data.getInt("act")

        val notification = NotificationObject(
                SpacesApp.getInstance().applicationContext,
                "",
                type,
                "Новое событие",
                message,
                "Новое событие",
                null
        )

        notification.send()
    }
}
