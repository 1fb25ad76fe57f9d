package com.mt.app.spaces.fragments

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.views.ProgressView
import com.mt.app.spaces.views.blacklist.BlackListView
import com.mt.app.spaces.views.mail.ContactView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BanFragmentTest : AppTest() {
    /** Each test starts a fresh app: the Picasso and the account manager of the last one must go. */
    @Before
    fun resetApp() = StartApp.resetPicasso()

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    /** The next test's mail is loaded afresh from mail.json, without the messages this one deleted. */
    @After
    fun reloadMail() { StartApp.server.data.remove("mail") }

    /** Logs in and opens the dialog with the contact, as a tap on its row in the mail list does. */
    private fun openDialog(login: String, password: String, name: String): Activity {
        StartApp.pointAppAtServer()
        StartApp.logIn(login, password)
        return StartApp.openDialog(name)
    }

    /** Taps the row of the latest menu dialog that says text. */
    private fun pick(text: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView as ListView
        list.performItemClick(null, (0 until list.adapter.count).first { text in StartApp.texts(list.adapter.getView(it, null, list)) }, 0)
        StartApp.settle()
    }

    /** Deletes the message on the site, as its author does. */
    private fun deleteOnServer(nid: Int) = StartApp.server.data.getJSONObject("mail").getJSONArray("contacts").objects().map { it.getJSONArray("messages") }
        .forEach { list -> (list.length() - 1 downTo 0).filter { list.getJSONObject(it).getInt("nid") == nid }.forEach { list.remove(it) } }

    private fun blacklist() = StartApp.server.data.optJSONArray("blacklist")?.let { (0 until it.length()).map { i -> it.getJSONObject(i) } }.orEmpty()

    @Test
    fun blockOnAReceivedMessageBlacklistsItsAuthor() {
        StartApp.server.data.put("blacklist", JSONArray())
        val dialog = openDialog("tester", "tester-pass", "Анна")
        views(dialog.window.decorView).first { it.hasOnClickListeners() && "Жду ответа" in StartApp.texts(it) }.performClick()
        pick("Заблокировать")
        val ban = (dialog as MailDialogActivity).supportFragmentManager.findFragmentByTag(BanFragment::class.java.name) as BanFragment
        val form = ban.dialog!!
        assertTrue("Жду ответа" in StartApp.texts(form.window!!.decorView))
        form.findViewById<EditText>(R.id.comment_value).setText("Спам")
        form.findViewById<View>(R.id.add).performClick()
        StartApp.settle()
        assertEquals("Пользователь забанен", ShadowToast.getTextOfLatestToast())
        val entry = blacklist().single()
        // the spinner's first entry, one hour
        assertEquals("101 104 Анна на 1 ч. Спам 303", listOf("owner", "nid", "name", "time", "comment", "oid").joinToString(" ") { entry.get(it).toString() })
    }

    /** Opens the ban form from the menu of Boris's dialog, with the blacklist empty. */
    private fun banFormFromBorissDialogMenu(): BanFragment {
        StartApp.server.data.put("blacklist", JSONArray())
        val dialog = openDialog("tester", "tester-pass", "Борис")
        // the dialog's messages have loaded, so the contact holds its last received message
        dialog.findViewById<View>(R.id.menu_button).performClick()
        pick("Заблокировать")
        return (dialog as MailDialogActivity).supportFragmentManager.findFragmentByTag(BanFragment::class.java.name) as BanFragment
    }

    @Test
    fun blockFromTheDialogsMenuBansOnTheLastReceivedMessage() {
        val ban = banFormFromBorissDialogMenu()
        assertTrue("До встречи" in StartApp.texts(ban.dialog!!.window!!.decorView))
        ban.dialog!!.findViewById<View>(R.id.add).performClick()
        StartApp.settle()
        assertEquals("Пользователь забанен", ShadowToast.getTextOfLatestToast())
        assertEquals("105 Борис 304", blacklist().single().let { "${it.get("nid")} ${it.get("name")} ${it.get("oid")}" })
    }

    @Test
    fun aRefusedBlockHidesTheProgressAndSaysWhy() {
        val ban = banFormFromBorissDialogMenu()
        // the message goes while the form is open, so the server refuses the block
        deleteOnServer(304)
        ban.dialog!!.findViewById<View>(R.id.add).performClick()
        StartApp.settle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(ApiQuery.getCodeString(ApiConst.API_CODE.COMMON.ERR_OBJECT_NOT_FOUND), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<JSONObject>(), blacklist())
    }

    @Test
    fun aFailedLookupOfTheMessageHidesTheProgress() {
        StartApp.server.data.put("blacklist", JSONArray())
        val dialog = openDialog("tester", "tester-pass", "Борис")
        deleteOnServer(304)
        dialog.findViewById<View>(R.id.menu_button).performClick()
        pick("Заблокировать")
        assertEquals(emptyList<ProgressView>(), views(dialog.window.decorView).filterIsInstance<ProgressView>())
        assertNull((dialog as MailDialogActivity).supportFragmentManager.findFragmentByTag(BanFragment::class.java.name))
    }

    @Test
    fun aBlockAcceptedAfterTheAppWentToTheBackgroundClosesTheForm() {
        StartApp.server.data.put("blacklist", JSONArray())
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        // the dialog is opened as StartApp.openDialog does, keeping its controller to send the screen to the background
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ContactsActivity::class.java)).setup().get()
        StartApp.settle()
        views(contacts.window.decorView).filterIsInstance<ContactView>().first { StartApp.texts(it).first() == "Борис" }.performClick()
        StartApp.settle(500)
        val screen = Robolectric.buildActivity(MailDialogActivity::class.java, shadowOf(contacts).nextStartedActivity).setup()
        StartApp.settle()
        screen.get().findViewById<View>(R.id.menu_button).performClick()
        pick("Заблокировать")
        // a listener of the ban holds the reply until the user has left the app
        val left = CountDownLatch(1)
        val listener = object : Observation.OnActionListener { override fun onAction(id: Int, vararg args: Any?) { left.await(10, TimeUnit.SECONDS) } }
        Observation.getInstance().addListener(listener, Observation.ACTION_USER_BAN)
        (screen.get().supportFragmentManager.findFragmentByTag(BanFragment::class.java.name) as BanFragment).dialog!!.findViewById<View>(R.id.add).performClick()
        screen.pause().stop()
        left.countDown()
        StartApp.settle()
        screen.restart().resume()
        StartApp.settle(500)
        Observation.getInstance().removeListener(listener)
        assertEquals(1, blacklist().size)
        assertNull(screen.get().supportFragmentManager.findFragmentByTag(BanFragment::class.java.name))
    }

    @Test
    fun composersBlacklistLinkListsTheBlockedAndUnblocks() {
        StartApp.server.data.put("blacklist", JSONArray().put(JSONObject().put("owner", 101).put("nid", 104).put("name", "Анна")
            .put("until", 0).put("time", "навсегда")))
        val dialog = openDialog("tester", "tester-pass", "Анна")
        val notice = views(dialog.window.decorView).filterIsInstance<TextView>().first { "чёрный список" in it.text }
        val text = notice.text as Spanned
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(notice)
        val wrap = Robolectric.buildActivity(WrapActivity::class.java, shadowOf(dialog).nextStartedActivity).setup().get()
        StartApp.settle()
        val row = views(wrap.window.decorView).filterIsInstance<BlackListView>().single()
        // after the online mark
        assertEquals(listOf("Анна", "навсегда"), StartApp.texts(row).map { it.dropWhile { c -> !c.isLetter() } })
        row.performClick()
        pick("Удалить из чёрного списка")
        assertEquals(emptyList<BlackListView>(), views(wrap.window.decorView).filterIsInstance<BlackListView>())
        assertEquals(emptyList<JSONObject>(), blacklist())
    }

    @Test
    fun aBlockedUsersMessageToTheBlockerIsRefused() {
        StartApp.server.data.put("blacklist", JSONArray().put(JSONObject().put("owner", 101).put("nid", 102).put("name", "second")
            .put("until", 0).put("time", "навсегда")))
        val dialog = openDialog("second", "second-pass", "tester")
        val composer = (dialog as MailDialogActivity).textarea!!
        composer.editText!!.setText("Ответь мне")
        composer.requireView().findViewById<View>(R.id.send).performClick()
        StartApp.settle()
        assertEquals("Вы в чёрном списке пользователя", ShadowToast.getTextOfLatestToast())
    }
}
