package com.mt.app.spaces.room

import androidx.room.Entity

/**
 * realAuthor and author pairs are stored separately, and queries filter on them independently.
 */
@Entity(tableName = "lenta_object_entity", primaryKeys = ["userId", "tableNumber", "id"])
class LentaObjectEntity(
        var tableNumber: Int,
        var id: Long,
        var userId: Long,
        var sortValue: Int,
        var listType: Int,
        var listId: Int,
        var realAuthorType: Int,
        var realAuthorId: Long,
        var authorType: Int,
        var authorId: Long,
        var data: ByteArray
)
