/*
 * Runs a command only once every listed permission is granted. If any permission is missing, the
 * command is stored with the processor under the request code and all the permissions are
 * requested; otherwise it executes at once. An empty permission list therefore executes
 * immediately.
 */
package com.mt.app.spaces.classes

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.interfaces.PermissionProcessingActivity
import com.mt.app.spaces.interfaces.PermissionProcessor

object PermissionUtils {

    fun doWithPermissionCheck(
        activity: PermissionProcessingActivity,
        requestCode: Int,
        permissions: List<String>,
        command: Command
    ) {
        // The activity is cast to both Context and Activity, so the implementation must be an
        // Activity.
        if (permissions.any { ContextCompat.checkSelfPermission(activity as Context, it) != PackageManager.PERMISSION_GRANTED }) {
            activity.addCommandAfterGranted(requestCode, command)
            ActivityCompat.requestPermissions(activity as Activity, permissions.toTypedArray(), requestCode)
        } else {
            command.execute()
        }
    }

    @JvmStatic
    fun doWithPermissionCheck(
        fragment: Fragment,
        requestCode: Int,
        permissions: List<String>,
        processor: PermissionProcessor,
        command: Command
    ) {
        // requireContext throws if the fragment is not attached.
        if (permissions.any { ContextCompat.checkSelfPermission(fragment.requireContext(), it) != PackageManager.PERMISSION_GRANTED }) {
            processor.addCommandAfterGranted(requestCode, command)
            fragment.requestPermissions(permissions.toTypedArray(), requestCode)
        } else {
            command.execute()
        }
    }
}
