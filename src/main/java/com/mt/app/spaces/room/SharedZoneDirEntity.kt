/*
 * A directory row keyed by (id, parentDir), so the same id may be stored under more than one
 * parent; data is an opaque blob.
 */
package com.mt.app.spaces.room

import androidx.room.Entity

@Entity(tableName = "shared_zone_dir_entity", primaryKeys = ["id", "parentDir"])
class SharedZoneDirEntity(
        @JvmField var id: Long = 0,
        @JvmField var parentDir: Long = 0,
        @JvmField var data: ByteArray = ByteArray(0)
)
