package com.mt.app.spaces.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.classes.Uploader
import com.mt.app.spaces.models.files.pick.FilePickModel
import com.mt.app.spaces.views.AnimatedTextView
import com.mt.app.spaces.views.EmojiView
import com.mt.app.spaces.views.containers.AttachmentsContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.files
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.ImageIO

class TextareaFragmentTest : AppTest() {
    @Before
    fun resetApp() = StartApp.resetPicasso()

    private fun tap(list: ListView, text: String) {
        val i = (0 until list.adapter.count).first { text in StartApp.texts(list.adapter.getView(it, null, list)) }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        StartApp.settle(300)
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Борис's dialog, from the mail screen. */
    private fun borisDialog(): MailDialogActivity {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        return StartApp.openDialog("Борис")
    }

    /** Борис's dialog, with the composer's attach menu and then the source dialog's row tapped. */
    private fun attachFrom(menuRow: String, sourceRow: String): MailDialogActivity {
        val dialog = borisDialog()
        dialog.textarea!!.requireView().findViewById<View>(R.id.btnAttach).performClick()
        StartApp.settle(300)
        tap(views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<ListView>().first(), menuRow)
        tap((ShadowDialog.getLatestDialog() as AlertDialog).listView, sourceRow)
        return dialog
    }

    @Test
    fun aFileFromThePhoneIsUploadedAndSentWithTheMessage() {
        val dialog = attachFrom("Файлы", "Выбрать на устройстве")
        // on API 30+ the system's document picker answers
        val pick = shadowOf(dialog).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val file = File(app.cacheDir, "заметка.txt").apply { writeText("Купить хлеб") }
        shadowOf(dialog).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        StartApp.settle()
        val stored = StartApp.server.files.getJSONArray("files").let { it.getJSONObject(it.length() - 1) }
        assertEquals(listOf("заметка", "txt"), listOf(stored.getString("filename"), stored.getString("fileext")))
        val composer = dialog.textarea!!
        composer.editText!!.setText("Список")
        composer.requireView().findViewById<View>(R.id.send).performClick()
        StartApp.settle()
        val messages = StartApp.server.data.getJSONObject("mail").getJSONArray("contacts").getJSONObject(1).getJSONArray("messages")
        val sent = messages.getJSONObject(messages.length() - 1)
        assertEquals(stored.getInt("nid"), sent.getJSONObject("attaches_widget").getJSONArray("attaches").getJSONObject(0).getInt("nid"))
        assertTrue(views(dialog.window.decorView).filterIsInstance<TextView>().any { "заметка" in it.text })
    }

    @Test
    fun aPictureOverTheSizeLimitGetsTheLimitMessage() {
        val dialog = attachFrom("Фото", "Выбрать на устройстве")
        val pick = shadowOf(dialog).nextStartedActivityForResult
        assertEquals(LocalMediaPickerFragment::class.java.name, pick.intent.getStringExtra("fragment"))
        assertEquals(WrapActivity::class.java.name, pick.intent.component!!.className)
        val big = File(app.cacheDir, "big.jpg")
        RandomAccessFile(big, "rw").use { it.setLength(Uploader.MAX_FILE_SIZE + 1) }
        val picked = FilePickModel().apply { localUri = Uri.fromFile(big) }
        shadowOf(dialog).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("list", arrayListOf(picked)))
        // the upload's two calls come back
        val shown = { ShadowDialog.getShownDialogs().flatMap { StartApp.texts(it.window!!.decorView) } }
        for (i in 0 until 10) if (shown().none { it.startsWith(dialog.getString(R.string.max_file_size)) }) StartApp.settle(1000)
        assertTrue(shown().toString(), shown().any { it.startsWith(dialog.getString(R.string.max_file_size)) })
        big.delete()
    }

    @Test
    fun aPhotoFromTheCameraIsUploadedAndAttached() {
        val dialog = attachFrom("Фото", "Сделать фото")
        val capture = shadowOf(dialog).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.mt.app.spaces.provider", output.authority)
        // the camera writes its picture to the file that the app's FileProvider names, and answers without data
        val name = app.contentResolver.query(output, null, null, null, null)!!.use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) }
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name))
        shadowOf(dialog).receiveResult(capture.intent, Activity.RESULT_OK, null)
        StartApp.settle()
        val stored = StartApp.server.files.getJSONArray("files").let { it.getJSONObject(it.length() - 1) }
        assertEquals(listOf("jpg", 4, 3), listOf(stored.getString("fileext"), stored.getInt("width"), stored.getInt("height")))
        // the composer holds it, ready to be sent
        val attached = dialog.textarea!!.requireView().findViewById<AttachmentsContainer>(R.id.attachmentEditView).getAttachments()
        assertEquals(listOf(stored.getInt("nid")), attached.map { it.outerId })
    }

    @Test
    fun anEmojiKeyPutsItsTextIntoTheFieldAndThePanelsBackspaceTakesACharOut() {
        val composer = borisDialog().textarea!!
        composer.requireView().findViewById<View>(R.id.btnEmoji).performClick()
        StartApp.settle()
        val panel = shadowOf(app).latestPopupWindow.contentView
        // Robolectric's TabHost leaves the tab's content unattached: the pager's first page is made as the pager would make it
        val pager = views(panel).filterIsInstance<EmojiView>().single().currentView.findViewById<ViewPager>(R.id.emoticons_pager)
        val keys = views(pager.adapter!!.instantiateItem(pager, 0) as View).filterIsInstance<AnimatedTextView>().single()
        // a tap on a key's picture runs its span
        (keys.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }.first().onClick(keys)
        assertEquals(":) ", composer.editText!!.text.toString())
        panel.findViewById<View>(R.id.back).performClick()
        assertEquals(":)", composer.editText!!.text.toString())
    }

    @Test
    fun aStickerAndTheFormatPanelPutTheirTextIntoTheField() {
        val composer = borisDialog().textarea!!
        val root = composer.requireView()
        root.findViewById<View>(R.id.btnEmoji).performClick()
        StartApp.settle()
        val emoji = views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<EmojiView>().single()
        // the server's sticker category follows the emoji tab
        emoji.currentTab = 1
        val grid = emoji.currentView as GridView
        grid.adapter.getView(0, null, grid).performClick()
        assertEquals(":cat ", composer.editText!!.text.toString())
        root.findViewById<View>(R.id.btnFormat).performClick()
        views(root.findViewById(R.id.format_panel)).filterIsInstance<TextView>().first { it.text.toString() == "B" }.performClick()
        assertEquals(":cat [b][/b]", composer.editText!!.text.toString())
    }
}

