package com.mt.app.spaces.services

import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.google.firebase.messaging.RemoteMessage
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.IconCountManager
import com.mt.app.spaces.fragments.SyncFragment
import com.mt.app.spaces.models.sync_contacts.SyncContactModel
import com.mt.app.spaces.notification.UnitedNotificationBuilder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.pushEvent
import stubs.server.receiveMessage
import java.lang.reflect.Proxy
import kotlin.concurrent.thread

class SpacFCMServiceTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The host's part: Robolectric creates no provider of the manifest, so the test creates the one that starts WorkManager,
     * and names the app's process as a device does (WorkManager's scheduler checks it).
     * WorkManager and androidx.startup keep their instances in statics, which outlive the app between the tests of a class.
     */
    @Before
    fun startWorkManager() {
        val impl = Class.forName("androidx.work.impl.WorkManagerImpl")
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) impl.getDeclaredField(name).run { isAccessible = true; set(null, null) }
        AppInitializer::class.java.getDeclaredField("sInstance").run { isAccessible = true; set(null, null) }
        StartApp.resetPicasso()
        StartApp.pointAppAtServer()
        app.applicationInfo.processName = app.packageName
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    /** FCM hands the site's push to the app's own service, as it does on a device. */
    private fun push(data: Map<String, String>) {
        Robolectric.buildService(SpacFCMService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("app").setData(data).build())
        StartApp.settle()
    }

    @Test
    fun messagePushShowsTheSenderTheTextAndThePictureAndOpensTheDialog() {
        StartApp.logIn("tester", "tester-pass")
        push(StartApp.server.receiveMessage(101, 201, "Смотри, что нашла", fileId = 501))
        // the picture comes first
        for (i in 1..50) if (notifications.isEmpty()) StartApp.settle(200)
        val notification = notifications.single()
        assertEquals(UnitedNotificationBuilder.CHANNEL_ID, notification.channelId)
        val style = Notification.Builder.recoverBuilder(app, notification).style as Notification.MessagingStyle
        assertEquals(listOf("Анна", "Анна"), style.messages.map { it.senderPerson?.name.toString() })
        assertEquals("Смотри, что нашла", style.messages[0].text.toString())
        // the picture attachment, cached, is the second message of the conversation
        assertEquals("image/*", style.messages[1].dataMimeType)
        assertEquals(1, IconCountManager.getInstance().count)
        // the tap opens the dialog with the sender
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MailDialogActivity::class.java.name, tap.component!!.className)
        val dialog = Robolectric.buildActivity(MailDialogActivity::class.java, tap).setup().get()
        StartApp.settle()
        assertTrue(StartApp.texts(dialog.window.decorView).contains("Смотри, что нашла"))
    }

    /** While the app is in front the long poll brings the events, so the worker drops the push. */
    @Test
    fun pushWhileTheAppIsInFrontShowsNothing() {
        StartApp.logIn("tester", "tester-pass")
        StartApp.launch()
        push(pushEvent(20, JSONObject().put("text", "Вас отметили на фото")))
        assertEquals(0, notifications.size)
    }

    @Test
    fun theSameEventPushedTwiceIsHandledOnce() {
        StartApp.logIn("tester", "tester-pass")
        val event = StartApp.server.receiveMessage(101, 202, "Ты где?")
        push(event)
        push(event)
        assertEquals(1, notifications.size)
        assertEquals(1, IconCountManager.getInstance().count)
    }

    @Test
    fun logoutPushLogsTheAppOut() {
        StartApp.logIn("tester", "tester-pass")
        push(pushEvent(30, JSONObject().put("data", JSONObject().put("all", 1))))
        assertFalse(AppAccountManager.getInstance().isAuth)
        assertEquals(0, StartApp.server.sessions.size)
    }

    /** Act 21: a journal record's event; the tap opens its page, and the app in front again cancels the notifications and the badge. */
    @Test
    fun journalPushShowsTheRecordAndItsTapOpensThePage() {
        StartApp.logIn("tester", "tester-pass")
        val counts = StartApp.server.sessions.values.first().user.getJSONObject("counts")
        push(pushEvent(21, JSONObject().put("recordsIds", JSONArray().put(701)).put("type", 2).put("cnt", counts.getInt("2"))))
        val notification = notifications.single()
        assertEquals("Новые ответы", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(" Прогулка по парку", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(5, SpacesApp.getInstance().topPanelCounterModel.getCount(2))
        assertEquals(1, IconCountManager.getInstance().count)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("https://${StartApp.server.host}/diary/read/601/", tap.getStringExtra("url"))
        // MainActivity loads the page and reports the tap
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        StartApp.settle()
        assertEquals(21, StartApp.server.sessions.values.first().user.getJSONArray("notifications_opened").getInt(0))
        assertEquals(0, notifications.size)
        assertEquals(0, IconCountManager.getInstance().count)
    }

    /** Act 20, a plain event, and act 46, the feed's popular object. */
    @Test
    fun eventAndPopularFeedPushesShowTheirTexts() {
        StartApp.logIn("tester", "tester-pass")
        push(pushEvent(20, JSONObject().put("text", "Вас отметили на фото")))
        push(pushEvent(46, JSONObject().put("notification", JSONObject())))
        val texts = notifications.associate { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        assertEquals(mapOf("Новое событие" to "Вас отметили на фото",
                "Популярное в вашей ленте" to "Прогулка по парку\nСегодня была отличная погода, гуляли до вечера."), texts)
    }

    /** The system reports the app inactive: the service shows the push at once and counts it; the app reports the count when it comes back. */
    @Test
    fun pushToAnInactiveAppIsShownAtOnceAndReportedOnReturn() {
        StartApp.logIn("tester", "tester-pass")
        // The host's part: Robolectric's system service answers "active", so the test has it answer as a device's does for an idle app
        val stats = UsageStatsManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
        val usage = app.getSystemService(UsageStatsManager::class.java)
        val service = stats.get(usage)
        val iface = Class.forName("android.app.usage.IUsageStatsManager")
        stats.set(usage, Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, method, _ -> if (method.name == "isAppInactive") true else null })
        push(pushEvent(20, JSONObject().put("text", "Вас отметили на фото").put("notification", JSONObject().put("id", "77")
                .put("title", "Новое событие").put("message", "Вас отметили на фото").put("ticker", "Новое событие").put("url", "https://${StartApp.server.host}/photo/"))))
        stats.set(usage, service)
        assertEquals("Вас отметили на фото", notifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        StartApp.launch()
        assertEquals(1, StartApp.server.sessions.values.first().user.getJSONObject("notifications_shown").getInt("20"))
        assertEquals(0, notifications.size)
    }

    /** Act 47: a contact of the address book, stored by an earlier sync, offers friendship; the tap opens the sync screen. */
    @Test
    fun friendshipOfferPushOpensTheSyncScreen() {
        StartApp.logIn("tester", "tester-pass")
        thread { SyncContactModel(JSONObject().put("nid", 901).put("name", "Галина").put("my_status", 1).put("friend_status", 1)).save() }.join()
        push(pushEvent(47, JSONObject().put("nid", 901).put("status", 2).put("message", "Давай дружить")))
        val notification = notifications.single()
        assertEquals("Предложение дружбы", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Галина предлагает дружбу: Давай дружить", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(WrapActivity::class.java.name, tap.component!!.className)
        assertEquals(SyncFragment::class.java.name, tap.getStringExtra("fragment"))
        assertEquals(901, tap.getBundleExtra("extra_bundle")!!.getInt("contact_id"))
    }
}
