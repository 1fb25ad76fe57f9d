package com.mt.app.spaces.activities.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import androidx.core.content.FileProvider
import com.mt.app.spaces.classes.Toolkit
import java.io.File
import java.io.IOException

/**
 * Runs one file-chooser request: it stores the callback, launches a picker, and turns the returned
 * Intent or the camera output file into the Uri array passed to that callback.
 */
class UploadHandler(private val activity: MainActivity) {
    private var mHandled = false
    private var mCaughtActivityNotFoundException = false
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    private var mAttachmentUri: Uri? = null

    companion object {
        private const val mediaSourceKey = "capture"
        private val mediaSourceValueCamera = "camera"
        const val mediaSourceValueFileSystem = "filesystem"
        private val mediaSourceValueCamcorder = "camcorder"
        private val mediaSourceValueMicrophone = "microphone"
        private val imageMimeType = "image/*"
        private val videoMimeType = "video/*"
        private val audioMimeType = "audio/*"
    }

    /**
     * Handle activity results.
     *
     * @param resultCode the result code returned by the child activity
     * through its setResult()
     * @param intent     an Intent, which can return result data to the caller
     */
    fun onResult(resultCode: Int, intent: Intent?) {
        // This flag is only set when the first launch failed and the default chooser was launched
        // instead. A cancel in that state tells the callback that nothing was chosen.
        if (resultCode == Activity.RESULT_CANCELED && mCaughtActivityNotFoundException) {
            // The fallback chooser was cancelled, so nothing was chosen.
            mCaughtActivityNotFoundException = false
            mUploadMessage?.onReceiveValue(null)
            mHandled = true
            return
        }

        val results = ArrayList<Uri>()
        if (intent != null) {
            val clipData = intent.clipData
            // With EXTRA_ALLOW_MULTIPLE, several picks arrive in clipData. A single pick arrives
            // in data.
            if (clipData == null) {
                // If there is no clipData, check for single or no data
                val dataUri = intent.data
                if (dataUri != null) {
                    results.add(dataUri)
                }
            } else {
                val itemCount = clipData.itemCount
                for (i in 0 until itemCount) {
                    val item = clipData.getItemAt(i)
                    val uri = item.uri
                    results.add(uri)
                }
            }
        }

        // A camera given EXTRA_OUTPUT returns no data, so the picture is read from the file saved
        // in mAttachmentUri. This only happens on RESULT_OK and when the file exists.
        if (results.isEmpty() && resultCode == Activity.RESULT_OK) {
            val cameraFile = mAttachmentUri
            if (cameraFile != null) {
                if (cameraFile.path != null) {
                    val file = File(cameraFile.path!!);
                    if (file.exists()) {
                        val cameraUri = Uri.fromFile(file)
                        val newPath: String = file.toString()
                        MediaScannerConnection.scanFile(activity, arrayOf(newPath), null, null)
                        results.add(cameraUri)
                    }
                }
            }
        }

        if (results.isEmpty()) {
            // A null value tells the callback that nothing was chosen. This line needs
            // openFileChooser to have stored a callback first.
            mUploadMessage!!.onReceiveValue(null)
        } else {
            mUploadMessage!!.onReceiveValue(results.toTypedArray())
        }

        // mUploadMessage is never cleared, so this handler ignores every later openFileChooser
        // call.
        mHandled = true
        mCaughtActivityNotFoundException = false
    }

    /**
     * Creates an intent to capture an image.
     *
     * @return Intent
     */
    private fun createCameraIntent(): Intent {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        try {
            val file = Toolkit.createImageFile(activity);

            mAttachmentUri = Uri.fromFile(file);

            val cameraFileUri = FileProvider.getUriForFile(
                activity,
                "${activity.applicationContext.packageName}.provider",
                file
            )

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri)
            cameraIntent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // Besides the intent flags, read and write are granted to every app that can handle
            // the capture intent.
            val resInfoList = activity.packageManager.queryIntentActivities(
                cameraIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            )

            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, cameraFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace();
        } catch (e: IOException) {
            e.printStackTrace();
        };

