/*
 * A journal record keyed by (userId, tableNumber, id). sort orders pages, filter is a bitmask
 * tested with &, answer selects the unread set, and data is an opaque blob. @JvmField exposes each
 * property as a plain Java field.
 */
package com.mt.app.spaces.room

import androidx.room.Entity

@Entity(tableName = "journal_record_entity", primaryKeys = ["userId", "tableNumber", "id"])
class JournalRecordEntity(
        @JvmField var tableNumber: Int = 0,
        @JvmField var id: Long = 0,
        @JvmField var userId: Long = 0,
        @JvmField var mode: Int = 0,
        @JvmField var sort: Int = 0,
        @JvmField var filter: Int = 0,
        @JvmField var answer: Int = 0,
        @JvmField var data: ByteArray = ByteArray(0)
)
