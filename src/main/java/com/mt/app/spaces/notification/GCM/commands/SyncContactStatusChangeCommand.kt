/*
 * Shows a notification when a synced contact's status changes. execute looks up the contact by the
 * nid field and picks a title and text from the incoming status and the contact's own status. It
 * then sends a notification that opens the sync screen for that contact.
 */
package com.mt.app.spaces.notification.GCM.commands

import android.os.Bundle
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.controllers.SyncContactsController
import com.mt.app.spaces.fragments.SyncFragment
import com.mt.app.spaces.notification.GCM.GCMCommandInterface
import com.mt.app.spaces.notification.NotificationObject
import org.json.JSONObject

class SyncContactStatusChangeCommand : GCMCommandInterface {
    override fun execute(data: JSONObject) {
        val type = data.getInt("act")
        val intStatus = data.getInt("status")

        val message = data.optString("message", null)

        val name = data.optString("name", null)
        val friendId = data.optInt("friend_id")
        val contactId = data.getInt("nid")

        val status = intStatus
        var friendNotificationMessage: String? = null
        var friendNotificationTitle = ""

        // If no contact is stored under contactId, nothing is shown.
        val contact = SyncContactsController.getById(contactId)

        if (contact != null) {
            val mystatus = contact.getMyStatus()
            // The else branch is taken only when both the incoming status and the contact's own
            // status equal 2. Any other pair gets a message only when the incoming status is 2, so
            // status 3 with mystatus null leaves the message null and posts nothing.
            if (mystatus == null || 2 != mystatus || 2 != status) {
                if (2 == status) {
                    // An absent or empty message picks the string variant without the message
                    // text.
                    friendNotificationMessage = if (null == message || "" == message) {
                        SpacesApp.s(R.string.sync_notification_any_accept, contact.name)
                    } else {
                        SpacesApp.s(R.string.sync_notification_any_accept_with_message, contact.name, message)
                    }
                    friendNotificationTitle = "Предложение дружбы"
                }
            } else {
                friendNotificationMessage = SpacesApp.s(R.string.sync_notification_accept_accept, contact.name)
                friendNotificationTitle = "Дружба принята"
            }

            // Null here means neither branch above chose a message.
            if (friendNotificationMessage != null) {
                val notification = NotificationObject(
                        SpacesApp.getInstance().applicationContext,
                        "" + contactId,
                        type,
                        friendNotificationTitle,
                        friendNotificationMessage,
                        friendNotificationTitle,
                        null
                )
                // These extras reach the started SyncFragment: contact_id selects the contact and
                // no_sync is set to true.
                val extras = Bundle()
                extras.putInt("contact_id", contactId)
                extras.putBoolean("no_sync", true)
                notification.setNotificationIntent(WrapActivity.getStartIntent(SpacesApp.getInstance().applicationContext, extras, SyncFragment::class.java, true))
                notification.send()
            }
        }
    }
}
