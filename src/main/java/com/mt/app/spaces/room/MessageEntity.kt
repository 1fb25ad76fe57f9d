/*
 * A message row keyed by (tableNumber, id) and linked to a contact through contactId. date orders
 * pages, and favourite, inGarbage and tmp drive the DAO's filtered reads and two-step garbage
 * removal. data holds an opaque blob.
 */
package com.mt.app.spaces.room

import androidx.room.Entity

@Entity(tableName = "message_entity", primaryKeys = ["tableNumber", "id"])
class MessageEntity(
        @JvmField var tableNumber: Int = 0,
        @JvmField var id: Long = 0,
        @JvmField var contactId: Long = 0,
        @JvmField var date: Int = 0,
        @JvmField var data: ByteArray = ByteArray(0),
        @JvmField var received: Boolean = false,
        @JvmField var notRead: Boolean = false,
        @JvmField var favourite: Boolean = false,
        @JvmField var inGarbage: Boolean = false,
        @JvmField var tmp: Boolean = false
)
