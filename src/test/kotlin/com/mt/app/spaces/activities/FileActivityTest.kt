package com.mt.app.spaces.activities

import com.mt.app.spaces.AppTest
import com.mt.app.spaces.StartApp
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class FileActivityTest : AppTest() {
    @Test
    fun filePageShowsTheServersFile() {
        val home = StartApp.launch().get()
        FileActivity.start(home, 7, "https://${StartApp.server.host}/files/view/501/", null)
        StartApp.settle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val page = Robolectric.buildActivity(FileActivity::class.java, intent).setup().get()
        StartApp.settle()
        val shown = StartApp.texts(page.window.decorView).joinToString("\n")
        for (text in listOf("Закат.jpg", "tester", "Закат над рекой", "Скачать (42 КБ)", "1 из 2", "Фотографии")) {
            assertTrue(text, text in shown)
        }
    }
}
