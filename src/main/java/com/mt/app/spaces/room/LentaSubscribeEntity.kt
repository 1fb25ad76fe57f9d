package com.mt.app.spaces.room

import androidx.room.Entity

/**
 * The same id can be stored once per user and listType.
 */
@Entity(tableName = "lenta_subscribe_entity", primaryKeys = ["userId", "listType", "id"])
class LentaSubscribeEntity(
        var userId: Long,
        var listType: Int,
        var id: Long,
        var authorType: Int,
        var data: ByteArray
)
