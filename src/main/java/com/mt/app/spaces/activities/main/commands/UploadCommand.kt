/*
 * Each execution creates a new UploadHandler and registers it on the activity with
 * setUploadHandler before openFileChooser launches any picker, passing on the callback, accept
 * type and capture value unchanged.
 */
package com.mt.app.spaces.activities.main.commands

import android.net.Uri
import android.webkit.ValueCallback
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.activities.main.UploadHandler
import com.mt.app.spaces.classes.base.Command

class UploadCommand(
    var activity: MainActivity,
    var callback: ValueCallback<Array<Uri>>,
    var acceptType: String,
    var capture: String,
) :
    Command() {

    override fun execute() {
        val uploadHandler = UploadHandler(activity)
        activity.setUploadHandler(uploadHandler)
        return uploadHandler.openFileChooser(callback, acceptType, capture)
    }
}
