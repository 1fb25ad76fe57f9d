package com.mt.app.spaces.activities.main

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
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
        // a link's own icon, a picture that the site serves, at the menu's foot
        views(home.findViewById<View>(R.id.side_menu)).filterIsInstance<RecyclerView>().first().run { scrollToPosition(adapter!!.itemCount - 1) }
        StartApp.settle(1000)
        val icon = views(home.findViewById<View>(R.id.side_menu)).first { it.id == R.id.item && "Новая почта" in StartApp.texts(it) }.findViewById<ImageView>(R.id.image)
        assertEquals(32, (icon.drawable as BitmapDrawable).bitmap.width)
        views(home.findViewById<View>(R.id.side_menu)).first { it.hasOnClickListeners() && "Почта" in StartApp.texts(it) }.performClick()
        StartApp.settle()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ContactsActivity::class.java.name, opened.component!!.className)
        views(home.findViewById<View>(R.id.side_menu)).first { it.hasOnClickListeners() && "Лента" in StartApp.texts(it) }.performClick()
        StartApp.settle()
        assertEquals(LentaActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
