/*
 * Turns a push into a "popular in feed" notification by asking the lenta API for one object and
 * building the notification from its header, body and image. If the API returns no objects, it
 * builds the notification from the push payload's "notification" object instead. Both paths store
 * the notification in notificationObject, so the later callbacks can reach it. Sending waits for
 * any image step to finish. A direct image URL is fetched on a background thread and sent from the
 * UI thread, while a payload icon goes through a Picasso Target held in the target field.
 */
package com.mt.app.spaces.notification.GCM.commands

import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.Log

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Picture
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.text.TextObject
import com.mt.app.spaces.notification.GCM.GCMCommandInterface
import com.mt.app.spaces.notification.NotificationObject
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LentaPopularCommand : GCMCommandInterface {

    /**
     * Assigned inside the success callback and read again by the background, UI and Target
     * callbacks, which all run after execute returns.
     */
    var notificationObject: NotificationObject? = null

    /**
     * Kept in a field so the Target object stays reachable until Picasso finishes loading the
     * payload icon.
     */
    private var target: Target? = null

    @Throws(JSONException::class)
    override fun execute(data: JSONObject) {
        val params = ApiParams().apply {
            put("Cnt", 1)
            put("Beacon", 1)
            put("Fromapp", 1)
        }

        // The request is asynchronous. onSuccess receives the parsed response, and onFailure only
        // logs the code, so no notification is shown on failure.
        ApiQuery.post(ApiQuery.getAction("api/lenta"), "getObjectForNotification", params)
            .onSuccess { _, response ->
                val objects = response.getString("objects")

                // "objects" arrives as a JSON string and is parsed a second time. Only element 0
                // is used, which matches the count of 1 sent in params.
                val jsonArray = JSONArray(objects)
                if (jsonArray.length() > 0) {
                    val jsonObject = jsonArray.getJSONObject(0)
                    val headerText = jsonObject.optString("header")
                    val bodyText = jsonObject.optString("body")
                    val imagePictureUrl = jsonObject.optString("image")

                    // optString gives "" for a missing key, so an item with neither header nor
                    // body produces no notification and no fallback.
                    if (headerText == "" && bodyText == "") {
                        return@onSuccess
                    }
                    var header: Spannable = SpannableString("")
                    var body: Spannable = SpannableString("")

                    if (headerText != "") {
                        header = SpannableString(
                            TextObject(headerText)
                                .prepare()
                        )
                        // The bold span covers the whole prepared header, from 0 to its length.
                        header.setSpan(StyleSpan(Typeface.BOLD), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    if (bodyText != "") {
                        body = SpannableString(
                            TextObject(bodyText)
                                .prepare()
                        )
                    }

                    // The same fixed text is used as both title and ticker. The content is header,
                    // newline, body; for example, header "A" and body "B" give "A\nB", and an
                    // empty header gives "\nB".
                    notificationObject = NotificationObject(
                        SpacesApp.instance.applicationContext, "",
                        1000,
                        "\u041f\u043e\u043f\u0443\u043b\u044f\u0440\u043d\u043e\u0435 \u0432 \u0432\u0430\u0448\u0435\u0439 \u043b\u0435\u043d\u0442\u0435",
                        TextUtils.concat(header, "\n", body),
                        "\u041f\u043e\u043f\u0443\u043b\u044f\u0440\u043d\u043e\u0435 \u0432 \u0432\u0430\u0448\u0435\u0439 \u043b\u0435\u043d\u0442\u0435",
                        response.getString("url")
                    )
                        .setIsBigText()
                    // getBoolean throws JSONException when the response lacks "no_big_picture", so
                    // the response must carry that key.
                    if (response.getBoolean("no_big_picture")) {
                        notificationObject!!.setNoBigPicture(true)
                    }
                    if (!TextUtils.isEmpty(imagePictureUrl)) {
                        // Downloading off the main thread keeps the network call off the UI. The
                        // notification is updated and sent back on the UI thread.
                        SpacesApp.runBackground {
                            val bitmap = Picture.getBitmapFromURL(imagePictureUrl)

                            if (bitmap != null) {
                                SpacesApp.runUI {
                                    notificationObject?.setBigIcon(
                                        Uri.parse(imagePictureUrl),
                                        bitmap
                                    )
                                    notificationObject?.send()
                                }
                            }
                        }
                    } else {
                        notificationObject?.send()
                    }
                } else {

                    // No popular object returned: fall back to the notification from the push payload
                    val notificationObj = data.getJSONObject("notification")

                    // Fallback path: getString requires title, message, ticker and url in the
                    // payload's notification object, and any missing key throws JSONException.
                    notificationObject = NotificationObject(
                        SpacesApp.instance.applicationContext, "",
                        1000,
                        notificationObj.getString("title"),
                        notificationObj.getString("message"),
                        notificationObj.getString("ticker"),
                        notificationObj.getString("url")
                    )
                        .setIsBigText()
                    // optBoolean defaults to false, so an absent key leaves the big picture
                    // enabled.
                    if (notificationObj.optBoolean("no_big_picture")) {
                        notificationObject!!.setNoBigPicture(true)
                    }

                    val iconUrl = notificationObj.optString("icon")


                    // With no icon key, optString returns "", which sends the notification right
                    // away in the else branch.
                    if (iconUrl != "") {
                        target = object : Target {

                            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable) {}
                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                                // The loaded bitmap is written to a cache to get the Uri that
                                // setBigIcon needs next to the bitmap itself.
                                val uri = Picture.cacheBitmap(SpacesApp.instance.applicationContext, bitmap)
                                notificationObject!!.setBigIcon(uri, bitmap)
                                notificationObject!!.send()
                            }
                        }


                        SpacesApp.runUI {

                            // The Picasso load is started on the UI thread. onBitmapLoaded then
                            // sets the big icon and sends the notification.
                            SpacesApp.loadPictureWithCommand(iconUrl, target)
                        }
                    } else {
                        notificationObject!!.send()
                    }
                }

            }
            .onFailure { code, _ -> Log.e("JSON", "Api Query die $code") }
            .execute()

    }

}
