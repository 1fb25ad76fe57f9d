package com.mt.app.spaces.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.widget.EditText
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.views.containers.SpacTabLayout
import com.mt.app.spaces.views.layouts.ShareLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.objects

class ShareFragmentTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val site get() = "https://${StartApp.server.host}"

    /** Each test starts a fresh app: the Picasso and the account manager of the last one must go. */
    @Before
    fun resetApp() = StartApp.resetPicasso()

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    /** A logged-in user on the page of file 503, who taps Share and picks the app's own target in the system sheet. */
    private fun shareDialog(): ShareFragment {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        FileActivity.start(StartApp.launch().get(), 5, "$site/files/view/503/", null)
        StartApp.settle()
        val controller: ActivityController<FileActivity> = Robolectric.buildActivity(FileActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        StartApp.settle()
        controller.get().findViewById<View>(R.id.share).performClick()
        StartApp.settle(500)
        val sheet = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sheet.action)
        assertEquals("$site/files/view/503/", sheet.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        val own = sheet.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single() as Intent
        controller.newIntent(own)
        StartApp.settle()
        return controller.get().supportFragmentManager.findFragmentByTag(ShareFragment::class.java.name) as ShareFragment
    }

    private fun ShareFragment.view(id: Int) = dialog!!.findViewById<View>(id)

    @Test
    fun fileSharedToOwnBlog() {
        val share = shareDialog()
        (share.view(R.id.blog_message) as EditText).setText("Мой список")
        share.view(R.id.send).performClick()
        StartApp.settle()
        val record = StartApp.server.data.getJSONArray("diary").objects().last()
        assertEquals("Мой список", record.getString("subject"))
        assertEquals(503, record.getInt("Oid"))
        assertEquals(5, record.getInt("Ot"))
        // the new record opens in the WebView
        assertEquals("$site/diary/view/${record.getInt("nid")}/", shadowOf(app).nextStartedActivity.getStringExtra("url"))
        assertTrue(431 in StartApp.server.data.getJSONObject("web").getJSONArray("actions").let { a -> List(a.length()) { a.getInt(it) } })
    }

    @Test
    fun fileSharedByMailOpensTheDialog() {
        val share = shareDialog()
        (share.view(R.id.tabs) as SpacTabLayout).tabs.getTabAt(1)!!.select()
        share.view(R.id.select_users).performClick()
        StartApp.settle()
        views(share.view(R.id.mail_user_list_container)).last { it.hasOnClickListeners() && "Анна" in StartApp.texts(it) }.performClick()
        StartApp.settle(500)
        (share.view(R.id.mail_message) as EditText).setText("Посмотри")
        share.view(R.id.send).performClick()
        StartApp.settle()
        val mail = StartApp.server.data.getJSONObject("mail").getJSONArray("contacts").objects().first { it.getInt("nid") == 201 }
        val sent = mail.getJSONArray("messages").objects().last()
        assertEquals("Посмотри", sent.getString("text"))
        assertEquals("5:503", sent.getString("share"))
        // the dialog opens and shows the shared file under the message: its title and its attachment
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MailDialogActivity::class.java.name, opened.component!!.className)
        val dialog = Robolectric.buildActivity(MailDialogActivity::class.java, opened).setup().get()
        StartApp.settle()
        val shared = views(dialog.window.decorView).filterIsInstance<ShareLayout>().single()
        assertEquals(listOf("Список покупок.txt", "Список покупок.txt"), StartApp.texts(shared))
    }

    @Test
    fun siteShareLinkOpensTheSheetWithTheCopyTarget() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        MainActivity.startMainActivity(StartApp.launch().get(), "$site/files/")
        val page = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val result = JsPromptResult(JsResult.ResultReceiver { })
        shadowOf(page.webview!!).webChromeClient.onJsPrompt(page.webview!!, "$site/files/", "go", """{"name":"Index","action":"share","link_id":7}""", result)
        StartApp.settle()
        val sheet = shadowOf(app).nextStartedActivity
        assertEquals("$site/files/view/501/", sheet.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(sheet.hasExtra(Intent.EXTRA_CHOOSER_TARGETS))
        assertTrue(429 in StartApp.server.data.getJSONObject("web").getJSONArray("actions").let { a -> List(a.length()) { a.getInt(it) } })
    }
}
