package com.mt.app.spaces.interfaces

import android.util.SparseArray
import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.classes.base.Command

/**
 * Base of every screen. PermissionUtils stores here the command that waits for a permission
 * request; the screen's onRequestPermissionsResult takes it back by the request code and runs it
 * when the permission was granted.
 */
abstract class PermissionProcessingActivity : AppCompatActivity(), PermissionProcessor {
    private val mCommandsAfterGranted = SparseArray<Command>()

    override fun addCommandAfterGranted(requestCode: Int, command: Command) {
        mCommandsAfterGranted.put(requestCode, command)
    }

    /**
     * The command is removed, so it runs at most once per request.
     */
    fun getCommandAfterGranted(requestCode: Int): Command? {
        val command: Command? = mCommandsAfterGranted.get(requestCode)
        mCommandsAfterGranted.remove(requestCode)
        return command
    }
}
