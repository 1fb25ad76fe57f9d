/*
 * Lets the user attach media and files from the device, the camera or server-side storage, and
 * uploads local picks to the server. onMenuItemClick records the target folder and shows a choice
 * dialog. After a PermissionUtils check where one is needed, it launches a picker or capture
 * intent. The picker goes through the host fragment's fileUpload launcher, and capture goes
 * through startActivityForResult. parseAttachment takes the returned Intent and request code,
 * builds AttachModel copies and passes local content to upload. upload asks the API for an upload
 * URL, then posts the file there and reports through AttachModel callbacks and the shared
 * UploadListener.
 */
package com.mt.app.spaces.classes

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.util.SparseArray
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.mail_dialog.fragments.TalkControlFragment
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.exceptions.FileSizeLimitException
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.fragments.LocalMediaPickerFragment
import com.mt.app.spaces.fragments.MediaPickerFragment
import com.mt.app.spaces.fragments.TextareaFragment
import com.mt.app.spaces.interfaces.PermissionProcessor
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.pick.FilePickModel
import org.json.JSONException
import java.io.File
import java.io.IOException

/**
 * mLimit is sent as "limit" to both in-app pickers, and setLimit can change it later. Every picker
 * launch goes through startUpload, so mFragment must then be a TextareaFragment or a
 * TalkControlFragment. mContext is used for dialogs, resources, file creation and URI grants.
 */
