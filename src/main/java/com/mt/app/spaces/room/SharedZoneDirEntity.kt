package com.mt.app.spaces.room

import androidx.room.Entity

/**
 * The key pairs id with parentDir, so one id may appear under several parents.
 */
@Entity(tableName = "shared_zone_dir_entity", primaryKeys = ["id", "parentDir"])
class SharedZoneDirEntity(
        var id: Long,
        var parentDir: Long,
        var data: ByteArray
)
