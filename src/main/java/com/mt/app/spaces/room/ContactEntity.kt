/*
 * A contact row keyed by (tableNumber, id), holding an opaque data blob and the mTime value used
 * to order pages.
 */
package com.mt.app.spaces.room

import androidx.room.Entity

@Entity(tableName = "contact_entity", primaryKeys = ["tableNumber", "id"])
class ContactEntity(
        var tableNumber: Int = 0,
        var id: Long = 0,
        var contactType: Int = 0,
        var mTime: Int = 0,
        var data: ByteArray = ByteArray(0)
)
