package com.mt.app.spaces.fragments

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.views.files.dir.DirListItemView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.files

class CollectionsFragmentTest : AppTest() {
    /** The stand-in outlives a test: the copies and the collections of the tests before go. */
    @Before
    fun forgetCopies() {
        StartApp.resetPicasso()
        val files = StartApp.server.files.getJSONArray("files")
        (files.length() - 1 downTo 0).filter { files.getJSONObject(it).has("copyOf") }.forEach { files.remove(it) }
        val dirs = StartApp.server.files.getJSONArray("dirs")
        (dirs.length() - 1 downTo 0).filter { dirs.getJSONObject(it).getInt("nid") > 5 }.forEach { dirs.remove(it) }
    }

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    /** Opens someone else's file page as the tester and taps "add" on its action bar. */
    private fun tapAdd(type: Int, nid: Int): FileActivity {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val home = StartApp.launch().get()
        FileActivity.start(home, type, "https://${StartApp.server.host}/files/view/$nid/", null)
        StartApp.settle()
        val page = Robolectric.buildActivity(FileActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        StartApp.settle()
        page.findViewById<View>(R.id.add).performClick()
        StartApp.settle()
        return page
    }

    /** The collections sheet that "add" opens on a file. */
    private fun openSheet() =
        (tapAdd(5, 503).supportFragmentManager.findFragmentByTag(CollectionsFragment::class.java.name) as CollectionsFragment).requireView()

    /** The copies of a file: their dir names. */
    private fun copies(nid: Int = 503) = StartApp.server.files.run {
        getJSONArray("files").let { f -> (0 until f.length()).map { f.getJSONObject(it) } }.filter { it.optInt("copyOf") == nid }.map { copy ->
            getJSONArray("dirs").let { d -> (0 until d.length()).map { d.getJSONObject(it) } }.first { it.getInt("nid") == copy.getInt("dir") }.getString("name")
        }
    }

    @Test
    fun addSavesTheFileInTheChosenCollection() {
        val sheet = openSheet()
        views(sheet).filterIsInstance<DirListItemView>().single { "Избранное" in StartApp.texts(it) }.performClick()
        StartApp.settle()
        assertEquals("Сохранено в коллекцию «Избранное»", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Избранное"), copies())
    }

    @Test
    fun aNewCollectionIsMadeAndTheFileSavedInIt() {
        val sheet = openSheet()
        sheet.findViewById<View>(R.id.create_collection).performClick()
        sheet.findViewById<EditText>(R.id.title).setText("Работа")
        sheet.findViewById<View>(R.id.create_collection_done).performClick()
        StartApp.settle()
        assertEquals("Сохранено в коллекцию «Работа»", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Работа"), copies())
        val made = StartApp.server.files.getJSONArray("dirs").let { d -> (0 until d.length()).map { d.getJSONObject(it) } }.last()
        assertEquals("101 1 1 0", listOf("owner", "type", "collection", "access").joinToString(" ") { made.get(it).toString() })
    }

    @Test
    fun aFileSavedAlreadyIsNotCopiedAgainAndTheSheetSaysWhere() {
        StartApp.server.files.getJSONArray("files").put(JSONObject(StartApp.server.files.getJSONArray("files").getJSONObject(2).toString())
            .put("nid", 600).put("dir", 5).put("copyOf", 503))
        val sheet = openSheet()
        assertEquals(listOf("Файл уже сохранён в «Избранное»"), StartApp.texts(sheet).filter { it.startsWith("Файл") })
        views(sheet).filterIsInstance<DirListItemView>().single().performClick()
        StartApp.settle()
        assertEquals("Сохранено в коллекцию «Избранное»", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Избранное"), copies())
    }

    @Test
    fun musicIsCopiedToMeAtOnceAndTheCopyCanBeUndone() {
        val page = tapAdd(6, 508)
        assertEquals(listOf("Сохранённое"), copies(508))
        val add = page.findViewById<View>(R.id.add)
        assertEquals(false, add.isEnabled)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.cancel_add).visibility)
        // the undo line links «вашу музыку» to the copy
        val undo = page.findViewById<TextView>(R.id.cancel_add_text).text as Spanned
        assertEquals("Добавлено в вашу музыку.", undo.toString())
        assertEquals("вашу музыку", undo.getSpans(0, undo.length, ClickableSpan::class.java).single().let { undo.substring(undo.getSpanStart(it), undo.getSpanEnd(it)) })
        page.findViewById<View>(R.id.cancel_add_button).performClick()
        StartApp.settle()
        assertEquals(emptyList<String>(), copies(508))
        assertEquals(true, add.isEnabled)
        assertEquals(View.GONE, page.findViewById<View>(R.id.cancel_add).visibility)
    }
}
