package com.mt.app.spaces.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.adapters.FilePickAdapter
import com.mt.app.spaces.models.files.pick.FilePickModel
import com.mt.app.spaces.views.comments.CommentView
import com.mt.app.spaces.views.containers.AttachmentsContainer
import com.mt.app.spaces.views.files.PictureView
import com.mt.app.spaces.views.mail.MessageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.comments

class MediaPickerFragmentTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var pick: Intent

    @Before
    fun resetApp() = StartApp.resetPicasso()

    private fun tap(list: AbsListView, found: (View) -> Boolean) {
        val i = (0 until list.adapter.count).first { found(list.adapter.getView(it, null, list)) }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        StartApp.settle(300)
    }

    private fun tap(list: AbsListView, text: String) = tap(list) { text in StartApp.texts(it) }

    /** Борис's dialog, from the mail screen. */
    private fun borisDialog(): MailDialogActivity {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        return StartApp.openDialog("Борис")
    }

    /** The picker of one's site photos, opened from the composer's attach menu. */
    private fun openPicker(host: Activity, composer: TextareaFragment): WrapActivity {
        composer.requireView().findViewById<View>(R.id.btnAttach).performClick()
        StartApp.settle(300)
        tap(views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<ListView>().first(), "Фото")
        tap((ShadowDialog.getLatestDialog() as AlertDialog).listView, "Мои фото на сайте")
        pick = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(MediaPickerFragment::class.java.name, pick.getStringExtra("fragment"))
        return Robolectric.buildActivity(WrapActivity::class.java, pick).setup().get().also { StartApp.settle() }
    }

    private fun grid(picker: WrapActivity) = picker.supportFragmentManager.fragments.filterIsInstance<MediaPickerFragment>().single().listView

    /** The picker's folder Фотографии, opened from the top of one's folders. */
    private fun photos(picker: WrapActivity): AbsListView {
        val top = StartApp.texts(picker.window.decorView)
        assertTrue(top.toString(), top.containsAll(listOf("Фотографии", "Музыка", "Записи")))
        tap(grid(picker), "Фотографии")
        picker.supportFragmentManager.executePendingTransactions()
        StartApp.settle()
        return grid(picker)
    }

    private fun file(view: View) = ((view.tag as FilePickAdapter.ViewHolder).item as? FilePickModel)?.name

    /** The picker's answer, handed back to the composer as the launcher delivers it. */
    private fun answer(host: Activity, picker: WrapActivity) {
        assertTrue(picker.isFinishing)
        shadowOf(host).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        StartApp.settle()
    }

    @Test
    fun aPhotoOfOnesFilesIsAttachedAndSentWithTheMessage() {
        val dialog = borisDialog()
        val picker = openPicker(dialog, dialog.textarea!!)
        tap(photos(picker)) { file(it) == "Закат" }
        answer(dialog, picker)
        val composer = dialog.textarea!!
        val container = composer.requireView().findViewById<AttachmentsContainer>(R.id.attachmentEditView)
        assertEquals(listOf(501), container.attachments.map { it.outerId })
        composer.editText!!.setText("Закат у реки")
        composer.requireView().findViewById<View>(R.id.send).performClick()
        StartApp.settle()
        val messages = StartApp.server.data.getJSONObject("mail").getJSONArray("contacts").getJSONObject(1).getJSONArray("messages")
        val sent = messages.getJSONObject(messages.length() - 1)
        assertEquals(501, sent.getJSONObject("attaches_widget").getJSONArray("attaches").getJSONObject(0).getInt("nid"))
        val shown = views(dialog.window.decorView).filterIsInstance<MessageView>().single { "Закат у реки" in StartApp.texts(it) }
        assertEquals(1, views(shown).filterIsInstance<PictureView<*>>().size)
    }

    @Test
    fun aRecreatedPickerKeepsItsFolderAndReturnsThePick() {
        val dialog = borisDialog()
        openPicker(dialog, dialog.textarea!!)
        // the picker as the system brings it back, e.g. after a rotation
        val picker = Robolectric.buildActivity(WrapActivity::class.java, pick).setup().recreate().get()
        StartApp.settle()
        tap(photos(picker)) { file(it) == "Закат" }
        answer(dialog, picker)
        val container = dialog.textarea!!.requireView().findViewById<AttachmentsContainer>(R.id.attachmentEditView)
        assertEquals(listOf(501), container.attachments.map { it.outerId })
    }

    @Test
    fun checkedPhotosGoBackTogetherThroughTheAttachAction() {
        val dialog = borisDialog()
        val picker = openPicker(dialog, dialog.textarea!!)
        val grid = photos(picker)
        val sunset = (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid) }.single { file(it) == "Закат" }
        sunset.findViewById<CheckBox>(R.id.check).performClick()
        // with a photo checked, a tap on another checks it too instead of picking it alone
        tap(grid) { file(it) == "Рассвет" }
        assertFalse(picker.isFinishing)
        // the choice's bar counts them and attaches them
        assertTrue("2" in StartApp.texts(picker.window.decorView))
        views(picker.window.decorView).single { it.contentDescription == "Прикрепить" || (it as? TextView)?.text == "Прикрепить" }.performClick()
        answer(dialog, picker)
        val container = dialog.textarea!!.requireView().findViewById<AttachmentsContainer>(R.id.attachmentEditView)
        assertEquals(listOf(501, 502), container.attachments.map { it.outerId })
    }

    @Test
    fun aPhotoOfOnesFilesGoesWithAComment() {
        val home = StartApp.launch().get()
        StartApp.logIn("tester", "tester-pass")
        FileActivity.start(home, 7, "https://${StartApp.server.host}/files/view/501/", null)
        StartApp.settle()
        val page = Robolectric.buildActivity(FileActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        StartApp.settle()
        val form = page.supportFragmentManager.findFragmentByTag("form") as TextareaFragment
        val picker = openPicker(page, form)
        tap(photos(picker)) { file(it) == "Рассвет" }
        answer(page, picker)
        // a comment of a photo alone, with no text
        form.requireView().findViewById<View>(R.id.send).performClick()
        StartApp.settle()
        val comments = StartApp.server.comments.getJSONArray("comments")
        assertEquals(502, comments.getJSONObject(comments.length() - 1).getJSONArray("files").getInt(0))
        assertEquals(1, views(page.window.decorView).filterIsInstance<CommentView>().sumOf { views(it).filterIsInstance<PictureView<*>>().size })
    }
}
