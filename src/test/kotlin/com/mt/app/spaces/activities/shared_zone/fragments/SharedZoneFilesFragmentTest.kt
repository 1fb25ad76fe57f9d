package com.mt.app.spaces.activities.shared_zone.fragments

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.JsPromptResult
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.DeepLinkingActivity
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.LentaSubscribesActivity
import com.mt.app.spaces.activities.SharedZoneActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.fragments.RulesFragment
import com.mt.app.spaces.models.files.list.FileListModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.ChoiceView
import com.mt.app.spaces.views.files.list.FileListView
import com.mt.app.spaces.views.lenta.subscription.SharedZoneLentaSubscriptionView
import com.mt.app.spaces.views.shared_zone.SharedZoneDirView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.files
import stubs.server.widget

class SharedZoneFilesFragmentTest : AppTest() {
    @Test
    fun aDirIsFollowedAndOnesOwnFileIsPutInIt() {
        // two files of tester's that are in no shared dir yet
        for ((nid, name) in listOf(603 to "Заметки", 604 to "Черновик")) {
            StartApp.server.files.getJSONArray("files").put(JSONObject("""{"nid": $nid, "type": 5, "dir": 1, "filename": "$name",
                "fileext": "txt", "descr": "", "ctime": "вчера", "weight": "2 КБ", "likes": 0, "comments": 0}"""))
        }
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // the dir «Документы», as a site link opens it
        val intent = Intent(RuntimeEnvironment.getApplication(), SharedZoneActivity::class.java).putExtra("list_id", 11)
        val zone = Robolectric.buildActivity(SharedZoneActivity::class.java, intent).setup().get()
        StartApp.settle()
        zone.findViewById<View>(R.id.subscribe).performClick()
        StartApp.settle()
        assertEquals(listOf("Читаю | 3"), StartApp.texts(zone.findViewById(R.id.subscribe)))
        // a site link to the feed's subscriptions: the dir is among those of the shared zone
        Robolectric.buildActivity(DeepLinkingActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(StartApp.siteUrl("lenta/subscribes/")))).setup()
        StartApp.settle()
        val subscriptions = Robolectric.buildActivity(LentaSubscribesActivity::class.java, app.nextStartedActivity
            .also { assertEquals(LentaSubscribesActivity::class.java.name, it.component!!.className) }).setup().get()
        StartApp.settle()
        val tabs = views(subscriptions.window.decorView).filterIsInstance<TabLayout>().first()
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Зона обмена" }.view.performClick()
        StartApp.settle()
        assertEquals(listOf("Документы"), views(subscriptions.window.decorView).filterIsInstance<SharedZoneLentaSubscriptionView>().map { StartApp.texts(it).first() })
        // a second tap stops following, and ends the subscription
        zone.findViewById<View>(R.id.subscribe).performClick()
        StartApp.settle()
        assertEquals(listOf("Читать | 2"), StartApp.texts(zone.findViewById(R.id.subscribe)))
        assertTrue("\"author_type\":39" !in StartApp.server.data.getJSONObject("lenta").getJSONArray("subscriptions").toString())
        // «Добавить файл» opens the site's page, where the user picks the file; the page hands it to the app
        zone.findViewById<View>(R.id.add_file).performClick()
        StartApp.settle()
        val main = Robolectric.buildActivity(MainActivity::class.java, app.nextStartedActivity).setup().get()
        shadowOf(main.webview).webChromeClient.onJsPrompt(main.webview!!, "https://${StartApp.server.host}/sz/add/?Dir=11", "go",
            """{"name": "SharedZone", "action": "put", "file_id": 603, "file_type": 5, "dir_id": 11}""", JsPromptResult { })
        StartApp.settle()
        val add = Robolectric.buildActivity(SharedZoneActivity::class.java, app.nextStartedActivity).setup().get()
        StartApp.settle()
        // the dir takes the file: the app asks before adding it
        val choice = views(add.window.decorView).filterIsInstance<ChoiceView>().first()
        assertTrue(StartApp.texts(choice).contains("Файл «Заметки.txt» будет добавлен в папку «Документы»."))
        choice.findViewById<View>(R.id.yes_button).performClick()
        StartApp.settle()
        assertTrue(add.isFinishing)
        // the file now lists in that dir
        val again = Robolectric.buildActivity(SharedZoneActivity::class.java, intent).setup().get()
        StartApp.settle()
        assertEquals(listOf("Список покупок.txt", "Заметки.txt"), views(again.window.decorView).filterIsInstance<FileListView>().map { StartApp.texts(it).first() })
        // the file's page names the dir; a file in no dir offers «Добавить», which opens the dirs to choose from
        FileActivity.start(again, 5, "https://${StartApp.server.host}/files/view/603/", null)
        StartApp.settle()
        val page = Robolectric.buildActivity(FileActivity::class.java, app.nextStartedActivity).setup().get()
        StartApp.settle()
        assertTrue(StartApp.texts(page.findViewById(R.id.sz_widget)).contains("Документы"))
        FileActivity.start(again, 5, "https://${StartApp.server.host}/files/view/604/", null)
        StartApp.settle()
        val other = Robolectric.buildActivity(FileActivity::class.java, app.nextStartedActivity).setup().get()
        StartApp.settle()
        assertEquals(listOf("В зоне обмена:", "Добавить"), StartApp.texts(other.findViewById(R.id.sz_widget)))
        views(other.findViewById(R.id.sz_widget)).first { it is ButtonView && "Добавить" in StartApp.texts(it) }.performClick()
        StartApp.settle()
        val choose = Robolectric.buildActivity(SharedZoneActivity::class.java, app.nextStartedActivity).setup().get()
        StartApp.settle()
        assertEquals(listOf(setOf("Картинки", "2"), setOf("Документы", "2")), views(choose.window.decorView).filterIsInstance<SharedZoneDirView>().map { StartApp.texts(it).toSet() })
        assertTrue(StartApp.texts(choose.findViewById(R.id.add_file_container)).containsAll(listOf("Фотографии", "Черновик.txt")))
        // the rules, from the warning's link
        val warning = choose.findViewById<TextView>(R.id.warning_text)
        (warning.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(warning) }
        StartApp.settle()
        val rules = choose.supportFragmentManager.fragments.filterIsInstance<RulesFragment>().single() as DialogFragment
        assertTrue(StartApp.texts(rules.dialog!!.window!!.decorView).any { it.startsWith("В обменник кладите только свои файлы") })
    }

    @Test
    fun aFileRowReboundToAFileWithoutPreviewShowsNoPreview() {
        StartApp.resetPicasso()
        StartApp.pointAppAtServer()
        // the list reuses its rows: one bound to a picture, then to a text file
        val row = FileListView(RuntimeEnvironment.getApplication())
        val picture = StartApp.server.widget(StartApp.server.files.getJSONArray("files").getJSONObject(0))
        row.setModel(FileListModel(JSONObject(picture.toString()).put("preview", picture)))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.preview).visibility)
        row.setModel(FileListModel(JSONObject("""{"nid": 603, "type": 5, "filename": "Заметки", "fileext": "txt", "weight": "2 КБ"}""")))
        assertEquals(View.GONE, row.findViewById<View>(R.id.preview).visibility)
    }
}
