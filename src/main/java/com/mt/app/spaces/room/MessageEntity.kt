package com.mt.app.spaces.room

import androidx.room.Entity

/**
 * Booleans are stored as 0/1 integers, and the DAO queries compare against those numbers directly.
 */
@Entity(tableName = "message_entity", primaryKeys = ["tableNumber", "id"])
class MessageEntity(
        var tableNumber: Int,
        var id: Long,
        var contactId: Long,
        var date: Int,
        var data: ByteArray,
        var received: Boolean,
        var notRead: Boolean,
        var favourite: Boolean,
        var inGarbage: Boolean,
        var tmp: Boolean
)
