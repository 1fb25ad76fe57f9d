package com.mt.app.spaces.fragments

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.views.comments.CommentView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer
import stubs.server.comments

class CommentsFragmentTest : AppTest() {
    /** Each test starts a fresh app: the Picasso and the account manager of the last one must go. */
    @Before
    fun resetApp() = StartApp.resetPicasso()

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    private fun openPage(home: Activity, nid: Int): FileActivity {
        FileActivity.start(home, 7, "https://${StartApp.server.host}/files/view/$nid/", null)
        StartApp.settle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(FileActivity::class.java, intent).setup().get().also { StartApp.settle() }
    }

    private fun send(page: AppCompatActivity, text: String) {
        val form = page.supportFragmentManager.findFragmentByTag("form")!!.requireView()
        form.findViewById<EditText>(R.id.textarea).setText(text)
        form.findViewById<View>(R.id.send).performClick()
        StartApp.settle()
    }

    private fun commentView(page: Activity, text: String) =
        views(page.window.decorView).filterIsInstance<CommentView>().first { text in StartApp.texts(it).take(4) }

    private fun stored(server: StandInServer, text: String) = server.comments.getJSONArray("comments").let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("text") == text }
    }

    @Test
    fun filePageListsItsCommentsAndAddsOne() {
        val home = StartApp.launch().get()
        StartApp.logIn("tester", "tester-pass")
        val page = openPage(home, 501)
        assertTrue("Красивый закат!" in StartApp.texts(page.window.decorView))
        val count = StartApp.server.comments.getJSONArray("comments").let { list ->
            (0 until list.length()).count { list.getJSONObject(it).getInt("object") == 501 && list.getJSONObject(it).optInt("deleted") == 0 } }
        send(page, "  Очень тепло  ")
        val shown = StartApp.texts(page.window.decorView)
        // the other tests of the class comment on the same server
        assertTrue(shown.toString(), "Очень тепло" in shown && "${count + 1}" in shown)
        assertEquals(101, stored(StartApp.server, "Очень тепло").getInt("user"))
    }

    @Test
    fun aReplyShowsUnderItsCommentAtOnceAndAfterReopening() {
        val home = StartApp.launch().get()
        StartApp.logIn("tester", "tester-pass")
        val page = openPage(home, 502)
        send(page, "Где это?")
        commentView(page, "Где это?").findViewById<View>(R.id.reply_button).performClick()
        send(page, "В горах")
        assertTrue("В горах" in StartApp.texts(commentView(page, "Где это?")))
        val reply = stored(StartApp.server, "В горах")
        assertEquals(stored(StartApp.server, "Где это?").getInt("id"), reply.getInt("parent"))
        val again = openPage(home, 502)
        assertTrue("В горах" in StartApp.texts(commentView(again, "Где это?")))
    }

    @Test
    fun theOwnerDeletesAndRestoresAComment_FollowsTheThread_AndComplains() {
        val home = StartApp.launch().get()
        StartApp.logIn("tester", "tester-pass")
        val page = openPage(home, 501)
        val row = commentView(page, "Красивый закат!")
        row.findViewById<View>(R.id.delete).performClick()
        StartApp.settle()
        assertTrue("Комментарий удалён" in StartApp.texts(row))
        assertEquals(1, stored(StartApp.server, "Красивый закат!").getInt("deleted"))
        row.findViewById<View>(R.id.cancel_delete).performClick()
        StartApp.settle()
        assertFalse("Комментарий удалён" in StartApp.texts(row))
        assertEquals(0, stored(StartApp.server, "Красивый закат!").getInt("deleted"))
        // «Следить» in the comments' header
        val follow = page.findViewById<View>(R.id.follow)
        follow.performClick()
        StartApp.settle()
        assertTrue("Вы следите" in StartApp.texts(follow))
        assertEquals(listOf("101 7 501"), StartApp.server.data.getJSONObject("journal").getJSONArray("subscriptions").let { all ->
            (0 until all.length()).map { all.getJSONObject(it) }.map { "${it.get("owner")} ${it.get("ot")} ${it.get("oid")}" } })
        // the row's menu: copy link, complain
        row.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.let { it.performItemClick(it, 1, 1) }
        StartApp.settle()
        assertEquals("Жалоба отправлена", ShadowToast.getTextOfLatestToast())
        val complaint = StartApp.server.comments.getJSONArray("complaints").getJSONObject(0)
        assertEquals("44 1 101", "${complaint.getInt("type")} ${complaint.getInt("id")} ${complaint.getInt("user")}")
    }

    @Test
    fun othersMayDeleteOnlyTheirOwnComments() {
        val users = StartApp.server.data.getJSONArray("users")
        users.put(JSONObject(users.getJSONObject(0).toString()).put("password", "third-pass")
            .apply { getJSONObject("attributes").put("nid", 104).put("name", "third") })
        val home = StartApp.launch().get()
        StartApp.logIn("third", "third-pass")
        val page = openPage(home, 501)
        send(page, "Мой отзыв")
        assertEquals(View.VISIBLE, commentView(page, "Мой отзыв").findViewById<View>(R.id.delete).visibility)
        assertEquals(View.GONE, commentView(page, "Красивый закат!").findViewById<View>(R.id.delete).visibility)
    }
}
