package com.mt.app.spaces.activities

import com.mt.app.spaces.AppTest
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MainPageActivityTest : AppTest() {
    @Test
    fun homePageShowsTheServersTilesCounterAndSideMenu() {
        val activity = StartApp.launch().get() as MainPageActivity
        assertSame(activity.application, SpacesApp.getInstance())
        val page = StartApp.texts(activity.window.decorView)
        val menu = StartApp.sideMenuTexts(activity)
        assertTrue(page.containsAll(listOf("Файлы", "Музыка", "Видео", "Сейчас в сети: 0", "Головоломка")))
        // a guest's menu: the server leaves out the links that need a session
        assertTrue(menu.containsAll(listOf("Сервисы", "Сообщества", "Помощь")))
        assertTrue("Почта" !in menu)
        assertEquals(1, StartApp.server.appOpens)
    }
}
