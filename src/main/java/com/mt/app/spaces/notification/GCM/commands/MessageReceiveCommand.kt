/*
 * Turns a new-mail push into a notification. The code parses the nested "data" string, fetches the
 * message preview and contact from the mail API, raises the launcher badge count, and posts a
 * notification that opens MailDialogActivity for that contact. Nothing is requested when the
 * contact or message has no nid or the contact's spam flag is non-zero. The notification is keyed
 * by the message nid and carries the payload's act value. When the message has a picture or video
 * attachment, its image is loaded through the Picasso Target kept in the target field before
 * sending; otherwise the notification is sent at once.
 */
package com.mt.app.spaces.notification.GCM.commands

import android.app.Person
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.classes.IconCountManager
import com.mt.app.spaces.classes.Picture
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.text.TextObject
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.notification.GCM.GCMCommandInterface
import com.mt.app.spaces.notification.NotificationObject
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import me.leolin.shortcutbadger.ShortcutBadger

import org.json.JSONException
import org.json.JSONObject

class MessageReceiveCommand : GCMCommandInterface {

    /**
     * Holds the Target while Picasso loads so the callback object stays reachable until
     * onBitmapLoaded runs.
     */
    var target: Target? = null

    @Throws(JSONException::class)
    override fun execute(data: JSONObject) {
        // Both "data" and its "contact" arrive as JSON strings and are parsed again. getString and
        // getInt throw JSONException when a key is missing.
        val messageData = JSONObject(data.getString("data"))
        val act = data.getInt("act")
        val contactData = JSONObject(messageData.getString("contact"))

        // optInt with default 0 treats a missing "spam" key as not spam.
        if (contactData.has("nid") && messageData.has("nid") && contactData.optInt("spam", 0) == 0) {
            val params = ApiParams()

            params.put("Contact", contactData.getInt("nid"))
            params.put("MeSsages", messageData.getInt("nid"))
            params.put("Con", 1)
            params.put("Beacon", 1)
            params.put("Fromapp", 1)

            // The request is asynchronous, and every step below runs in its success callback.
            ApiQuery.post(ApiQuery.getAction("api/mail"), "getMessagesByIds", params)
                .onSuccess { _, response ->

                    val messages = JSONObject(response.getString("messages_preview"))
                    // The preview map is keyed by the message nid as a string, and getJSONObject
                    // throws when that entry is absent.
                    val msg = messages.getJSONObject(messageData.getString("nid"))

                    val contact = JSONObject(response.getString("contact"))
                    // The prepared contact name is used as the notification title, as the Person
                    // name and inside the ticker text.
                    val sequence = TextObject(contact.getString("name"))
                        .prepare()

                    // The presence of "only_attaches" decides the text, whatever its value. The
                    // localized attachment label then replaces the text, which otherwise defaults
                    // to "".
                    val message =
                        TextObject(
                            if (msg.has("only_attaches"))
                                SpacesApp.s(R.string.attachment)
                            else
                                msg.optString("text", "")
                        )
                            .prepare()

                    val spannableMes = SpannableString(message)
                    if (msg.has("only_attaches")) {
                        // spannableMes is built from message, so the start is 0 and the underline
                        // covers all of it; for example, a length of 10 gives the range 0 to 10.
                        spannableMes.setSpan(
                            UnderlineSpan(),
                            spannableMes.length - message.length,
                            spannableMes.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }


                    // The count is kept per contact under a key like "NEW_MESSAGE_42" for contact
                    // nid 42, and the total is pushed to the launcher badge. A SecurityException
                    // is only printed, and the notification still goes out.
                    try {
                        IconCountManager.getInstance()!!.incrCnt("NEW_MESSAGE_" + contact.getInt("nid"))
                        ShortcutBadger.applyCount(
                            SpacesApp.instance,
                            IconCountManager.getInstance()!!.count
                        )
                    } catch (e: SecurityException) {
                        e.printStackTrace()
                    }

                    // The ticker joins fixed text with the contact name, and the url is left empty
                    // because tapping uses the intent set below.
                    val notification = NotificationObject(
                        SpacesApp.instance.applicationContext,
                        messageData.getString("nid"), act,
                        sequence, spannableMes,
                        "\u041d\u043e\u0432\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043e\u0442 $sequence", ""
                    )

                    val executionIntent = Intent(
                        SpacesApp.instance.applicationContext,
                        MailDialogActivity::class.java
                    )
                    executionIntent.putExtra("data", ContactModel(contact))
                    // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
                    // MailDialogActivity in the task instead of stacking a second copy.
                    executionIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                    notification.setNotificationIntent(executionIntent)

                    var imageUrl: String? = null

                    // When no_big_picture is greater than 0, the Person is skipped as well.
                    // Otherwise the Person is attached only on API 28 and above, where
                    // android.app.Person exists.
                    if (response.has("no_big_picture") && response.optInt(
                            "no_big_picture",
                            0
                        ) > 0
                    ) {
                        notification.setNoBigPicture(true)
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // The contact inside the message model is filled from the response
                            // contact, so its avatarBitmap can serve as the Person icon.
                            val messageModel = MessageModel(msg)
                            messageModel.contact?.setAttributes(contact)
                            val person: Person = Person.Builder()
                                .setIcon(
                                    Icon.createWithBitmap(
                                        messageModel.contact!!.avatarBitmap
                                    )
                                )
                                .setName(sequence)
                                .build()
                            notification.setPerson(person)
                        }

                    }

                    // The first picture or video attachment becomes the big icon
                    if (msg.has("attaches_widget")) {
                        val attaches = ArrayList<AttachModel>()
                        // Attachments are collected into the list, and the loop takes only the
                        // first picture (showLink) or video (previewPicture), skipping other
                        // attachment types.
                        Toolkit.getAttachmentsFromMail(
                            msg.getJSONObject("attaches_widget"),
                            attaches
                        )
                        for (attachModel in attaches) {
                            if (attachModel is AttachModel.PictureAttachModel) {
                                imageUrl = attachModel.picture!!.showLink
                                break
                            } else if (attachModel is AttachModel.VideoAttachModel) {
                                imageUrl = attachModel.video!!.previewPicture
                                break
                            }
                        }
                    }

                    if (imageUrl != null) {
                        target = object : Target {

                            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable) {}

                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

                            // The loaded bitmap is cached to get a Uri, set as the big icon, and
                            // the notification is sent only then.
                            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                                val uri =
                                    Picture.cacheBitmap(SpacesApp.instance.applicationContext, bitmap)
                                notification.setBigIcon(uri, bitmap)
                                notification.send()
                            }
                        }

                        // The Picasso load is started on the UI thread.
                        SpacesApp.runUI { SpacesApp.loadPictureWithCommand(imageUrl!!, target) }
                    } else {
                        // With no picture or video attachment, the notification is sent without a
                        // big icon.
                        notification.send()
                    }


                }
                .onFailure { code, _ -> Log.e("JSON", "Api Query die $code") }
                .execute()
        }
    }
}
