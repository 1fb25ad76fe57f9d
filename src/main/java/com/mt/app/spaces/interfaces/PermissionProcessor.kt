package com.mt.app.spaces.interfaces

import com.mt.app.spaces.classes.base.Command

/**
 * Keeps a command to run when the permission request with requestCode is answered.
 */
interface PermissionProcessor {
    fun addCommandAfterGranted(requestCode: Int, command: Command)
}