        return cameraIntent
    }

    /**
     * Creates an intent to capture video.
     *
     * @return Intent
     */
    private fun createCamcorderIntent(): Intent {
        return Intent(MediaStore.ACTION_VIDEO_CAPTURE)
    }

    /**
     * Creates an intent to record audio.
     *
     * @return Intent
     */
    private fun createSoundRecorderIntent(): Intent {
        return Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
    }

    private fun createOpenableIntent(type: String): Intent {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        i.type = type
        return i
    }

    private fun createChooserIntent(vararg intents: Intent): Intent {
        val chooser = Intent(Intent.ACTION_CHOOSER)
        chooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // The capture intents are shown as extra choices. Callers put the main picker in
        // EXTRA_INTENT.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents)
        chooser.putExtra(Intent.EXTRA_TITLE, "Выбрать файл")
        return chooser
    }

    private fun createDefaultOpenableIntent(): Intent {
        // Create and return a chooser with the default OPENABLE
        // actions including the camera, camcorder and sound
        // recorder options.
        val cameraIntent = createCameraIntent()
        val camcorderIntent = createCamcorderIntent()
        val soundRecorderIntent = createSoundRecorderIntent()
        val chooser = createChooserIntent(
            cameraIntent, camcorderIntent,
            soundRecorderIntent
        )

        chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("*/*"))
        return chooser
    }

    /**
     * Creates and launches the file picker.
     *
     * @param uploadMsg the ValueCallback
     * @param acceptType filter
     * @param capture preferred media capture method, e.g. camera
     */
    fun openFileChooser(uploadMsg: ValueCallback<Array<Uri>>?, acceptType: String, capture: String) {
        // Only the first request per handler takes effect. Later callers return without their
        // callback being called.
        if (mUploadMessage != null) return;
        mUploadMessage = uploadMsg;

        val types = acceptType.split(";".toRegex()).toTypedArray()
        val mimeType = types[0]
        var mediaSource = if(capture.isNotEmpty()) capture else mediaSourceValueFileSystem

        // The parameters are scanned only when capture is exactly "filesystem". An empty capture
        // becomes "filesystem" without any scan.
        if (capture == mediaSourceValueFileSystem) {
            // Look for a capture=value pair among the accept type parameters
            // and use its value as the media source.
            for (t : String  in types) {
                val keyValuePair: Array<String> = t.split("=".toRegex()).toTypedArray()
                // The last capture pair wins. Segments with more than one "=" are ignored.
                if (keyValuePair.size == 2 && mediaSourceKey == keyValuePair[0]) {
                    mediaSource = keyValuePair[1]
                }
            }
        }

        // onResult falls back only to a camera file created for this request.
        mAttachmentUri = null

        // Only the exact wildcard types match. "image/png" goes to the default chooser.
        when (mimeType) {
            imageMimeType -> {
                // The camera media source opens the camera directly
                if (mediaSource == mediaSourceValueCamera) {
                    startActivity(createCameraIntent())
                } else {
                    val chooser = createChooserIntent(createCameraIntent())
                    chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"))
                    startActivity(chooser)
                }
            }

            videoMimeType -> {
                // The camcorder media source opens the camcorder directly
                if ((mediaSource == mediaSourceValueCamcorder)) {
                    startActivity(createCamcorderIntent())
                } else {
                    val chooser = createChooserIntent(createCamcorderIntent())
                    chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"))
                    startActivity(chooser)
                }
            }

            audioMimeType -> {
                // The microphone media source opens the sound recorder directly
                if ((mediaSource == mediaSourceValueMicrophone)) {
                    startActivity(createSoundRecorderIntent())
                } else {
                    val chooser = createChooserIntent(createSoundRecorderIntent())
                    chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"))
                    startActivity(chooser)
                }
            }

            else -> {
                startActivity(createDefaultOpenableIntent())
            }
        }
    }

    private fun startActivity(intent: Intent) {
        try {
            activity.fileSelected.launch(intent)
        } catch (ex: ActivityNotFoundException) {
            try {
                // The flag is set before the fallback launch, so a cancel of the fallback is
                // recognised in onResult.
                mCaughtActivityNotFoundException = true
                val intentOpenable = createDefaultOpenableIntent()

                activity.fileSelected.launch(intentOpenable)
            } catch (ex2: ActivityNotFoundException) {
                ex2.printStackTrace()
            }
        }
    }

    /**
     * Returns whether this was handled.
     *
     * @return boolean
     */
    fun handled(): Boolean {
        return mHandled
    }
}
