package com.mt.app.spaces.fragments

import android.app.Activity
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.picture_viewer.fragments.PictureGalleryFragment
import com.mt.app.spaces.views.files.FileView
import com.mt.app.spaces.views.files.TileView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MailAttachesFragmentTest : AppTest() {
    /** Taps the row of the open menu dialog that shows the text. */
    private fun tapMenuRow(text: String) {
        val list: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val i = (0 until list.adapter.count).first { text in StartApp.texts(list.adapter.getView(it, null, list)) }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    }

    @Test
    fun theDialogMenusAttachmentsListPicturesAndFilesByTypeAndAPictureOpensTheViewer() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val dialog = StartApp.openDialog("Борис")
        dialog.findViewById<View>(R.id.menu_button).performClick()
        tapMenuRow(dialog.getString(R.string.attaches))
        val wrap = Robolectric.buildActivity(WrapActivity::class.java, shadowOf(dialog).nextStartedActivity).setup().get()
        StartApp.settle()
        fun shown(activity: Activity) = views(activity.window.decorView)
        assertEquals(2, shown(wrap).filterIsInstance<TileView>().size)
        val tabs = shown(wrap).filterIsInstance<TabLayout>().single()
        tabs.getTabAt(3)!!.select()
        StartApp.settle()
        assertEquals(listOf(true), shown(wrap).filterIsInstance<FileView>().map { "Список покупок" in StartApp.texts(it).joinToString() })
        tabs.getTabAt(0)!!.select()
        StartApp.settle()
        shown(wrap).filterIsInstance<TileView>().first().performClick()
        StartApp.settle(500)
        assertTrue(wrap.supportFragmentManager.fragments.any { it is PictureGalleryFragment })
    }
}
