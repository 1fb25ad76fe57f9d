package com.mt.app.spaces.fragments

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.controllers.LocalImagesController
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalMediaPickerFragmentTest {
    /** The app and the controller's cached albums outlive each test. */
    @After
    fun resetApp() {
        StartApp.resetPicasso()
        LocalImagesController.getInstance().flushImages()
    }

    /** The device's media: one photo in the camera folder, no music. */
    open class Media : ContentProvider() {
        open val photo = arrayOf<Any?>(11, 3, "Camera", "/sdcard/DCIM/Camera/a.jpg", 0, 2048)
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) addRow(photo)
            }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** One photo whose album has no name. */
    class NamelessAlbumMedia : Media() {
        override val photo = arrayOf<Any?>(12, 4, null, "/sdcard/Pictures/b.jpg", 0, 2048)
    }

    /** The picker as Uploader opens it to attach local files of a type. */
    private fun pick(type: Int): List<String> {
        val intent = Intent(RuntimeEnvironment.getApplication(), WrapActivity::class.java)
                .putExtra("fragment", LocalMediaPickerFragment::class.java.name)
                .putExtra("extra_bundle", Bundle().apply { putBoolean("ret", true); putInt("type", type); putInt("limit", 5) })
        val activity = Robolectric.buildActivity(WrapActivity::class.java, intent).setup().get()
        StartApp.settle(1500)
        return StartApp.texts(activity.window.decorView)
    }

    @Test
    fun picturesShowTheirAlbumsAndMusicTheEmptyText() {
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        val albums = pick(7)
        assertTrue(albums.toString(), albums.containsAll(listOf("Все изображения", "Camera")))
        assertTrue(pick(6).contains("Файлов нет"))
    }

    @Test
    fun aPhotoInAnAlbumWithoutANameIsShown() {
        Robolectric.setupContentProvider(NamelessAlbumMedia::class.java, MediaStore.AUTHORITY)
        val albums = pick(7)
        assertTrue(albums.toString(), albums.contains("Все изображения"))
    }
}
