package com.mt.app.spaces

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Binder
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.widget.TextView
import com.facebook.internal.FacebookInitProvider
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.activities.AuthenticatorActivity
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.services.GCMService
import com.mt.app.spaces.views.mail.ContactView
import com.squareup.picasso.Picasso
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start, the host's part: the stand-in server, then the launcher activity of the manifest under Robolectric.
 * Prints the texts that the home page and its side menu show, and saves target/start.png.
 * Run: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartApp {
    @Test
    fun start() {
        val activity = launch().get()
        val root = activity.window.decorView
        println("== The home page shows ==")
        texts(root).forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: target/start.png ==")
        println("== The side menu (closed) holds ==")
        sideMenuTexts(activity).forEach { println(it) }
    }

    companion object {
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandInServer().start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()

        /** Saves the app's "Domain" setting, which SpacesApp.onCreate reads, before the app starts. */
        fun pointAppAtServer() {
            val prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.mt.app.spaces-dataDir")
                    .resolve("shared_prefs").toFile()
            prefs.mkdirs()
            File(prefs, "com.mt.app.spaces.SpacesSettings.xml").writeText(
                    "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n" +
                            "<string name=\"Domain\">${server.host}</string>\n</map>\n")
        }

        /** Starts the app and its launcher activity, and lets the home page load from the stand-in. */
        fun launch(): ActivityController<out Activity> {
            pointAppAtServer()
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            settle()
            return controller
        }

        /** Runs the main looper while the app's background calls come back. */
        fun settle(millis: Long = 3000) {
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
                Thread.sleep(20)
            }
        }

        /** Logs in as the login screen does (session/login on the stand-in, then the Android account), after pointAppAtServer() or launch(). */
        fun logIn(login: String, password: String) {
            val app = RuntimeEnvironment.getApplication()
            // Robolectric binds a service only to a binder it is given; this one leaves the app without the long poll
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GCMService::class.java), Binder())
            // An account manager left by the last test's app would look the account up among that app's accounts
            AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }
            val done = object : Command() { override fun execute() {} }
            AppAccountManager.getInstance().signIn(app, login, password, false, done, done)
            settle()
        }

        /** The guest taps "Enter" on the home page's action bar and lands on the "Enter" tab of the login screen. */
        fun openLogin(): AuthenticatorActivity {
            val home = launch().get()
            // Robolectric installs no manifest providers: the one that starts the login library's SDK is set up here
            Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.mt.app.spaces.FacebookInitProvider")
            home.findViewById<View>(R.id.menu_enter).performClick()
            val login = Robolectric.buildActivity(AuthenticatorActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
            login.findViewById<TabLayout>(R.id.login_tab_layout).getTabAt(0)!!.select()
            settle(500)
            return login
        }

        /** Opens the dialog with the contact called name, as a tap on its row in the mail list does, after logIn(). */
        fun openDialog(name: String): MailDialogActivity {
            val contacts = Robolectric.buildActivity(ContactsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ContactsActivity::class.java)).setup().get()
            settle()
            AppTest.views(contacts.window.decorView).filterIsInstance<ContactView>().first { texts(it).first() == name }.performClick()
            settle(500)
            return Robolectric.buildActivity(MailDialogActivity::class.java, shadowOf(contacts).nextStartedActivity).setup().get().also { settle() }
        }

        fun siteUrl(path: String) = "https://${server.host}/$path"

        /** The site's page runs prompt("init", {nid}) in the app's WebView. */
        fun initPrompt(main: MainActivity, nid: Int) {
            val webview = main.getWebview()!!
            shadowOf(webview).webChromeClient.onJsPrompt(webview, siteUrl(""), "init", "{\"nid\":$nid}", JsPromptResult(JsResult.ResultReceiver { }))
            settle()
        }

        /** Statics outlive the app between the tests of a class: lets the next SpacesApp.onCreate set Picasso's singleton. */
        fun resetPicasso() = Picasso::class.java.getDeclaredField("singleton").run { isAccessible = true; set(null, null) }

        /** The texts of the side menu's rows, which the closed drawer hides. */
        fun sideMenuTexts(activity: Activity) = texts(activity.findViewById<ViewGroup>(R.id.side_menu).getChildAt(0))

        /** The texts of the visible views, in drawing order. */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
