/*
 * Declares the Room database over eight tables, one per entity class, and exposes one DAO accessor
 * per table. Room generates the concrete subclass and the accessor bodies. The schema is version 1
 * with schema export off, so no schema JSON is written.
 */
package com.mt.app.spaces.room

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [ContactEntity::class, MessageEntity::class, LentaObjectEntity::class, LentaSubscribeEntity::class, GarbageContactEntity::class, SyncContactEntity::class, JournalRecordEntity::class, SharedZoneDirEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun messageDao(): MessageDao
    abstract fun lentaObjectDao(): LentaObjectDao
    abstract fun lentaSubscribeDao(): LentaSubscribeDao
    abstract fun contactGarbageDao(): GarbageContactDao
    abstract fun syncContactDao(): SyncContactDao
    abstract fun journalRecordDao(): JournalRecordDao
    abstract fun sharedZoneDao(): SharedZoneDao
}
