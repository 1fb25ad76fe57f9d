/*
 * A subscription row keyed by (userId, listType, id), so one id can appear once in each list type;
 * data is an opaque blob.
 */
package com.mt.app.spaces.room

import androidx.room.Entity

@Entity(tableName = "lenta_subscribe_entity", primaryKeys = ["userId", "listType", "id"])
class LentaSubscribeEntity(
        @JvmField var userId: Long = 0,
        @JvmField var listType: Int = 0,
        @JvmField var id: Long = 0,
        @JvmField var authorType: Int = 0,
        @JvmField var data: ByteArray = ByteArray(0)
)
