/*
 * Provides factories that each return a fresh chained builder preset with the given file name as
 * title and ticker, a string resource as body text, the launcher icon and auto-cancel; callers add
 * further settings and then build it.
 */
package com.mt.app.spaces.notification

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

object NotificationBuilderCreator {

    fun download(filename: String): UnitedNotificationBuilder {
        val builder = UnitedNotificationBuilder(SpacesApp.instance)
        // The cast lets one value feed both the title and the ticker setters.
        val text = filename as CharSequence
        builder.setContentTitle(text)
                .setTicker(text)
                .setContentText(SpacesApp.s(R.string.downloading))
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
        return builder
    }

    fun play(filename: String): UnitedNotificationBuilder {
        val builder = UnitedNotificationBuilder(SpacesApp.instance)
        val text = filename as CharSequence
        builder.setContentTitle(text)
                .setTicker(text)
                .setContentText(SpacesApp.s(R.string.downloading))
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
        return builder
    }
}
