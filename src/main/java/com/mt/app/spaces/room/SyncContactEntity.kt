package com.mt.app.spaces.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id alone is the key, so a REPLACE insert with an existing id overwrites that row.
 */
@Entity(tableName = "sync_contact_entity")
class SyncContactEntity(
        @PrimaryKey
        var id: Long,
        var priority: Int,
        var seen: Boolean,
        var data: ByteArray
)
