package com.mt.app.spaces.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.fragments.LocalMediaPickerFragment
import com.mt.app.spaces.models.files.pick.FilePickModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.mail.ContactView
import com.mt.app.spaces.views.mail.TalkMemberView
import com.mt.app.spaces.views.search_contacts.SearchContactView
import org.json.JSONArray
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
import javax.imageio.ImageIO

class TalkControlActivityTest : AppTest() {
    @Before
    fun resetApp() = StartApp.resetPicasso()

    private val mail get() = StartApp.server.data.getJSONObject("mail")

    private val talk get() = mail.getJSONArray("talks").getJSONObject(0)

    private fun ids(array: JSONArray) = (0 until array.length()).map { array.getInt(it) }

    /** The talk's dialog, from the mail screen's archive, with its menu's row tapped. */
    private fun fromTalkMenu(row: Int): MailDialogActivity {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val app = RuntimeEnvironment.getApplication()
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java, Intent(app, ContactsActivity::class.java).putExtra("list", 3)).setup().get()
        StartApp.settle()
        views(contacts.window.decorView).filterIsInstance<ContactView>().first { StartApp.texts(it).first().startsWith("Поход") }.performClick()
        StartApp.settle(500)
        val dialog = Robolectric.buildActivity(MailDialogActivity::class.java, shadowOf(contacts).nextStartedActivity).setup().get()
        StartApp.settle()
        dialog.findViewById<View>(R.id.menu_button).performClick()
        val list: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val i = (0 until list.adapter.count).first { dialog.getString(row) in StartApp.texts(list.adapter.getView(it, null, list)) }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        StartApp.settle()
        return dialog
    }

    @Test
    fun talkControlRenamesMutesAndAddsAMemberWhoThenHasTheTalkInTheirList() {
        val dialog = fromTalkMenu(R.string.talk_control)
        val control = Robolectric.buildActivity(TalkControlActivity::class.java, shadowOf(dialog).nextStartedActivityForResult.intent).setup().get()
        StartApp.settle()
        control.findViewById<EditText>(R.id.title_edit).setText("Поход в горы")
        control.findViewById<View>(R.id.edit_button).performClick()
        StartApp.settle()
        assertEquals("Поход в горы", talk.getString("name"))
        control.findViewById<View>(R.id.notify_switch).performClick()
        StartApp.settle()
        assertEquals(listOf(101), ids(talk.getJSONArray("muted")))
        control.findViewById<View>(R.id.add_talker).performClick()
        StartApp.settle()
        views(control.window.decorView).filterIsInstance<SearchView>().single().setQuery("second", false)
        StartApp.settle()
        views(control.window.decorView).filterIsInstance<SearchContactView>().first { "second" in StartApp.texts(it) }.performClick()
        views(control.window.decorView).filterIsInstance<ButtonView>().first { control.getString(R.string.done) in StartApp.texts(it) }.performClick()
        StartApp.settle()
        assertEquals(listOf(101, 104, 105, 102), ids(talk.getJSONArray("members")))
        assertTrue("Все участники (4)" in StartApp.texts(control.window.decorView))
        val theirs = (0 until mail.getJSONArray("contacts").length()).map { mail.getJSONArray("contacts").getJSONObject(it) }.single { it.getInt("owner") == 102 && it.optInt("talk_id") > 0 }
        assertEquals(listOf(1, "Поход в горы"), listOf(theirs.getInt("talk_id"), theirs.getString("name")))
        // clearing empties one's own history; leaving, after a yes, takes one out of the members
        control.findViewById<View>(R.id.clear_talk).performClick()
        StartApp.settle()
        val mine = (0 until mail.getJSONArray("contacts").length()).map { mail.getJSONArray("contacts").getJSONObject(it) }.single { it.getInt("nid") == 210 }
        assertEquals(0, mine.getJSONArray("messages").length())
        control.findViewById<View>(R.id.leave_talk).performClick()
        views(control.window.decorView).first { it.id == R.id.yes_button }.performClick()
        StartApp.settle()
        assertEquals(listOf(104, 105, 102), ids(talk.getJSONArray("members")))
    }

    @Test
    fun theCreatorSetsAPictureFromThePhoneAsTheAvatarWhichTheTalksContactsShowAndDeletesIt() {
        val dialog = fromTalkMenu(R.string.talk_control)
        val control = Robolectric.buildActivity(TalkControlActivity::class.java, shadowOf(dialog).nextStartedActivityForResult.intent).setup().get()
        StartApp.settle()
        shadowOf(control.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        control.findViewById<View>(R.id.choose_avatar).performClick()
        val sources: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val i = (0 until sources.adapter.count).first { control.getString(R.string.choose_from_device) in StartApp.texts(sources.adapter.getView(it, null, sources)) }
        sources.performItemClick(sources.adapter.getView(i, null, sources), i, i.toLong())
        val pick = shadowOf(control).nextStartedActivityForResult
        assertEquals(LocalMediaPickerFragment::class.java.name, pick.intent.getStringExtra("fragment"))
        val picture = File(control.cacheDir, "горы.png").apply { ImageIO.write(BufferedImage(6, 6, BufferedImage.TYPE_INT_RGB), "png", this) }
        val picked = FilePickModel().apply { localUri = Uri.fromFile(picture) }
        shadowOf(control).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("list", arrayListOf(picked)))
        StartApp.settle()
        val stored = StartApp.server.files.getJSONArray("files").let { it.getJSONObject(it.length() - 1) }
        assertEquals("горы", stored.getString("filename"))
        assertEquals(stored.getInt("nid"), talk.getInt("avatar"))
        val deleteAvatar = control.findViewById<View>(R.id.delete_avatar)
        assertEquals(View.VISIBLE, deleteAvatar.visibility)
        // each member's contact of the talk has it
        val theirs = (0 until mail.getJSONArray("contacts").length()).map { mail.getJSONArray("contacts").getJSONObject(it) }.filter { it.optInt("talk_id") == 1 && it.getInt("owner") in ids(talk.getJSONArray("members")) }
        assertEquals(setOf(true), theirs.map { it.getJSONObject("avatar").getString("previewURL").endsWith("/i/files/${stored.getInt("nid")}.png") }.toSet())
        deleteAvatar.performClick()
        StartApp.settle()
        assertEquals(listOf(0, View.GONE), listOf(talk.getInt("avatar"), deleteAvatar.visibility))
    }

    @Test
    fun theMembersListShowsTheTalkersAndTheCreatorRemovesOne() {
        val dialog = fromTalkMenu(R.string.members)
        val members = Robolectric.buildActivity(TalkMembersActivity::class.java, shadowOf(dialog).nextStartedActivity).setup().get()
        StartApp.settle()
        val rows = views(members.window.decorView).filterIsInstance<TalkMemberView>()
        // each with the remove button but oneself (the server's state is shared by the tests of the class: one may have been added)
        val names = rows.map { row -> StartApp.texts(row).first().dropWhile { !it.isLetter() } }
        assertTrue(names.toString(), names.containsAll(listOf("Анна", "Борис")))
        assertEquals(names.map { it != "tester" }, rows.map { it.findViewById<View>(R.id.delete_user).visibility == View.VISIBLE })
        // who invited each; on the site, or their last visit
        assertEquals(listOf(listOf("Приглашение от tester", "в сети"), listOf("Приглашение от tester", "был в сети")),
            listOf("Анна", "Борис").map { StartApp.texts(rows[names.indexOf(it)]).drop(1).take(2).map { t -> t.substringBefore(" 1") } })
        rows[names.indexOf("Борис")].findViewById<View>(R.id.delete_user).performClick()
        views(members.window.decorView).first { it.id == R.id.yes_button }.performClick()
        StartApp.settle()
        assertTrue(104 in ids(talk.getJSONArray("members")) && 105 !in ids(talk.getJSONArray("members")))
    }

    @Test
    fun addingTalkersToAPlainDialogMakesATalkWithTheFirstMessage() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val app = RuntimeEnvironment.getApplication()
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java, Intent(app, ContactsActivity::class.java)).setup().get()
        StartApp.settle()
        views(contacts.window.decorView).filterIsInstance<ContactView>().first { StartApp.texts(it).first() == "Борис" }.performLongClick()
        val list: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val i = (0 until list.adapter.count).first { contacts.getString(R.string.add_talkers_to_non_talk) in StartApp.texts(list.adapter.getView(it, null, list)) }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        StartApp.settle()
        // Борис is picked already; a talk needs two more
        for (name in listOf("Анна", "Вера")) views(contacts.window.decorView).filterIsInstance<SearchContactView>().first { name in StartApp.texts(it) }.performClick()
        views(contacts.window.decorView).filterIsInstance<ButtonView>().first { contacts.getString(R.string.done) in StartApp.texts(it) }.performClick()
        StartApp.settle(500)
        val dialog = Robolectric.buildActivity(MailDialogActivity::class.java, shadowOf(contacts).nextStartedActivity).setup().get()
        StartApp.settle()
        dialog.textarea!!.editText!!.setText("Собираемся в субботу")
        dialog.textarea!!.requireView().findViewById<View>(R.id.send).performClick()
        StartApp.settle()
        val made = mail.getJSONArray("talks").let { it.getJSONObject(it.length() - 1) }
        assertEquals(setOf(101, 104, 105, 106), ids(made.getJSONArray("members")).toSet())
        // each of the others has it, with the message received
        val anna = (0 until mail.getJSONArray("contacts").length()).map { mail.getJSONArray("contacts").getJSONObject(it) }
            .single { it.getInt("owner") == 104 && it.optInt("talk_id") == made.getInt("talk_id") }
        assertEquals(listOf(1, "Собираемся в субботу"), anna.getJSONArray("messages").getJSONObject(0).let { listOf(it.getInt("received"), it.getString("text")) })
    }
}
