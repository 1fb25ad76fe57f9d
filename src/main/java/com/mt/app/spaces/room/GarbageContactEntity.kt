package com.mt.app.spaces.room

import androidx.room.Entity

@Entity(tableName = "garbage_contact_entity", primaryKeys = ["tableNumber", "id"])
class GarbageContactEntity(
        var tableNumber: Int,
        var id: Long,
        var contactType: Int,
        var mTime: Int,
        var data: ByteArray
)
