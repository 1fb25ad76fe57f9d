/*
 * A sync contact row keyed by id alone: priority orders unseen rows in getNew, seen is set by
 * updateSeen, and data is an opaque blob.
 */
package com.mt.app.spaces.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_contact_entity")
class SyncContactEntity(
        @PrimaryKey
        @JvmField var id: Long = 0,
        @JvmField var priority: Int = 0,
        @JvmField var seen: Boolean = false,
        @JvmField var data: ByteArray = ByteArray(0)
)
