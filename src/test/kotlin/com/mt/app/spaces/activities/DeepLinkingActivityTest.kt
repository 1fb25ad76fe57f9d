package com.mt.app.spaces.activities

import android.content.Intent
import android.net.Uri
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DeepLinkingActivityTest : AppTest() {
    @Test
    fun siteLinkFromAnotherAppOpensItsScreenAndClosesThePassThrough() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://${StartApp.server.host}/mail/new/"))
        val pass = Robolectric.buildActivity(DeepLinkingActivity::class.java, link).setup().get()
        StartApp.settle()
        assertTrue(pass.isFinishing)
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ContactsActivity::class.java.name, opened.component!!.className)
        assertEquals(6, opened.getIntExtra("list", 0))
    }
}
