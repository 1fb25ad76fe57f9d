/*
 * Serves journal records per (userId, tableNumber), paged by descending sort value. Reads can
 * narrow by a filter bitmask and by answer value. Rows with answer 1 or 7 are the set that
 * getUnreadRecords returns and that clearNew rewrites to 3. The delete and clear calls take the
 * same scoping as the readers, so each view has a matching bulk call.
 */
package com.mt.app.spaces.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface JournalRecordDao {
    @Transaction
    @Query("select id, userId, mode, sort, filter, data, answer, 0 as tableNumber from journal_record_entity where userId = :userId and tableNumber = :tableNumber order by sort desc limit :limit offset :offset")
    fun getRecords(userId: Long, tableNumber: Int, offset: Int, limit: Int): List<JournalRecordEntity>

    /**
     * The condition filter & :filter keeps rows that share any bit with the mask. With mask 6, a
     * stored filter of 2 gives 2 and matches, while a stored 1 gives 0 and is skipped.
     */
    @Transaction
    @Query("select id, userId, mode, sort, filter, data, answer, 0 as tableNumber from journal_record_entity where userId = :userId and tableNumber = :tableNumber and filter & :filter order by sort desc limit :limit offset :offset")
    fun getRecordsFiltered(userId: Long, tableNumber: Int, filter: Int, offset: Int, limit: Int): List<JournalRecordEntity>

    @Transaction
    @Query("select id, userId, mode, sort, filter, data, answer, 0 as tableNumber from journal_record_entity where userId = :userId and tableNumber = :tableNumber and answer in (1, 7) order by sort desc limit :limit offset :offset")
    fun getUnreadRecords(userId: Long, tableNumber: Int, offset: Int, limit: Int): List<JournalRecordEntity>

    @Transaction
    @Query("select id, userId, mode, sort, filter, data, answer, 0 as tableNumber from journal_record_entity where userId = :userId and tableNumber = :tableNumber and filter & :filter and answer in (1, 7) order by sort desc limit :limit offset :offset")
    fun getUnreadRecordsFiltered(userId: Long, tableNumber: Int, filter: Int, offset: Int, limit: Int): List<JournalRecordEntity>

    /**
     * Narrows to answer 7 alone, which is a subset of what getUnreadRecords returns for the same
     * user and table.
     */
    @Transaction
    @Query("select id, userId, mode, sort, filter, data, answer, 0 as tableNumber from journal_record_entity where userId = :userId and tableNumber = :tableNumber and answer = 7 order by sort desc limit :limit offset :offset")
    fun getShutupedRecords(userId: Long, tableNumber: Int, offset: Int, limit: Int): List<JournalRecordEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(records: List<JournalRecordEntity>)

    /**
     * Removes every record of one user in one table; deleteAllFiltered removes only those whose
     * filter shares a bit with the mask.
     */
    @Query("delete from journal_record_entity where userId = :userId and tableNumber = :tableNumber")
    fun deleteAll(userId: Int, tableNumber: Int)

    @Query("delete from journal_record_entity where userId = :userId and tableNumber = :tableNumber and filter & :filter")
    fun deleteAllFiltered(userId: Int, tableNumber: Int, filter: Int)

    @Delete
    fun delete(record: JournalRecordEntity)

    @Update
    fun update(record: JournalRecordEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(record: JournalRecordEntity)

    /**
     * Rewrites answer 1 and 7 to 3, so those records drop out of later getUnreadRecords and
     * getShutupedRecords results.
     */
    @Query("update journal_record_entity set answer = 3 where userId = :userId and tableNumber = :tableNumber and answer in (1,7)")
    fun clearNew(userId: Int, tableNumber: Int)

    @Query("update journal_record_entity set answer = 3 where userId = :userId and tableNumber = :tableNumber and filter & :filter and answer in (1,7)")
    fun clearNewFiltered(userId: Int, tableNumber: Int, filter: Int)

    /**
     * Matches on tableNumber and id only, so matching records of every userId are removed.
     */
    @Query("delete from journal_record_entity where tableNumber = :tableNumber and id in (:ids)")
    fun deleteRecordsByIds(tableNumber: Int, ids: List<Int>)
}
