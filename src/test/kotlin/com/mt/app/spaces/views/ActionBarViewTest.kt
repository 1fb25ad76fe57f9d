package com.mt.app.spaces.views

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.FileActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.comments
import stubs.server.files

class ActionBarViewTest : AppTest() {
    private fun filePage(home: Activity, nid: Int, type: Int): Activity {
        FileActivity.start(home, type, "https://${StartApp.server.host}/files/view/$nid/", null)
        StartApp.settle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(FileActivity::class.java, intent).setup().get().also { StartApp.settle() }
    }

    private fun tapLike(page: Activity): String {
        page.findViewById<View>(R.id.vote_up).performClick()
        StartApp.settle()
        return page.findViewById<TextView>(R.id.vote_up_cnt).text.toString()
    }

    @Test
    fun likeMovesTheCountAndTheServersVote() {
        val home = StartApp.launch().get()
        StartApp.logIn("tester", "tester-pass")
        val page = filePage(home, 503, 5)
        assertEquals("2", tapLike(page))
        assertEquals(2, StartApp.server.files.getJSONArray("files").getJSONObject(2).getInt("likes"))
        assertEquals("1", tapLike(page))
        assertEquals(0, StartApp.server.comments.getJSONObject("votes").getJSONObject("5_503").getInt("101"))
        // a vote for one's own file is refused and taken back on the page
        assertEquals("3", tapLike(filePage(home, 501, 7)))
        assertEquals("Нельзя голосовать за свою картинку", ShadowToast.getTextOfLatestToast())
    }
}
