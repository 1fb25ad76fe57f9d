/*
 * Keeps one long-polling connection open for the signed-in user's channel and turns each pushed
 * event into local updates: controllers, observers, the current activity, preferences and app-wide
 * broadcasts. getLp builds the LongPolling lazily from InfoModel's long-poll domain and the user's
 * channel id, rebuilds it when the channel changes, and rebuilds it again after a failure. Both
 * the ACTION_START start command and the binder's connect go through getLp. Every message's "text"
 * object reaches the companion onMessage, which other callers can also reach with fromGcm true.
 * onMessage drops repeats by _e_tag, shares one seen-tag list across all callers, and routes by
 * act number to private handlers, most of which catch and log or ignore their own parse errors.
 */
package com.mt.app.spaces.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.contacts.fragments.ContactsFragment
import com.mt.app.spaces.classes.ActionRegistry
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.classes.network.LongPolling
import com.mt.app.spaces.controllers.ContactsController
import com.mt.app.spaces.controllers.JournalController
import com.mt.app.spaces.controllers.MessagesController
import com.mt.app.spaces.controllers.SyncContactsController
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.journal.JournalModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.MessageModel
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class GCMService : Service() {
    /**
     * Created once per service instance, so every onBind returns this same binder object.
     */
    private val binder: IBinder = GCMServiceBinder(this)
    /**
     * The live connection, or null before the first build or after a failure. It is readable from
     * outside, but only this class replaces it.
     */
    var existedLP: LongPolling? = null
        private set
    /**
     * Holds the channel id that existedLP was built for; getLp compares the user's current channel
     * against it to decide whether to rebuild.
     */
    private var mCurrentChannelId = ""

    /**
     * Only makes sure a connection object exists. It does not call connect; that happens only
     * through connect() below.
     */
    private fun init() {
        getLp()
    }

    /**
     * Does nothing when getLp returns null, which happens when there is no channel id or InfoModel
     * is not loaded yet.
     */
    fun connect() {
        getLp()?.connect()
    }

    /**
     * Returns the cached connection while the user's channel id is unchanged. If the id differs,
     * for example from "a" to "b", the old connection is disconnected and a new one is built for
     * "b". It returns null when there is no usable channel id, or when a rebuild is needed but
     * InfoModel has not loaded yet.
     */
    fun getLp(): LongPolling? {
        val channelId = SpacesApp.getInstance().user?.channelId
        // The explicit null check lets Kotlin treat channelId as non-null below; TextUtils.isEmpty
        // then also rejects "".
        if (channelId == null || TextUtils.isEmpty(channelId)) return null
        if (existedLP == null || mCurrentChannelId != channelId) {
            // Returns here before touching existedLP or mCurrentChannelId, so any previous
            // connection stays as it was until InfoModel is loaded.
            if (!InfoModel.isLoaded) return null
            // Disconnecting the old channel first keeps two connections from polling at the same
            // time when the channel switches.
            existedLP?.disconnect()
            mCurrentChannelId = channelId
            // The endpoint is the configured lpDomain with "/lp/" appended. The listener captures
            // this service, so replies are dispatched with it as the Context.
            existedLP = LongPolling(InfoModel.getInstance().lpDomain + "/lp/", channelId, object : LongPolling.OnMessageListener {
                override fun onMessage(response: JSONObject) {
                    try {
                        // The event payload lives under "text" and must carry an integer act. A
                        // missing field, or a missing _e_tag inside onMessage, throws
                        // JSONException, which is logged and the event dropped.
                        val act = response.getJSONObject("text").getInt("act")
                        val json = response.getJSONObject("text")
                        GCMService.onMessage(this@GCMService, act, json, false)
                    } catch (e: JSONException) {
                        Log.e("ERROR", e.toString())
                    }
                }

                // Clears the reference before calling getLp, so getLp always builds a fresh
                // connection for the current channel. If the channel is gone or InfoModel is
                // unloaded, existedLP stays null.
                override fun onFailure() {
                    existedLP = null
                    getLp()
                }
            })
        }
        return existedLP
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * The connection is disconnected on destroy, but existedLP still keeps its reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (existedLP != null) existedLP!!.disconnect()
    }

    /**
     * Any intent whose action is not ACTION_START is passed to the default handling without
     * building a connection.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.action != null) {
            if (intent.action == ACTION_START) {
                init()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Holds the service only weakly, so a client keeping the binder does not keep a destroyed
     * service in memory. Once the service is collected, connect does nothing.
     */
    class GCMServiceBinder internal constructor(service: GCMService) : Binder() {
        private val serviceRef: WeakReference<GCMService?> = WeakReference(service)

        fun connect() {
            val service = serviceRef.get()
            service?.connect()
        }
    }

    companion object {
        /**
         * Computed when the companion is first used, so SpacesApp.getInstance() must already be
         * available by then.
         */
        val ACTION_START = SpacesApp.getInstance().packageName + ".ACTION_START"
        /**
         * Holds every _e_tag seen so far in this process, shared by all service instances and
         * callers. Entries are only added, never removed, and each lookup scans the whole list.
         */
        private val mHashList = ArrayList<Long>()

        /**
         * Each handler receives the whole event object; some read their fields from its "data"
         * object and others from the top level. It returns true for any tag not seen before, even
         * when act matches no branch. In that case the tag is still recorded and nothing else
         * happens.
         */
        @Throws(JSONException::class)
        fun onMessage(context: Context, act: Int, json: JSONObject, fromGcm: Boolean): Boolean {
            // Any event whose _e_tag was already seen returns here before dispatch, so one event
            // delivered twice (for instance once by long polling and once with fromGcm true) is
            // handled once, and false tells the caller so. The lock makes the check and the add one
            // step for callers on different threads.
            synchronized(mHashList) {
                // A missing or non-numeric _e_tag throws out of onMessage before anything is
                // recorded or dispatched.
                val hash = json.getLong("_e_tag")
                if (mHashList.contains(hash)) return false
                mHashList.add(hash)
            }
            when (act) {
                // Post new message at mail
                1 -> processNewMessage(context, json)

                // Contact read
                2 -> processReadContact(context, json)

                // My new message in mail
                18 -> processNewSelfMessage(context, json)

                // Merge contact and sync contact
                19 -> processMergeSyncContact(context, json)

                // Update counters
                21 -> processCounterUpdate(context, json)

                // Clear stickers cache
                22 -> processFlushStickersCache(context, json)

                // Mail typing
                24 -> processMailTyping(context, json)

                // Leave a talk
                38 -> leaveTalk(context, json)

                // Loaded files
                34 -> processLoadedFile(context, json)

                // Logout
                30 -> processLogout(context, json)

                // Refresh widgets
                26 -> processRefreshWidgets(context, json)

                // Refresh settings
                28 -> processRefreshSettings(context, json)

                // New comment
                40 -> processCommentAdd(context, json)

                // Delete comment
                41 -> processCommentDelete(context, json)

                // Mail swap contact
                4 -> processMailContactSwap(context, json)

                // Mail erase contact
                5 -> processMailContactErase(context, json)

                // Mail archive contact
                6 -> processMailContactArchive(context, json)

                // Mail spam contact
                7 -> processMailContactSpam(context, json)

                // Mail clear garbage
                8 -> processMailClearGarbage(context, json)

                // Mail change favorite
                9 -> processMailMessageFav(context, json)

                // Mail swap
                10 -> processMailMessageSwap(context, json)

                // Mail erase message
                11 -> processMailMessageErase(context, json)

                // Contact sync status changed
                47 -> syncStatusChanged(context, json)

                // Update user
                48 -> updateCurrentUser(context, json)

                // Process mail talk change
                49 -> mailTalkChange(context, json)

                // Process journal record
                50 -> processJournalRecord(context, json)

                // Process clear talk
                51 -> processMailTalkClear(context, json)

                // Reklama off
                52 -> processReklamaOff(context, json)
            }
            return true
        }

        /**
         * Builds the message from "data" and reports the erase to the controller. A parse error
         * drops the event silently.
         */
        private fun processMailMessageErase(context: Context, json: JSONObject) {
            try {
                val messageModel = MessageModel(json.getJSONObject("data"))
                MessagesController.onErase(messageModel, false)
            } catch (ignored: JSONException) {
            }
        }

        private fun processMailMessageSwap(context: Context, json: JSONObject) {
            try {
                val messageModel = MessageModel(json.getJSONObject("data"))
                // A "garbage" value of 1 yields isInbox true; any other value yields false.
                val isInbox = json.getJSONObject("data").getInt("garbage") == 1
                // The message's outerId is narrowed to Int for the controller's id parameter.
                MessagesController.onSwap(messageModel.outerId.toInt(), messageModel, isInbox, false)
            } catch (ignored: JSONException) {
            }
        }

        private fun processMailMessageFav(context: Context, json: JSONObject) {
            try {
                val messageModel = MessageModel(json.getJSONObject("data"))
                // A "fav" value of 1 marks the message favorite; any other value clears the mark.
                val isFavorite = json.getJSONObject("data").getInt("fav") == 1
                MessagesController.onFavorite(messageModel.outerId.toInt(), messageModel, isFavorite, false)
            } catch (ignored: JSONException) {
            }
        }

        private fun processMailClearGarbage(context: Context, json: JSONObject) {
            // Reads nothing from the event; the clear is applied unconditionally.
            MessagesController.onCleanGarbage(false)
        }

        private fun processMailContactSpam(context: Context, json: JSONObject) {
            try {
                val contactModel = ContactModel(json.getJSONObject("data"))
                val isSpam = json.getJSONObject("data").getInt("spam") == 1
                // With spam = 1 the controller gets 2 then 0; with any other value it gets 0 then
                // 2. The final arguments are always false and 0.
                ContactsController.onContactTypeChange(contactModel, if (isSpam) 2 else 0, if (isSpam) 0 else 2, false, 0)
            } catch (ignored: JSONException) {
            }
        }

        private fun processMailContactArchive(context: Context, json: JSONObject) {
            try {
                val contactModel = ContactModel(json.getJSONObject("data"))
                val isArchive = json.getJSONObject("data").getInt("archive") == 1
                // Mirrors the spam handler using 3 in place of 2: archive = 1 passes 3 then 0, and
                // anything else passes 0 then 3.
                ContactsController.onContactTypeChange(contactModel, if (isArchive) 3 else 0, if (isArchive) 0 else 3, false, 0)
            } catch (ignored: JSONException) {
            }
        }

        private fun processMailContactErase(context: Context, json: JSONObject) {
            try {
                // Only the contact's nid is read. The full delete runs in the lookup callback, on
                // whatever contact findContactInDB hands back.
                val outerId = json.getJSONObject("data").getInt("nid")
                ContactsController.findContactInDB(outerId) { ContactsController.onContactFullDelete(it, false) }
            } catch (ignored: JSONException) {
            }
        }

        private fun processMailContactSwap(context: Context, json: JSONObject) {
            try {
                val contactModel = ContactModel(json.getJSONObject("data"))
                // A "garbage" value of 1 makes isGarbage true.
                val isGarbage = json.getJSONObject("data").getInt("garbage") == 1
                ContactsController.onContactSwap(contactModel, isGarbage, false)
            } catch (ignored: JSONException) {
            }
        }

        private fun processMailTalkClear(context: Context, json: JSONObject) {
            try {
                // Unlike the contact handlers, contactId sits at the top level of the event rather
                // than under "data". The empty Command means nothing runs after the clear.
                val contactId = json.getInt("contactId")
                MessagesController.onClearTalk(contactId, object : Command() {
                    override fun execute() {}
                })
            } catch (e: JSONException) {
                Log.e("ERROR", "Mail talk clear error $e")
            }
        }

        private fun processReadContact(context: Context?, json: JSONObject) {
            try {
                val outerId = json.getJSONObject("data").getInt("nid")
                // Only nid is read from "data", and the first argument passed on is always 2.
                MessagesController.onReadContact(2, outerId, false)
            } catch (ignored: JSONException) {
            }
        }

        /**
         * newSettings uses the string keys "4", "5" and "6" for name, avatar and counter-panel
         * location. Each key is applied only if present. Any exception is logged, and keys after
         * the failing one are then skipped.
         */
        private fun processRefreshSettings(context: Context?, json: JSONObject) {
            try {
                if (SpacesApp.mInstance != null) {
                    val settings = json.getJSONObject("newSettings")
                    if (settings.has(4.toString())) {
                        val name = settings.getString(4.toString())
                        SpacesApp.getInstance().user?.name = name
                    }
                    if (settings.has(5.toString())) {
                        val avatar = settings.getString(5.toString())
                        SpacesApp.getInstance().user!!.avatar = avatar
                        // The current activity, if there is one, gets the new avatar at once;
                        // otherwise only the user model changes.
                        SpacesApp.getInstance().currentActivity?.changeAvatar(avatar)
                    }
                    if (settings.has(6.toString())) {
                        val countersLocation = settings.getString(6.toString())
                        SpacesApp.getInstance().updateUser("panel_location", countersLocation)
                        // The stored panel location changes before the action bar reloads, so the
                        // reload sees the new value.
                        SpacesApp.getInstance().currentActivity?.reloadActionBar()
                    }
                }
            } catch (e: Exception) {
                Log.e("ERROR", e.toString())
            }
        }

        private fun processFlushStickersCache(context: Context?, json: JSONObject?) {
            // Putting null for a SharedPreferences key removes it, so the next read finds no
            // cached stickers.
            SpacesApp.getInstance().sharedPreferences.edit().putString("stickers_cache", null).apply()
        }

        private fun processCommentAdd(context: Context?, json: JSONObject) {
            try {
                // id, commentType and objectId are required, and a missing one logs an error and
                // posts nothing. rootCommentId and userId fall back to 0.
                Observation.getInstance().post(
                        Observation.ADD_COMMENT,
                        json.getInt("id"), json.getInt("commentType"), json.getInt("objectId"),
                        json.optInt("rootCommentId", 0), json.optInt("userId", 0))
            } catch (e: JSONException) {
                Log.e("ERROR", "Comment add error $e")
            }
        }

        private fun processCommentDelete(context: Context?, json: JSONObject) {
            try {
                val commentType = json.getInt("commentType")
                val objectId = json.getInt("objectId")
                // Here rootCommentId is required, unlike in the add handler. DELETE_COMMENT is
                // posted before cnt is read, so a missing cnt still leaves the delete posted but
                // skips the count change.
                Observation.getInstance().post(
                        Observation.DELETE_COMMENT, json.getInt("id"), commentType, objectId, json.getInt("rootCommentId"))
                Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE, commentType, objectId, json.getInt("cnt"), null)
            } catch (e: JSONException) {
                Log.e("ERROR", "Comment delete error $e")
            }
        }

        private fun processLogout(context: Context?, json: JSONObject) {
            try {
                val jsonData = json.getJSONObject("data")
                // && binds tighter than ||. "all" logs out whatever the sid says, while "current"
                // logs out only when the event's sid equals this app's sid. For example,
                // {"current":1,"sid":"x"} logs out only a session whose sid is "x".
                if (jsonData.has("all") || jsonData.has("current") && jsonData.getString("sid") == SpacesApp.getInstance().sid) {
                    AppAccountManager.getInstance().logout(null)
                }
            } catch (ignored: JSONException) {
            }
        }

        private fun processRefreshWidgets(context: Context?, json: JSONObject) {
            try {
                if (SpacesApp.mInstance != null) {
                    val widgetsMask = json.getInt("widgets")
                    // widgets is a bitmask: bit 1 or bit 8 refreshes counters, and bit 2 refreshes
                    // the sidebar. For example, 10 (8|2) updates the action bar and the sidebar,
                    // while 4 updates nothing.
                    if (widgetsMask and 8 > 0 || widgetsMask and 1 > 0) {
                        if (SpacesApp.getInstance().currentActivity != null) {
                            // With no visible activity, the counters are refreshed into
                            // topPanelCounterModel so they are ready for the next screen.
                            SpacesApp.getInstance().currentActivity!!.updateActionBar()
                        } else {
                            SpacesApp.getInstance().topPanelCounterModel.update()
                        }
                    }
                    if (widgetsMask and 2 > 0 && SpacesApp.getInstance().currentActivity != null) {
                        SpacesApp.getInstance().currentActivity!!.updateSidebar()
                    }
                }
            } catch (e: Exception) {
                Log.e("ERROR", e.toString())
            }
        }

        /**
         * The event carries only a preview, so the full message is fetched by its id. The fetched
         * model inherits the preview's userHash and, if the event marked the contact as spam, list
         * 2. It is then handed to the controller with false.
         */
        private fun processNewMessage(context: Context?, json: JSONObject) {
            try {
                val data = json.getJSONObject("data")
                val tmpMessage = MessageModel(data)
                val mail_id = tmpMessage.outerId
                val userHash = tmpMessage.hashCode()
                // The event must contain a "contact" object, or the whole handler stops here and
                // logs. Its spam flag defaults to 0.
                val contactHadSpam = data.getJSONObject("contact").optInt("spam", 0)
                // The unread count from the event is applied immediately, before the fetch
                // finishes.
                if (data.has("new_cnt")) {
                    ContactsController.updateNewCnt(data.getInt("new_cnt"))
                }
                val params = ApiParams()
                params.put("Read", 0)
                params.put("Con", 1)
                params.put("MeSsages", mail_id)
                params.put("Contact", tmpMessage.contact!!.outerId)
                params.put("Beacon", 1)
                // Fromapp is added only while the contacts screen is the current activity.
                if (SpacesApp.getInstance().currentActivity is ContactsActivity) {
                    params.put("Fromapp", 1)
                }
                ApiQuery
                        .post(ApiQuery.getAction("api/mail"), "getMessagesByIds", params)
                        .onSuccess { method, response ->
                            val messages = if (response.has("messages")) response.getJSONObject("messages") else response.getJSONObject("messages_preview")
                            val model = MessageModel(messages.getJSONObject(mail_id.toString()))
                            // System messages skip copying the response's contact attributes onto
                            // the model.
                            if (!model.isSystem) {
                                model.contact!!.setAttributes(response.getJSONObject("contact"))
                            }
                            if (contactHadSpam > 0) {
                                model.contact!!.list = 2
                            }
                            // Carries the hash of the preview model over to the fetched model;
                            // that hash was taken before the request was made.
                            model.userHash = userHash
                            MessagesController.prepareNewMessageFromLp(model, false)

                        }
                        .onFailure { method, errorCode -> }.execute()
            } catch (e: Exception) {
                Log.e("ERROR", "Contact message error $e")
            }
        }

        /**
         * Same fetch as processNewMessage for the user's own message. It applies no unread count
         * and no spam flag, always copies contact attributes, and passes true to the controller.
         */
        private fun processNewSelfMessage(context: Context, json: JSONObject) {
            try {
                val messageModel = MessageModel(json.getJSONObject("data"))
                val mail_id = messageModel.outerId
                val userHash = messageModel.hashCode()
                val params = ApiParams()
                params.put("Read", 0)
                params.put("Con", 1)
                params.put("MeSsages", mail_id)
                params.put("Contact", messageModel.contact!!.outerId)
                params.put("Beacon", 1)
                if (SpacesApp.getInstance().currentActivity is ContactsActivity) {
                    params.put("Fromapp", 1)
                }
                ApiQuery
                        .post(ApiQuery.getAction("api/mail"), "getMessagesByIds", params)
                        .onSuccess { method, response ->
                            val messages = if (response.has("messages")) response.getJSONObject("messages") else response.getJSONObject("messages_preview")
                            val model = MessageModel(messages.getJSONObject(mail_id.toString()))
                            model.contact!!.setAttributes(response.getJSONObject("contact"))
                            model.userHash = userHash
                            MessagesController.prepareNewMessageFromLp(model, true)

                        }
                        .onFailure { method, errorCode -> }.execute()
            } catch (e: Exception) {
                Log.e("ERROR", "My message error $e")
            }
        }

        private fun leaveTalk(context: Context?, json: JSONObject) {
            try {
                if (SpacesApp.mInstance != null) {
                    val data = json.getJSONObject("data")
                    // The observer is told only when ActionRegistry.makeAction returns true for
                    // the key "LEAVE_TALK:" plus the contact id.
                    if (ActionRegistry.getInstance().makeAction("LEAVE_TALK:" + data.getInt("contact_id"))) {
                        // can_write_error must be present; a missing one throws before the post
                        // and is logged.
                        Observation.getInstance().post(Observation.ACTION_TALK_LEAVE, data.getInt("contact_id"), data.getString("can_write_error"))
                    }
                }
            } catch (e: Exception) {
                Log.e("ERROR", e.toString())
            }
        }

        /**
         * Looks up the talk's contact id, name and avatar on the server. The contacts store is
         * updated first, then observers receive TALK_TITLE_CHANGE with the same values.
         */
        private fun mailTalkChange(context: Context, json: JSONObject) {
            try {
                if (SpacesApp.mInstance != null) {
                    val talkId = json.getInt("talkId")
                    val params = ApiParams()
                    params.put("Talk", talkId)
                    ApiQuery
                            .post(ApiQuery.getAction("api/mail"), "getInfoByTalkId", params)
                            .onSuccess { method, data ->
                                val contactId = data.getInt("contactId")
                                val name = data.getString("name")
                                val avatar = data.getJSONObject("avatar").getString("previewURL")
                                // Drops everything from the first "?" to the end, so "a.jpg?s=120"
                                // becomes "a.jpg".
                                val processedAvatar = avatar.replaceFirst("\\?.*$".toRegex(), "")
                                ContactsController.onTalkChange(contactId, name, processedAvatar)
                                Observation.getInstance().post(Observation.TALK_TITLE_CHANGE, contactId, name, processedAvatar)
                            }
                            .onFailure { method, errorCode -> }.execute()
                }
            } catch (e: Exception) {
                Log.e("ERROR", e.toString())
            }
        }

        /**
         * Three paths: the visible activity shows the count, or the mail-events counter is reset,
         * or with no activity topPanelCounterModel stores the count.
         */
        private fun processCounterUpdate(context: Context, json: JSONObject) {
            try {
                if (SpacesApp.mInstance != null) {
                    if (SpacesApp.getInstance().currentActivity != null) {
                        // Counter type 3 is reset instead of shown while the contacts fragment shows list 0 without search
                        val isInBlock = json.getInt("type") == 3 && ContactsFragment.active && ContactsFragment.lastInstance.get() != null && ContactsFragment.lastInstance.get()!!.list == 0 && !ContactsFragment.lastInstance.get()!!.isSearching
                        // For example, type 3 with cnt 5 on list 0 without search sends
                        // resetMailEventsCnt and shows 0. Any other type, list or search state
                        // shows 5.
                        if (!isInBlock) {
                            SpacesApp.getInstance().currentActivity!!.setActionBarCount(json.getInt("type"), json.getInt("cnt"))
                        } else {
                            val params = ApiParams()
                            // The reset request is sent with empty params and no success or
                            // failure handling; the bar is set to 0 without waiting for it.
                            ApiQuery.post(ApiQuery.getAction("api/mail"), "resetMailEventsCnt", params).execute()
                            SpacesApp.getInstance().currentActivity!!.setActionBarCount(json.getInt("type"), 0)
                        }
                    } else {
                        SpacesApp.getInstance().topPanelCounterModel.setCount(json.getInt("type"), json.getInt("cnt"))
                    }
                }
            } catch (e: Exception) {
                Log.e("ERROR", e.toString())
            }
        }

        /**
         * Only statuses 1, 2 and 3 are applied, and any other status returns early. Optional
         * fields keep the stored values when missing: optString gives "" and optInt gives 0, and
         * both are skipped below.
         */
        private fun syncStatusChanged(context: Context?, json: JSONObject) {
            try {
                if (SpacesApp.mInstance != null) {
                    val nid = json.getInt("nid")
                    val status = json.getInt("status")
                    val message = json.optString("message")
                    val name = json.optString("name")
                    val friendId = json.optInt("friend_id")
                    if (status != 1 && status != 2 && status != 3) {
                        return
                    }
                    // An nid with no matching synced contact changes nothing and sends no
                    // notification.
                    val contactModel = SyncContactsController.getById(nid)
                    if (contactModel != null) {
                        if (!TextUtils.isEmpty(message)) {
                            contactModel.setFriendMessage(message)
                        }
                        if (!TextUtils.isEmpty(name)) {
                            contactModel.setFriendName(name)
                        }
                        if (friendId != 0) {
                            contactModel.friendId = friendId
                        }
                        // The status is set last, the model saved, and list observers notified
                        // only after all fields are applied.
                        contactModel.setFriendStatus(status).save()
                        SyncContactsController.notifyDataSetChanged()
                    }
                }
            } catch (e: Exception) {
                Log.e("ERROR", e.toString())
            }
        }

        /**
         * The event's payload is ignored; the user model refreshes itself when both the app
         * instance and a user exist.
         */
        private fun updateCurrentUser(context: Context?, json: JSONObject) {
            try {
                if (SpacesApp.mInstance != null && SpacesApp.getInstance().user != null) {
                    SpacesApp.getInstance().user!!.update()
                }
            } catch (e: Exception) {
                Log.e("ERROR", e.toString())
            }
        }

        /**
         * Fetches the journal record widget for nid. The record is added only if the response
         * includes it under that id, but "counts" is applied either way.
         */
        private fun processJournalRecord(context: Context?, json: JSONObject) {
            try {
                val nid = json.getInt("nid")
                val params = ApiParams()
                params.put("RiDs", nid)
                params.put("Beacon", 1)
                params.put("Nc", 1)
                params.put("M", 2)
                ApiQuery
                        .post(ApiQuery.getAction("api/journal"), "getRecordsWidgetsByIds", params)
                        .onSuccess { method, response ->
                            val records = response.getJSONObject("widgets")
                            // Widgets are keyed by the nid as a string.
                            if (records.has(nid.toString())) {
                                val data = records.getJSONObject(nid.toString())
                                val model = JournalModel()
                                JournalController.add(model.setAttributes(data))
                            }
                            val counters = response.getJSONObject("counts")
                            JournalController.updateCounters(counters)
                        }
                        .onFailure { method, errorCode -> }.execute()
            } catch (e: JSONException) {
                Log.e("ERROR", "Journal update error $e")
            }
        }

        private fun processLoadedFile(context: Context?, json: JSONObject) {
            try {
                val code = json.getInt("code")
                // On success the preview sits either under data.preview or at the
                // top level. Any other code posts a null attachment with the code's error text. An
                // empty text means no error.
                if (code == ApiConst.API_CODE.COMMON.SUCCESS) {
                    val attachment = if (json.has("data")) {
                        Toolkit.getAttachmentFromMail(json.getJSONObject("data").getJSONObject("preview"))
                    } else {
                        Toolkit.getAttachmentFromMail(json.getJSONObject("preview"))
                    }
                    Observation.getInstance().post(Observation.FILE_BY_LINK_ANSWER, attachment, "")
                } else {
                    Observation.getInstance().post(Observation.FILE_BY_LINK_ANSWER, null, ApiQuery.getCodeString(code))
                }
            } catch (e: JSONException) {
                Log.e("ERROR", e.toString())
            }
        }

        private fun processReklamaOff(context: Context, json: JSONObject) {
            try {
                val reklamaOff = json.getInt("off")
                if (reklamaOff > 0) {
                    SpacesApp.getInstance().user!!.setReklamaOff(true)
                }
            } catch (e: JSONException) {
                Log.e("ERROR", "Reklama off error $e")
            }
        }

        /**
         * The deleted-contact and updated-contact broadcasts sit in separate try blocks, so a
         * missing or malformed one does not stop the other. Both are sent with the same receiver
         * permission string.
         */
        private fun processMergeSyncContact(context: Context, json: JSONObject) {
            try {
                val jsonContactDeleted = json.getJSONObject("data").getJSONObject("deleted_contact")
                val contactDeleted = ContactModel(jsonContactDeleted)
                val intent = Intent()
                intent.putExtra("contact", contactDeleted)
                intent.action = SpacesApp.getInstance().packageName + ".REMOVE_CONTACT"
                context.sendBroadcast(intent, "com.mt.spcs.permission.ACCESS_DATA")
            } catch (ignored: JSONException) {
            }
            try {
                val jsonContactUpdated = json.getJSONObject("data").getJSONObject("updated_contact")
                val contactUpdated = ContactModel(jsonContactUpdated)
                val intent = Intent()
                intent.putExtra("contact", contactUpdated)
                // The last entry is "name" only when the updated contact has a non-empty name;
                // otherwise the array ends with a null.
                intent.putExtra("fields", arrayOf("new_cnt", "in_cnt", "out_cnt", "last_message_widget", "_new", "outer_id", if (TextUtils.isEmpty(contactUpdated.name)) null else "name"))
                intent.putExtra("list", 0)
                intent.action = SpacesApp.getInstance().packageName + ".CONTACT_DATA_CHANGED"
                context.sendBroadcast(intent, "com.mt.spcs.permission.ACCESS_DATA")
            } catch (ignored: JSONException) {
            }
        }

        /**
         * Both ids default to 0, and typing is posted when at least one is non-zero. For example,
         * contact_id 0 with talk_id 7 posts contactId 0 and talkId 7.
         */
        private fun processMailTyping(context: Context, json: JSONObject) {
            val contactId = json.optInt("contact_id", 0)
            val talkId = json.optInt("talk_id", 0)
            val user = json.optString("user", "")
            if (contactId != 0 || talkId != 0) Observation.getInstance().post(Observation.ACTION_IN_TYPING, contactId, user, talkId)
        }
    }
}
