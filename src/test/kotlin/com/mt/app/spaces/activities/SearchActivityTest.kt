package com.mt.app.spaces.activities

import android.content.Intent
import android.view.View
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.views.files.list.FileListView
import com.mt.app.spaces.views.search.SearchClusterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SearchActivityTest : AppTest() {
    @Test
    fun typedQueryShowsTheMatchingFilesInTheirClusters() {
        val home = StartApp.launch().get() as MainPageActivity
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // the home page's search box opens the site's search page
        home.searchView!!.setText("закат")
        home.findViewById<View>(R.id.search_button).performClick()
        StartApp.settle(1000)
        val page = started.nextStartedActivity
        assertEquals(MainActivity::class.java.name, page.component!!.className)
        assertEquals("https://${StartApp.server.host}/search/?q=закат", page.getStringExtra("url"))
        // the file search, as the shared zone's button opens it
        val search = Robolectric.buildActivity(SearchActivity::class.java, Intent(home, SearchActivity::class.java)).setup().get()
        StartApp.settle(500)
        search.searchView!!.setText("закат")
        StartApp.settle()
        assertEquals("Закат", search.suggestionAdapter!!.getItem(0))
        val cluster = views(search.window.decorView).filterIsInstance<SearchClusterView>().single()
        assertEquals(setOf("Картинки", "1"), StartApp.texts(cluster).toSet())
        cluster.performClick()
        StartApp.settle()
        val file = views(search.window.decorView).filterIsInstance<FileListView>().single()
        assertEquals("Закат.jpg", StartApp.texts(file).first())
        file.performClick()
        StartApp.settle()
        assertEquals(FileActivity::class.java.name, started.nextStartedActivity.component!!.className)
        // a search with a token the server no longer holds is reported as outdated
        StartApp.server.data.put("searchToken", "old")
        search.findViewById<View>(R.id.search_button).performClick()
        StartApp.settle(1000)
        assertTrue("Результаты поиска устарели, повторите поиск" in StartApp.texts(search.window.decorView))
    }
}
