/*
 * Handles a counter-update push that names exactly one record. It asks the journal API for that
 * record's widget, raises the launcher badge and posts a notification built from the widget. Right
 * after starting that request, it writes the payload's type and cnt counter either to the current
 * activity's action bar or to the app's counter model.
 */
package com.mt.app.spaces.notification.GCM.commands

import android.text.TextUtils
import android.util.Log
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.classes.IconCountManager
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.text.TextObject
import com.mt.app.spaces.notification.GCM.GCMCommandInterface
import com.mt.app.spaces.notification.NotificationObject
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONObject

class TopCounterUpdateCommand : GCMCommandInterface {
    override fun execute(data: JSONObject) {
        val type = data.getInt("act")

        // Payloads without recordsIds, or with zero or several ids, are ignored entirely, counter
        // update included.
        if (data.has("recordsIds")) {
            val ids = data.getJSONArray("recordsIds")
            if (ids.length() == 1) {
                val params = ApiParams()
                params.put("RiDs", ids.getInt(0))
                params.put("Fromapp", 1)
                params.put("Beacon", 1)

                // The request runs asynchronously. Its success callback acts only if the widgets
                // object holds a key equal to the id in string form.
                ApiQuery.post(
                        ApiQuery.getAction("api/journal"), "getRecordsWidgetsByIds", params
                ).onSuccess { _, response ->
                            val widgets = response.getJSONObject("widgets")
                            if (widgets.has(ids.getString(0))) {
                                val widget = widgets.getJSONObject(ids.getString(0))

                                val sender = TextObject(widget.optString("name", "")).prepare()
                                val rawMessage = widget.getString("message")
                                val message = TextObject(rawMessage).prepare()
                                val eventId = widget.getInt("event_id")

                                val title = widget.getString("header")

                                try {
                                    // The key joins event id and act type, so event 42 with act 5
                                    // gives TOP_COUNTER_42_5. The badge is then set to
                                    // IconCountManager's total count.
                                    IconCountManager.getInstance().incrCnt("TOP_COUNTER_" + eventId + "_" + type)
                                    // A SecurityException from the badge call is swallowed so the
                                    // notification is still sent.
                                    ShortcutBadger.applyCount(SpacesApp.getInstance(), IconCountManager.getInstance().count)
                                } catch (e: SecurityException) {
                                }

                                val notification = NotificationObject(
                                        SpacesApp.getInstance().applicationContext,
                                        eventId.toString(),
                                        type,
                                        title,
                                        TextUtils.concat(message, " ", sender),
                                        rawMessage,
                                        widget.getString("link")
                                )

                                notification.send()
                            }
                        }.onFailure { code, _ -> Log.e("JSON", "Api Query die " + code.toString()) }.execute()

                // This runs without waiting for the API call, so the counter can change before the
                // notification appears.
                if (SpacesApp.mInstance != null) {
                    if (SpacesApp.getInstance().currentActivity != null && SpacesApp.getInstance().currentActivity != null) {
                        val activity = SpacesApp.getInstance().currentActivity as AppActivity
                        // type and cnt come from the push payload itself, not from the API
                        // response.
                        activity.setActionBarCount(data.getInt("type"), data.getInt("cnt"))
                    } else {
                        SpacesApp.getInstance().topPanelCounterModel.setCount(data.getInt("type"), data.getInt("cnt"))
                    }
                }
            }
        }
    }
}