class Uploader @JvmOverloads constructor(
    private val mContext: Context,
    private val mFragment: Fragment?,
    private var mLimit: Int = 10
) : PermissionProcessor {
    /**
     * Holds commands that wait for a permission result, keyed by the permission request code.
     * Every call in this class uses request code 1, so a newer pending command replaces an older
     * one that has not run yet.
     */
    private val commandsForGranted = SparseArray<Command>()

    /**
     * Куда пихаем аттач
     */
    private var mDirId: Int = DIR_SS

    /**
     * Куда сохраняем в родном приложении
     */
    var attachmentUri: Uri? = null
    /**
     * Replaced on every parseAttachment call. Uploads that are still running report to whichever
     * listener was set last, not to the one passed when they started.
     */
    private var mUploadListener: AttachModel.UploadListener? = null

    /**
     * Removes the command as it reads it, so each queued command is handed out at most once,
     * whether or not the permission is granted.
     */
    private fun getCommandAfterGranted(type: Int): Command? {
        val command: Command? = commandsForGranted.get(type)
        commandsForGranted.remove(type)
        return command
    }

    /**
     * Only pickers launched after this call see the new limit.
     */
    fun setLimit(limit: Int) {
        mLimit = limit
    }

    /**
     * Надо проверить что передаем (фотку, видео, файл, например)
     */
    fun parseAttachment(
        requestCode: Int,
        data: Intent?,
        listener: AttachModel.UploadListener?
    ): List<AttachModel> {
        // Set before any early return, so even an empty result replaces the listener that running
        // uploads will use.
        mUploadListener = listener
        val list: MutableList<AttachModel> = ArrayList()
        // The camera flows return no data and rely on attachmentUri, so the call gives up only
        // when both are missing.
        if (data == null && attachmentUri == null) {
            SpacesApp.getInstance().showToast(R.string.illegal_attachment, 0)
            attachmentUri = null
            return list
        }
        try {
            // An intent that has "action" set is not a result at all. It asks for a system
            // chooser, and that chooser's result comes back through startUpload later, so this
            // call returns an empty list.
            if (data != null && data.getBooleanExtra("action", false)) {
                val type: Int = data.getIntExtra("type", 5)
                var mime: String
                val code: Int
                when (type) {
                    25 -> {
                        mime = "video/*"
                        code = ACTION_GET_VIDEO
                    }
                    6 -> {
                        mime = "audio/*"
                        code = ACTION_GET_AUDIO
                    }
                    7 -> {
                        mime = "image/*"
                        code = ACTION_GET_PICTURE
                    }
                    else -> {
                        mime = "*/*"
                        code = ACTION_GET_FILE
                    }
                }
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = mime
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                val intent2 = Intent.createChooser(intent, null)
                // The request code travels on the chooser intent as "code", the same way the other
                // picker launches carry it.
                intent2.putExtra("code", code)
                startUpload(intent2)
                return list
            }
            // The request code picks a template AttachModel type: 25 for the video codes, 6 for
            // audio, 7 for picture and 5 for file. The template is cloned once for each selected
            // item, so one result can yield many attachments.
            val attach: AttachModel? = when (requestCode) {
                ACTION_GET_VIDEO, ACTION_TAKE_VIDEO, ACTION_GET_SPACES_VIDEO -> AttachModel.create(
                    25
                )
                ACTION_GET_AUDIO, ACTION_GET_SPACES_AUDIO -> AttachModel.create(
                    6
                )
                ACTION_GET_PICTURE, ACTION_TAKE_PICTURE, ACTION_GET_SPACES_PICTURE -> AttachModel.create(
                    7
                )
                ACTION_GET_SPACES_FILE, ACTION_GET_FILE -> AttachModel.create(
                    5
                )
                else -> null
            }
            // An unknown request code yields no template, and the finally block still clears
            // attachmentUri.
            if (attach == null) {
                attachmentUri = null
                return list
            }
            attach.setContext(mContext)
            when (requestCode) {
                // Device picks arrive in one of two shapes. The in-app picker fills a "list" of
                // FilePickModel, while system pickers return one URI in data or several in
                // clipData.
                ACTION_GET_PICTURE, ACTION_GET_FILE, ACTION_GET_VIDEO, ACTION_GET_AUDIO -> {
                    if (data != null) {
                        val list2 = data.getParcelableArrayListExtra<FilePickModel>("list")
                        val uris: MutableList<Uri> = ArrayList()
                        if (list2 == null) {
                            // не пришел список
                            val clipData = data.clipData
                            if (clipData == null) {
                                val uri = data.data
                                if (uri != null) {
                                    uris.add(uri)
                                }
                            } else {
                                for (i in 0 until clipData.itemCount) {
                                    val item = clipData.getItemAt(i)
                                    uris.add(item.uri)
                                }
                            }
                            for (uri in uris) {
                                // URIs whose real path cannot be resolved are skipped without an
                                // error.
                                var path = FileUtils.getRealPath(mContext, uri)
                                if (path != null) {
                                    val attachUri = path.toUri()
                                    // If a clone cannot be made, only this item is skipped and the
                                    // loop goes on.
                                    val cloneAttach = attach.cloneOrNull() as AttachModel? ?: continue
                                    val pathFromUri =
                                        if (ContentResolver.SCHEME_CONTENT == attachUri.scheme) Toolkit.getPathFromUri(
                                            attachUri
                                        ) else attachUri.path
                                    // A content-scheme path is resolved again through
                                    // Toolkit.getPathFromUri so the upload name is the plain file
                                    // name. If that fails, uploadName stays as cloned, and upload
                                    // then needs a non-null uploadName for URI uploads.
                                    if (pathFromUri != null) {
                                        cloneAttach.uploadName = File(pathFromUri).name
                                    }
                                    cloneAttach.setPreviewUri(attachUri)
                                    // The preview uses the resolved path, but the bytes are read
                                    // from the original URI. A null loadFile makes upload take its
                                    // URI branch.
                                    cloneAttach.uploadUri = uri
                                    cloneAttach.dirId = mDirId
                                    // Only items whose upload request could be queued are
                                    // returned.
                                    if (upload(cloneAttach)) {
                                        list.add(cloneAttach)
                                    }
                                }
                            }
                        } else {
                            // пришел список с нашего пикера
                            for (model in list2) {
                                val cloneAttach = attach.cloneOrNull() as AttachModel?
                                if (cloneAttach != null) {
                                    cloneAttach.setPreviewUri(model.previewUri)
                                    cloneAttach.setRatio(model.ratio)
                                    // For picker models the preview URI is also the source file.
                                    // uploadAttachment checks that the file exists and then queues
                                    // upload on the UI thread.
                                    if (uploadAttachment(
                                            cloneAttach,
                                            model.previewUri,
                                            requestCode
                                        )
                                    ) {
                                        list.add(cloneAttach)
                                    }
                                }
                            }
                        }
                    }
                    return list
                }
                // Server-side picks already exist on the server. They get the server id, are
                // marked uploaded and are returned without any upload.
                ACTION_GET_SPACES_FILE, ACTION_GET_SPACES_AUDIO, ACTION_GET_SPACES_PICTURE, ACTION_GET_SPACES_VIDEO -> {
                    if (data != null) {
                        val list2: List<FilePickModel>? = data.getParcelableArrayListExtra("list")
                        if (list2 != null) {
                            for (model in list2) {
                                val cloneAttach = attach.cloneOrNull() as AttachModel? ?: continue
                                cloneAttach.outerId = model.outerId
                                cloneAttach.setUploaded()
                                cloneAttach.setPreviewUri(model.previewUri)
                                cloneAttach.setRatio(model.ratio)
                                list.add(cloneAttach)
                            }
                        }
                        // A server-side result with no data falls through to uploadAttachment
                        // below. That returns false for these codes, so the list stays empty.
                        return list
                    }
                }
            }
            if (uploadAttachment(attach, attachmentUri, requestCode)) {
                list.add(attach)
            }
        } finally {
            // Always clears the capture target, even on an early return or an exception, so the
            // next result cannot reuse an old file.
            attachmentUri = null
        }
        return list
    }

    /**
     * Returns true once the upload is posted to the UI thread, not when the upload succeeds. It
     * returns false for a null URI, an unresolvable path, a missing file or a request code outside
     * the local and capture set.
     */
    private fun uploadAttachment(attach: AttachModel, uri: Uri?, requestCode: Int): Boolean {
        if (uri == null) {
            return false
        }
        val path =
            (if (ContentResolver.SCHEME_CONTENT == uri.scheme) Toolkit.getPathFromUri(uri) else uri.path)
                ?: return false
        val file = File(path)
        if (!file.exists()) {
            return false
        }
        when (requestCode) {
            ACTION_GET_PICTURE, ACTION_TAKE_PICTURE, ACTION_GET_FILE, ACTION_TAKE_VIDEO, ACTION_GET_VIDEO, ACTION_GET_AUDIO -> {
                attach.dirId = mDirId
                attach.setLoadFile(file)
                // upload's own return value is dropped here. A failure that is caught inside
                // upload shows up only through the attach's callbacks.
                SpacesApp.runUI { upload(attach) }
                return true
            }
        }
        return false
    }

    /**
     * context must not be null by the time the posted block runs. The message goes in a selectable
     * TextView with 8dp padding so the user can copy it.
     */
    fun alertError(context: Context?, e: Exception) {
        SpacesApp.runUI {
            val textView = TextView(context)
            textView.text = e.message
            textView.setTextIsSelectable(true)
            val p = Toolkit.dp(8f)
            textView.setPadding(p, p, p, p)
            AlertDialog.Builder(context!!, R.style.Theme_Spaces_Dialog)
                .setTitle(R.string.error)
                .setView(textView)
                .show()
        }
    }

    /**
     * Runs two chained requests. getUploadInfo returns a target "url", and then the file is posted
     * to that URL. The return value only says whether the first request was started. Later
     * failures reach the attach and the listener through callbacks.
     */
    fun upload(attach: AttachModel): Boolean {
        // An attach needs either a local file or a content URI to upload from.
        if (attach.getLoadFile() == null && attach.uploadUri == null) {
            return false
        }
        if (attach.getType() == 82) {
            return false
        }
        // Read before the requests start, so the folder is fixed when upload is called.
        val dirId = attach.dirId
        attach.onStartUpload()
        return try {
            val params = ApiParams()
            params.put("Type", attach.getUploadType())
            ApiQuery.post(ApiQuery.getAction("api/files"), "getUploadInfo", params)
                .onSuccess { _, response ->
                    try {
                        val url = response.getString("url")
                        try {
                            val uploadParams = ApiParams()
                            uploadParams.put("pchat", 1)
                            if (attach.getLoadFile() != null) {
                                // The limit applies only to local files, because the size of a URI
                                // source is not checked. For example, a 250 MB file exceeds
                                // 209,715,200 bytes, and the exception is caught below and
                                // reported through onFailed.
                                if (attach.getLoadFile()!!.length() > MAX_FILE_SIZE) {
                                    throw FileSizeLimitException(MAX_FILE_SIZE)
                                }
                                uploadParams.put("myFile", attach.getLoadFile()!!)
                            } else if (attach.uploadUri != null) {
                                // A URI upload needs a non-null uploadName, which parseAttachment
                                // sets from the resolved file name.
                                uploadParams.put("myFile", attach.uploadUri!!, attach.uploadName!!)
                            }
                            uploadParams.put("add", 1)
                            uploadParams.put("file", 1)
                            uploadParams.put("json", 1)
                            // Non-negative values are folder ids sent as "dir". DIR_SS sends "Ss"
                            // and DIR_ATT sends "Att". Other negative values send none of these.
                            // The target is the attach's own folder, so a later menu click does
                            // not change it for a retry.
                            if (dirId > -1) {
                                uploadParams.put("dir", dirId)
                            } else if (dirId == DIR_SS) {
                                uploadParams.put("Ss", 1)
                            } else if (dirId == DIR_ATT) {
                                uploadParams.put("Att", 1)
                            }
                            uploadParams.put("sid", SpacesApp.getInstance().sid!!)
                            // The attach's hashCode is sent as "hash" with the upload.
                            uploadParams.put("hash", attach.hashCode())
                            // Each upload gets a fresh tag, and the same tag is set on both the
                            // request and the attach.
                            val tag = UPLOAD_TAG + UploadID.getID()
                            attach.setLoadingTag(tag)
                            ApiQuery.post("$url&json=1", null, uploadParams).setTag(tag)
                                .onSuccess { _, result ->
                                    try {
                                        // A response with "data" counts as success and one without
                                        // it counts as failure. On failure the error code string
                                        // is wrapped in a LoadException for onUploadFail.
                                        if (result.has("data")) {
                                            val data = result.getJSONObject("data")
                                            // The listener gets a new model built from the server
                                            // response, not the original attach. If that
                                            // conversion returns null, nobody is notified.
                                            val newAttach = Toolkit.getAttachmentFromMail(data, false)
                                            if (newAttach != null) {
                                                newAttach.setUploaded()
                                                attach.isLoading = false
                                                // Upload type 6 is converted as a MusicAttachModel,
                                                // and its title comes from the response's "name"
                                                // field.
                                                if (newAttach.getUploadType() == 6) {
                                                    (newAttach as AttachModel.MusicAttachModel).audio!!
                                                        .setTitle(result.getJSONObject("data").getString("name"))
                                                }
                                                if (mUploadListener != null) {
                                                    mUploadListener?.onUploaded(newAttach)
                                                }
                                            }
                                        } else {
                                            val error = ApiQuery.getCodeString(result)
                                            val exception = LoadException(error)
                                            attach.onUploadFail(exception)
                                        }
                                    } catch (e: JSONException) {
                                        Log.e("ERROR", "upload error $e")
                                        e.printStackTrace()
                                        SpacesApp.runUI {
                                            attach.onError()
                                            attach.fireOnFailed(e)
                                            mUploadListener?.onFailed(attach, e)
                                        }
                                    }
                                }
                                .onFailure { _, result ->
                                    val error = ApiQuery.getCodeString(result!!)
                                    val exception = LoadException(error)
                                    attach.onUploadFail(exception)
                                }
                                .onProgress { loaded, total ->
                                    SpacesApp.runUI {
                                        // Byte counts are cast to Int, which holds values up to
                                        // MAX_FILE_SIZE.
                                        val current = loaded.toInt()
                                        val max = total.toInt()
                                        attach.setProgress(current, max)
                                        attach.fireOnProgress(current, max)
                                    }
                                }.execute()
                        } catch (e: Exception) {
                            // Catches failures while building or starting the second request,
                            // including FileSizeLimitException and a missing sid. Each is reported
                            // on the UI thread to the attach and the listener.
                            SpacesApp.runUI {
                                attach.onError()
                                attach.fireOnFailed(e)
                                mUploadListener?.onFailed(attach, e)
                            }
                        }
                    } catch (e: JSONException) {
                        // A response without "url" is reported to the attach only. The listener is
                        // not told.
                        attach.onError()
                        attach.fireOnFailed(e)
                    }
                }
                .onFailure { _, _ ->
                    attach.onError()
                }.execute()
            true
        } catch (e: Exception) {
            // Only exceptions thrown while the first request is set up reach this point.
            attach.onError()
            attach.fireOnFailed(e)
            false
        }
    }

    private fun getString(resId: Int): CharSequence {
        return mContext.getString(resId)
    }

    /**
     * Called by PermissionUtils to park a command until the permission result arrives.
     */
    override fun addCommandAfterGranted(type: Int, command: Command) {
        commandsForGranted.put(type, command)
    }

    /**
     * The command runs only if every permission was granted. An empty grantResults counts as not
     * granted. The command is removed from the queue either way, so a denial drops it.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val command = getCommandAfterGranted(requestCode) ?: return
        var granted = grantResults.isNotEmpty()
        if (granted) {
            for (i in grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    granted = false
                    break
                }
            }
        }

        if (granted) {
            command.execute()
        }
    }

    /**
     * Without a mode argument, mode 7 is used, which offers all three picture sources.
     */
    fun onMenuItemClick(item: MenuItem, folder: Int): Boolean {
        return onMenuItemClick(item.itemId, folder)
    }

    fun onMenuItemClick(iid: Int, folder: Int): Boolean {
        return onMenuItemClick(iid, folder, 7)
    }

    /**
     * Returns false for an unknown menu id so the caller can handle it. For known ids it shows a
     * dialog and returns true before the user picks. mDirId is set first, so uploads from the
     * resulting picks go to this folder.
     */
    fun onMenuItemClick(iid: Int, folder: Int, mode: Int): Boolean {
        mDirId = folder
        // Maps each dialog row index to LOCAL, CAPTURE or SPACES, because the picture dialog can
        // leave rows out.
        val list = ArrayList<Int>(3)
        when (iid) {
            R.id.audio -> {
                val actions = arrayOf(
                    getString(R.string.choose_from_device),
                    getString(R.string.music_spaces)
                )
                list.add(LOCAL)
                list.add(SPACES)
                AlertDialog.Builder(mContext, R.style.Theme_Spaces_Dialog)
                    .setIcon(R.drawable.ic_audio_dark)
                    .setTitle(R.string.music)
                    .setItems(actions) { dialog, which ->
                        when (list.get(which)) {
                            // Local picks wait for storage permission, and mFragment must not be
                            // null here. Server-side picks open without any permission check.
                            LOCAL -> {
                                PermissionUtils.doWithPermissionCheck(mFragment!!, 1,
                                    listOf("android.permission.READ_EXTERNAL_STORAGE"), this@Uploader,
                                    object : Command() {
                                        public override fun execute() {
                                            getFromLocalSpacesIntent(ACTION_GET_AUDIO, 6)
                                        }
                                    })
                            }
                            SPACES -> {
                                getFromSpacesIntent(ACTION_GET_SPACES_AUDIO, 6, folder)
                            }
                        }
                    }
                    .create().show()
            }
            R.id.video -> {
                val actions = arrayOf(
                    getString(R.string.choose_from_device),
                    getString(R.string.take_video),
                    getString(R.string.video_spaces)
                )
                list.add(LOCAL)
                list.add(CAPTURE)
                list.add(SPACES)
                AlertDialog.Builder(mContext, R.style.Theme_Spaces_Dialog)
                    .setIcon(R.drawable.ic_video_dark)
                    .setTitle(R.string.video)
                    .setItems(actions) { dialog, which ->
                        when (list.get(which)) {
                            LOCAL -> {
                                PermissionUtils.doWithPermissionCheck(mFragment!!, 1,
                                    listOf("android.permission.READ_EXTERNAL_STORAGE"), this@Uploader,
                                    object : Command() {
                                        public override fun execute() {
                                            getFromLocalSpacesIntent(ACTION_GET_VIDEO, 25)
                                        }
                                    })
                            }
                            // Video capture needs the camera permission as well as storage.
                            CAPTURE -> {
                                PermissionUtils.doWithPermissionCheck(mFragment!!, 1,
                                    listOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"),
                                    this@Uploader,
                                    object : Command() {
                                        public override fun execute() {
                                            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                                            try {
                                                val photoFile = Toolkit.createVideoFile(mContext)
                                                attachmentUri = Uri.fromFile(photoFile)
                                                val photoURI = FileProvider.getUriForFile(
                                                    mContext,
                                                    mContext.applicationContext.packageName + ".provider",
                                                    photoFile
                                                )
                                                // Asks the recorder to stop at MAX_FILE_SIZE, the
                                                // same limit upload checks for local files.
                                                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_FILE_SIZE)
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                                val resInfoList: List<ResolveInfo> = mContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                                                for (resolveInfo in resInfoList) {
                                                    val packageName = resolveInfo.activityInfo.packageName
                                                    mContext.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                                }
                                                // Capture uses startActivityForResult on the
                                                // fragment, or on the activity when there is no
                                                // fragment, not the fileUpload launcher. With
                                                // neither available, nothing is launched.
                                                if (mFragment != null) {
                                                    mFragment.startActivityForResult(intent, ACTION_TAKE_VIDEO)
                                                } else if (mContext is AppCompatActivity) {
                                                    mContext.startActivityForResult(intent, ACTION_TAKE_VIDEO)
                                                }
                                            } catch (e: IOException) {
                                                Log.e("ERROR", "file capture problem $e")
                                                e.printStackTrace()
                                            }
                                        }
                                    })
                            }
                            SPACES -> {
                                getFromSpacesIntent(ACTION_GET_SPACES_VIDEO, 25, folder)
                            }
                        }
                    }
                    .create().show()
            }
            R.id.picture -> {
                val values: MutableList<CharSequence> = ArrayList(3)
                // mode is a bit mask using the same values as LOCAL, CAPTURE and SPACES. For
                // example, mode 5 (1+4) gives the rows device and server with list [LOCAL,
                // SPACES], so row 1 maps to SPACES.
                if ((mode and 1) != 0) {
                    values.add(getString(R.string.choose_from_device))
                    list.add(LOCAL)
                }
                if ((mode and 2) != 0) {
                    values.add(getString(R.string.take_photo))
                    list.add(CAPTURE)
                }
                if ((mode and 4) != 0) {
                    values.add(getString(R.string.photo_spaces))
                    list.add(SPACES)
                }
                AlertDialog.Builder(mContext, R.style.Theme_Spaces_Dialog)
                    .setIcon(R.drawable.ic_action_device_access_camera_light)
                    .setTitle(R.string.photo)
                    .setItems(values.toTypedArray()) { dialog, which ->
                        when (list.get(which)) {
                            LOCAL -> {
                                // Picking a picture from the device asks for both storage and
                                // camera permission.
                                PermissionUtils.doWithPermissionCheck(mFragment!!, 1,
                                    listOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"),
                                    this@Uploader,
                                    object : Command() {
                                        public override fun execute() {
                                            getFromLocalSpacesIntent(ACTION_GET_PICTURE, 7)
                                        }
                                    })
                            }
                            CAPTURE -> {
                                PermissionUtils.doWithPermissionCheck(mFragment!!, 1,
                                    listOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"),
                                    this@Uploader,
                                    object : Command() {
                                        public override fun execute() {
                                            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                            try {
                                                // Same capture flow as video, except there is no
                                                // size limit and failures are only printed, not
                                                // logged.
                                                val photoFile = Toolkit.createImageFile(mContext)
                                                attachmentUri = Uri.fromFile(photoFile)
                                                val photoURI = FileProvider.getUriForFile(
                                                    mContext,
                                                    mContext.applicationContext.packageName + ".provider",
                                                    photoFile
                                                )
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                                val resInfoList: List<ResolveInfo> = mContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                                                for (resolveInfo in resInfoList) {
                                                    val packageName = resolveInfo.activityInfo.packageName
                                                    mContext.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                                }
                                                if (mFragment != null) {
                                                    mFragment.startActivityForResult(intent, ACTION_TAKE_PICTURE)
                                                } else if (mContext is AppCompatActivity) {
                                                    mContext.startActivityForResult(intent, ACTION_TAKE_PICTURE)
                                                }
                                            } catch (e: IOException) {
                                                e.printStackTrace()
                                            }
                                        }
                                    })
                            }
                            SPACES -> {
                                getFromSpacesIntent(ACTION_GET_SPACES_PICTURE, 7, folder)
                            }
                        }
                    }
                    .create().show()
            }
            R.id.file -> {
                // Labels here come from SpacesApp.s, while the other dialogs use this class's
                // getString.
                val actions = arrayOf(
                    SpacesApp.s(R.string.choose_from_device),
                    SpacesApp.s(R.string.files_spaces)
                )
                list.add(LOCAL)
                list.add(SPACES)
                AlertDialog.Builder(mContext, R.style.Theme_Spaces_Dialog)
                    .setIcon(R.drawable.ic_document_dark)
                    .setTitle(R.string.file)
                    .setItems(actions) { dialog, which ->
                        when (list.get(which)) {
                            LOCAL -> {
                                PermissionUtils.doWithPermissionCheck(mFragment!!, 1,
                                    listOf("android.permission.READ_EXTERNAL_STORAGE"), this@Uploader,
                                    object : Command() {
                                        public override fun execute() {
                                            getFromLocalSpacesIntent(ACTION_GET_FILE, 5)
                                        }
                                    })
                            }
                            SPACES -> {
                                getFromSpacesIntent(ACTION_GET_SPACES_FILE, 5, folder)
                            }
                        }
                    }
                    .create().show()
            }
            else -> {
                return false
            }
        }
        return true
    }

    /**
     * For type 5 on API levels above Q, files come from the system document picker with multiple
     * selection. Every other case uses the in-app LocalMediaPickerFragment inside WrapActivity,
     * which receives the type and limit. In both cases the request code goes along as "code".
     */
    private fun getFromLocalSpacesIntent(code: Int, type: Int) {
        var intent: Intent
        if (type == 5 && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.putExtra("code", code)
        } else {
            intent = Intent(mContext, WrapActivity::class.java)
            intent.putExtra("fragment", LocalMediaPickerFragment::class.java.name)
            val bundle = Bundle()
            bundle.putBoolean("ret", true)
            bundle.putBoolean("action_bar_hidden", true)
            bundle.putInt("type", type)
            bundle.putInt("limit", mLimit)
            intent.putExtra("extra_bundle", bundle)
            intent.putExtra("code", code)
        }
        startUpload(intent)
    }

    /**
     * Opens the in-app MediaPickerFragment for server-side content. A folder id is passed only
     * when it is positive, so 0, DIR_SS and DIR_ATT leave the picker unrestricted. Here
     * "action_bar_hidden" goes on the intent itself, not into the bundle.
     */
    private fun getFromSpacesIntent(code: Int, type: Int, folder: Int): Intent {
        val intent = Intent(mContext, WrapActivity::class.java)
        intent.putExtra("fragment", MediaPickerFragment::class.java.name)
        intent.putExtra("action_bar_hidden", true)
        val bundle = Bundle()
        bundle.putBoolean("ret", true)
        bundle.putInt("type", type)
        if (folder > 0) {
            bundle.putInt("id", folder)
        }
        bundle.putInt("limit", mLimit)
        intent.putExtra("extra_bundle", bundle)
        intent.putExtra("code", code)
        startUpload(intent)
        return intent
    }

    /**
     * Launches through the host fragment's fileUpload launcher, so results return to that
     * fragment. Any other host, or no fragment at all, throws a plain Exception instead of
     * launching.
     */
    private fun startUpload(intent: Intent) {
        if ((mFragment == null || mFragment !is TextareaFragment) && mFragment !is TalkControlFragment) {
            throw Exception("NEED UPLOAD FRAGMENT")
        }
        if (mFragment is TextareaFragment) {
            mFragment.fileUpload.launch(intent)
        } else if (mFragment is TalkControlFragment) {
            mFragment.fileUpload.launch(intent)
        } else {
            throw Exception("BAD UPLOAD FRAGMENT")
        }
    }

    companion object {
        /**
         * 200 MiB, which is 209,715,200 bytes.
         */
        const val MAX_FILE_SIZE = 200L * 1024 * 1024
        /**
         * LOCAL, CAPTURE and SPACES double as the bits of onMenuItemClick's mode mask.
         */
        const val LOCAL = 1
        const val CAPTURE = 2
        const val SPACES = 4
        /**
         * The folder constants are negative so they cannot collide with real folder ids, which are
         * sent only when they are above -1.
         */
        const val DIR_SS = -1
        const val DIR_ATT = -2
        /**
         * The 1000–1009 request codes are carried as "code" and matched again in parseAttachment
         * to choose the attachment type and the handling branch.
         */
        const val ACTION_GET_PICTURE = 1000
        private const val HASH = 999
        private const val ACTION_TAKE_PICTURE = 1001
        private const val ACTION_GET_FILE = 1002
        private const val ACTION_TAKE_VIDEO = 1003
        private const val ACTION_GET_VIDEO = 1004
        private const val ACTION_GET_AUDIO = 1005
        private const val ACTION_GET_SPACES_PICTURE = 1006
        private const val ACTION_GET_SPACES_FILE = 1007
        private const val ACTION_GET_SPACES_VIDEO = 1008
        private const val ACTION_GET_SPACES_AUDIO = 1009
        /**
         * Prefix for the per-upload request tag, followed by an id from UploadID.
         */
        var UPLOAD_TAG = "UPLOAD_TEMP"
    }
}
