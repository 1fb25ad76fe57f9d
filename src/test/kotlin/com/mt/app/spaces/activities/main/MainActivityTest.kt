package com.mt.app.spaces.activities.main

import android.view.View
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.LentaActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun mailAndFeedLinksOpenTheirNativeScreens() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val home = StartApp.launch().get()
        views(home.findViewById<View>(R.id.side_menu)).first { it.hasOnClickListeners() && "Почта" in StartApp.texts(it) }.performClick()
        StartApp.settle()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ContactsActivity::class.java.name, opened.component!!.className)
        views(home.findViewById<View>(R.id.side_menu)).first { it.hasOnClickListeners() && "Лента" in StartApp.texts(it) }.performClick()
        StartApp.settle()
        assertEquals(LentaActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
