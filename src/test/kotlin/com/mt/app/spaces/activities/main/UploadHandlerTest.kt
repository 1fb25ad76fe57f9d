package com.mt.app.spaces.activities.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.StartApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

class UploadHandlerTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private var picked: Array<Uri>? = arrayOf()

    /** Each test starts a fresh app: the Picasso and the file provider's roots (in the last test's folders) of the last one must go. */
    @Before
    fun resetApp() {
        StartApp.resetPicasso()
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }
    }

    /** A file input of a site page that accepts the type: the WebView asks its chrome client, the user answers the permission request. */
    private fun tapFileInput(accept: String, grant: Int, capture: Boolean = false): MainActivity {
        StartApp.pointAppAtServer()
        MainActivity.startMainActivity(StartApp.launch().get(), "https://${StartApp.server.host}/files/")
        val page = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val input = ValueCallback<Array<Uri>> { picked = it }
        assertTrue(shadowOf(page.webview!!).webChromeClient.onShowFileChooser(page.webview!!, input, params))
        val asked = shadowOf(page).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { grant })
        return page
    }

    @Test
    fun pickedPictureGoesToThePage() {
        val page = tapFileInput("image/*", PackageManager.PERMISSION_GRANTED)
        val chooser = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        // the camera of the chooser writes into the app's picture file, shared through the file provider
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.mt.app.spaces.provider", output.authority)
        // the user picks a picture of the gallery
        val gallery = Uri.parse("content://media/external/images/media/7")
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(gallery))
        assertArrayEquals(arrayOf(gallery), picked)
    }

    @Test
    fun cameraShotCancelAndRefusal() {
        // a capture input opens the camera itself; its shot, saved to the app's file, goes to the page
        var page = tapFileInput("image/*;capture=camera", PackageManager.PERMISSION_GRANTED)
        val camera = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null)
        val shot = File(picked!!.single().path!!)
        assertTrue(shot.exists() && shot.name.endsWith(".jpg"))
        // a cancelled pick hands the page null
        page = tapFileInput("video/*", PackageManager.PERMISSION_GRANTED)
        shadowOf(page).receiveResult(shadowOf(page).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)
        // without the permissions no picker opens
        page = tapFileInput("*/*", PackageManager.PERMISSION_DENIED)
        assertTrue(generateSequence { shadowOf(page).nextStartedActivityForResult }.none { it.intent.action == Intent.ACTION_CHOOSER })
    }
}
