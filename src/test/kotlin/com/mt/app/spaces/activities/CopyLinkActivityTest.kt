package com.mt.app.spaces.activities

import android.content.ClipboardManager
import android.content.Intent
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.fragments.ShareFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

class CopyLinkActivityTest : AppTest() {
    @Test
    fun copyLinkTargetPutsTheLinkOnTheClipboard() {
        StartApp.pointAppAtServer()
        val app = RuntimeEnvironment.getApplication()
        val link = "https://${StartApp.server.host}/files/view/7/"
        // as the share sheet starts the app's "copy link" target
        val target = ShareFragment.copyShareIntent(app, link)
        val intent = Intent().setComponent(target.componentName).putExtras(target.intentExtras)
        val activity = Robolectric.buildActivity(CopyLinkActivity::class.java, intent).setup().get()
        StartApp.settle()
        assertTrue(activity.isFinishing)
        assertEquals(link, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Ссылка скопирована", ShadowToast.getTextOfLatestToast())
        assertEquals("[430]", StartApp.server.data.getJSONObject("web").getJSONArray("actions").toString())
    }
}
