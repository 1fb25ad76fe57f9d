/*
 * Describes one app notification and posts it through send(). The constructor fixes the tag, id
 * and texts, and the optional chained setters add an intent, images, a person and flags. These
 * setters must be called before send(), which reads them once to build a pending intent and a
 * UnitedNotificationBuilder, then posts the result under the tag and id. A counter shared by all
 * instances gives each send a distinct request code and intent action, so earlier notifications
 * keep their own pending intents.
 */
package com.mt.app.spaces.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.main.MainActivity

class NotificationObject(
    private val context: Context,
    private val tag: String,
    private val id: Int,
    private val title: CharSequence,
    private val message: CharSequence,
    private val ticker: String,
    private val redirectURL: String?
) {
    private var isBigText = false
    private var noBigPicture = false
    private var notificationIntent: Intent? = null
    private var notificationBigIcon: Bitmap? = null
    private var bigIconUri: Uri? = null
    private var sound: Uri? = null
    private var person: Person? = null

    private object LIMIT {
        const val MAX_NOTIFICATION_CODE = 11000
        const val MIN_NOTIFICATION_CODE = 10000
    }

    @Suppress("DEPRECATION")
    fun send() {
        // A caller-supplied intent is used as is; otherwise a default one opens MainActivity with
        // the url (when present), type 1 and the id as extras.
        var notificationIntent = this.notificationIntent
        if (notificationIntent == null) {
            val intentExtras = Bundle()
            if (redirectURL != null) {
                intentExtras.putString("url", redirectURL)
            }
            intentExtras.putInt("type", 1)
            intentExtras.putInt("id", id)
            notificationIntent = Intent(context, MainActivity::class.java)
            notificationIntent.putExtras(intentExtras)
            // A distinct action makes this intent differ from earlier ones under Intent equality,
            // so FLAG_CANCEL_CURRENT does not cancel the pending intents of notifications already
            // shown.
            notificationIntent.action = "NOTIFICATION$notificationNumber"
        }

        val resultPendingIntent = TaskStackBuilder
            .create(context)
            .addNextIntentWithParentStack(notificationIntent)
            .getPendingIntent(
                notificationNumber,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        // Keeps the counter within 10000..10999: after 10999 is used it becomes 11000 and is reset
        // to 10000, so the first code is used again.
        if (++notificationNumber == LIMIT.MAX_NOTIFICATION_CODE) {
            notificationNumber = LIMIT.MIN_NOTIFICATION_CODE
        }

        // The vibration pattern alternates 100 ms pauses and pulses; when no sound was set, the
        // default notification ringtone plays.
        val builder = UnitedNotificationBuilder(context)
            .setTicker(ticker)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(resultPendingIntent)
            .setVibrate(longArrayOf(100, 100, 100, 100, 100, 100, 100, 100))
            .setWhen(System.currentTimeMillis())
            .setSound(this.sound ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setAutoCancel(true)
        if (isBigText) {
            builder.setBigTextStyle(message)
        }

        // With a bitmap the large icon is always set, and the expanded picture style is set too
        // unless setNoBigPicture(true) was called; this replaces any big text style set just
        // above.
        if (notificationBigIcon != null) {
            builder.setLargeIcon(notificationBigIcon)
            if (!noBigPicture) {
                builder.setBigPictureStyle(notificationBigIcon)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later, a set person switches to a messaging style and replaces any
            // earlier style; the text becomes one message, and the image URI goes as data on a
            // second message with empty text.
            person?.let { person ->
                val style = Notification.MessagingStyle(person)
                if (!TextUtils.isEmpty(message)) {
                    style.addMessage(Notification.MessagingStyle.Message(message, System.currentTimeMillis(), this.person))
                }
                if (bigIconUri != null) {
                    style.addMessage(
                        Notification.MessagingStyle.Message("", System.currentTimeMillis(), this.person)
                            .setData("image/*", bigIconUri)
                    )
                }
                builder.setMessageStyle(style)
            }
        }

        val notification = builder.build()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(tag, id, notification)
    }

    fun setBigIcon(bigIconUri: Uri?, bm: Bitmap?): NotificationObject {
        notificationBigIcon = bm
        this.bigIconUri = bigIconUri
        return this
    }

    fun setIsBigText(): NotificationObject {
        isBigText = true
        return this
    }

    fun setNoBigPicture(experiment: Boolean) {
        noBigPicture = experiment
    }

    fun setNotificationIntent(intent: Intent?): NotificationObject {
        notificationIntent = intent
        return this
    }

    fun setPerson(person: Person?): NotificationObject {
        this.person = person
        return this
    }

    companion object {
        private var notificationNumber = LIMIT.MIN_NOTIFICATION_CODE;
    }
}
