package com.mt.app.spaces.room

import androidx.room.Entity

/**
 * userId is part of the key, so each user keeps a separate copy of a record id per tableNumber.
 */
@Entity(tableName = "journal_record_entity", primaryKeys = ["userId", "tableNumber", "id"])
class JournalRecordEntity(
        var tableNumber: Int,
        var id: Long,
        var userId: Long,
        var mode: Int,
        var sort: Int,
        var filter: Int,
        var answer: Int,
        var data: ByteArray
)
