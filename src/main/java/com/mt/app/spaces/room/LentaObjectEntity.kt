/*
 * A lenta object row keyed by (userId, tableNumber, id) with an opaque data blob. It records both
 * a real author pair and an author pair; the DAO reads and deletes by the real author pair, and
 * lists rows by sortValue or listType.
 */
package com.mt.app.spaces.room

import androidx.room.Entity

@Entity(tableName = "lenta_object_entity", primaryKeys = ["userId", "tableNumber", "id"])
class LentaObjectEntity(
        @JvmField var tableNumber: Int = 0,
        @JvmField var id: Long = 0,
        @JvmField var userId: Long = 0,
        @JvmField var sortValue: Int = 0,
        @JvmField var listType: Int = 0,
        @JvmField var listId: Int = 0,
        @JvmField var realAuthorType: Int = 0,
        @JvmField var realAuthorId: Long = 0,
        @JvmField var authorType: Int = 0,
        @JvmField var authorId: Long = 0,
        @JvmField var data: ByteArray = ByteArray(0)
)
