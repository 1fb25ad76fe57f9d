/*
 * Wraps a platform Notification.Builder behind a chainable API so callers build notifications the
 * same way on every API level. The constructor picks the builder: on Android O and later it first
 * makes sure the channel named by CHANNEL_ID exists and binds the builder to it, while earlier
 * versions use the constructor without a channel. Each setter forwards to that builder and returns
 * this, and build() produces the Notification. Companion helpers create notification channels only
 * when they are missing.
 */
package com.mt.app.spaces.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.mt.app.spaces.R

class UnitedNotificationBuilder(private val mContext: Context) {
    /**
     * Always assigned in init, so the !! in each setter does not throw.
     */
    private var newBuilder: Notification.Builder? = null
    private var oldBuilder: NotificationCompat.Builder? = null

    init {
        // CHANNEL_ID is read at construction, so the channel is created once with high importance
        // and later builders only look it up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(mContext, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH)
            newBuilder = Notification.Builder(mContext, CHANNEL_ID)
        } else {
            newBuilder = Notification.Builder(mContext)
        }
    }

    fun addAction(icon: Int, title: CharSequence?, pendingIntent: PendingIntent?): UnitedNotificationBuilder {
        newBuilder!!.addAction(icon, title, pendingIntent)
        return this
    }

    fun build(): Notification {
        return newBuilder!!.build()
    }

    fun setAutoCancel(autoCancel: Boolean): UnitedNotificationBuilder {
        newBuilder!!.setAutoCancel(autoCancel)
        return this
    }

    /**
     * Like the other style setters, this replaces any style set earlier, so the last call wins.
     */
    fun setBigPictureStyle(picture: Bitmap?): UnitedNotificationBuilder {
        // bigLargeIcon(null) hides the large icon while the notification is expanded, so only the
        // big picture shows there.
        newBuilder!!.setStyle(Notification.BigPictureStyle().bigPicture(picture).bigLargeIcon(null as Bitmap?))
        return this
    }

    fun setBigTextStyle(text: CharSequence?): UnitedNotificationBuilder {
        newBuilder!!.setStyle(Notification.BigTextStyle().bigText(text))
        return this
    }

    fun setContentIntent(intent: PendingIntent?): UnitedNotificationBuilder {
        newBuilder!!.setContentIntent(intent)
        return this
    }

    fun setContentText(text: CharSequence?): UnitedNotificationBuilder {
        newBuilder!!.setContentText(text)
        return this
    }

    fun setContentTitle(title: CharSequence?): UnitedNotificationBuilder {
        newBuilder!!.setContentTitle(title)
        return this
    }

    fun setLargeIcon(bm: Bitmap?): UnitedNotificationBuilder {
        newBuilder!!.setLargeIcon(bm)
        return this
    }

    fun setMessageStyle(style: Notification.MessagingStyle): UnitedNotificationBuilder {
        style.setBuilder(newBuilder)
        newBuilder!!.setStyle(style)
        return this
    }

    /**
     * Shows progress out of max as a bar, e.g. 30 of 100 fills 30%; when indeterminate is true the
     * values are ignored.
     */
    fun setProgress(max: Int, progress: Int, indeterminate: Boolean): UnitedNotificationBuilder {
        newBuilder!!.setProgress(max, progress, indeterminate)
        return this
    }

    fun setSmallIcon(icon: Int): UnitedNotificationBuilder {
        newBuilder!!.setSmallIcon(icon)
        return this
    }

    fun setSound(sound: Uri?): UnitedNotificationBuilder {
        newBuilder!!.setSound(sound)
        return this
    }

    fun setStyle(style: Notification.Style?): UnitedNotificationBuilder {
        newBuilder!!.setStyle(style)
        return this
    }

    fun setStyle(style: NotificationCompat.Style?): UnitedNotificationBuilder {
        oldBuilder?.setStyle(style)
        return this
    }

    fun setTicker(ticker: CharSequence?): UnitedNotificationBuilder {
        newBuilder!!.setTicker(ticker)
        return this
    }

    fun setVibrate(pattern: LongArray?): UnitedNotificationBuilder {
        newBuilder!!.setVibrate(pattern)
        return this
    }

    fun setVisibility(visibility: Int): UnitedNotificationBuilder {
        newBuilder!!.setVisibility(visibility)
        return this
    }

    fun setWhen(time: Long): UnitedNotificationBuilder {
        newBuilder!!.setWhen(time)
        return this
    }

    companion object {
        /**
         * These ids are mutable and are read when a builder or channel is prepared, so a change
         * affects only later calls.
         */
        var CHANNEL_ID = "com.mt.spcs.notification.CHANNEL_ID_FOREGROUND"
        var AUDIO_CHANNEL_ID_OLD = "com.mt.spcs.notification.CHANNEL_ID_FOREGROUND_AUDIO"
        var AUDIO_CHANNEL_ID = "com.mt.spcs.notification.CHANNEL_ID_FOREGROUND_AUDIO_NEW"

        /**
         * Deletes the older audio channel if present and creates the current one only if it is
         * missing; because the app cannot change a created channel's importance or sound, a new id
         * is how these settings take effect.
         */
        fun prepareAudioChannel(context: Context) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (notificationManager.getNotificationChannel(AUDIO_CHANNEL_ID_OLD) != null){
                notificationManager.deleteNotificationChannel(AUDIO_CHANNEL_ID_OLD)
            }
            if (notificationManager.getNotificationChannel(AUDIO_CHANNEL_ID) == null){
                // Low importance with no sound and no badge, so audio notifications appear
                // silently.
                val channel = NotificationChannel(AUDIO_CHANNEL_ID, context.getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW)
                channel.setSound(null, null)
                channel.setShowBadge(false)
                notificationManager.createNotificationChannel(channel)
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        fun prepareChannel(context: Context, id: String, importance: Int) {
            val appName = context.getString(R.string.app_name)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is left as it is, so calling again with another importance
            // changes nothing.
            if (notificationManager.getNotificationChannel(id) == null) {
                val notificationChannel = NotificationChannel(id, appName, importance)
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
    }
}
