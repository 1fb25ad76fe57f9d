package com.mt.app.spaces.activities

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.views.index.MainPageTileView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainPageActivityTest : AppTest() {
    @Test
    fun homePageShowsTheServersTilesCounterAndSideMenu() {
        val activity = StartApp.launch().get() as MainPageActivity
        assertSame(activity.application, SpacesApp.getInstance())
        val page = StartApp.texts(activity.window.decorView)
        val menu = StartApp.sideMenuTexts(activity)
        assertTrue(page.containsAll(listOf("Файлы", "Музыка", "Видео", "Сейчас в сети: 0", "Головоломка")))
        // a guest's menu: the server leaves out the links that need a session
        assertTrue(menu.containsAll(listOf("Сервисы", "Сообщества", "Зона обмена", "Помощь")))
        assertTrue("Почта" !in menu)
        assertEquals(1, StartApp.server.appOpens)
        // every tile and menu row shows its icon
        val tiles = views(activity.window.decorView).filterIsInstance<MainPageTileView>()
        assertTrue(tiles.size == 6 && tiles.all { it.findViewById<ImageView>(R.id.icon).drawable != null })
        val rows = views(activity.findViewById(R.id.side_menu))
        fun row(label: String) = rows.first { it is TextView && it.text.toString() == label }.let { text ->
            generateSequence(text) { it.parent as? View }.first { it.hasOnClickListeners() }
        }
        assertTrue(views(row("Сообщества")).any { it is ImageView && it.drawable != null })
        // the shared zone's row opens the shared zone
        row("Зона обмена").performClick()
        assertEquals(SharedZoneActivity::class.java.name, shadowOf(activity.application).nextStartedActivity.component!!.className)
    }
}
