package com.mt.app.spaces.room

import androidx.room.Entity

/**
 * The same id may exist once per tableNumber. data is kept as an opaque blob.
 */
@Entity(tableName = "contact_entity", primaryKeys = ["tableNumber", "id"])
class ContactEntity(
        var tableNumber: Int,
        var id: Long,
        var contactType: Int,
        var mTime: Int,
        var data: ByteArray
)
