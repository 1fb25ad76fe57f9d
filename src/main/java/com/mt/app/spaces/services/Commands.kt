/*
 * Maps numeric push command codes to handler objects through one shared instance; codes without a
 * handler return null.
 */
package com.mt.app.spaces.services

import com.mt.app.spaces.notification.GCM.GCMCommandInterface
import com.mt.app.spaces.notification.GCM.commands.LentaPopularCommand
import com.mt.app.spaces.notification.GCM.commands.LogoutCommand
import com.mt.app.spaces.notification.GCM.commands.MessageReceiveCommand
import com.mt.app.spaces.notification.GCM.commands.NotificationSendCommand
import com.mt.app.spaces.notification.GCM.commands.SyncContactStatusChangeCommand
import com.mt.app.spaces.notification.GCM.commands.TopCounterUpdateCommand

/**
 * The single INSTANCE builds one handler per code, so every lookup returns the same shared handler
 * object.
 */
class Commands private constructor() {
    private val GCMCommand: MutableMap<Int, GCMCommandInterface?>

    init {
        GCMCommand = HashMap()
        GCMCommand[1] = MessageReceiveCommand()
        GCMCommand[20] = NotificationSendCommand()
        GCMCommand[21] = TopCounterUpdateCommand()
        GCMCommand[30] = LogoutCommand()
        GCMCommand[46] = LentaPopularCommand()
        GCMCommand[47] = SyncContactStatusChangeCommand()
    }

    /**
     * For example, processGCM(30) returns the LogoutCommand instance and processGCM(2) returns
     * null.
     */
    fun processGCM(act: Int): GCMCommandInterface? {
        return GCMCommand[act]
    }

    companion object {
        val INSTANCE = Commands()
    }
}
