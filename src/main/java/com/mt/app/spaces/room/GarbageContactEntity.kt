/*
 * A garbage contact row with the same columns and (tableNumber, id) key as ContactEntity, kept in
 * its own table.
 */
package com.mt.app.spaces.room

import androidx.room.Entity

@Entity(tableName = "garbage_contact_entity", primaryKeys = ["tableNumber", "id"])
class GarbageContactEntity(
        var tableNumber: Int = 0,
        var id: Long = 0,
        var contactType: Int = 0,
        var mTime: Int = 0,
        var data: ByteArray = ByteArray(0)
)
