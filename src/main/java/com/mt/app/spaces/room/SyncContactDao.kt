/*
 * Tracks contacts for sync with a seen flag. getNew and newCount cover the unseen rows, updateSeen
 * flips chosen ids to seen, and deleteAllExcept prunes every row outside a kept id list.
 */
package com.mt.app.spaces.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface SyncContactDao {
    /**
     * seen is stored as 0 or 1, so ascending order lists unseen rows before seen ones; no order is
     * set within each group.
     */
    @Query("select * from sync_contact_entity order by seen ASC")
    fun getOld(): List<SyncContactEntity>

    @Query("select * from sync_contact_entity where seen = 0 order by priority desc")
    fun getNew(): List<SyncContactEntity>

    @Query("select * from sync_contact_entity where id = :id")
    fun getById(id: Long): SyncContactEntity

    @Query("select count(*) from sync_contact_entity where seen = 0")
    fun newCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(contacts: List<SyncContactEntity>)

    /**
     * Removes every row whose id is absent from ids; an empty list makes the not in test true for
     * all rows and empties the table.
     */
    @Query("delete from sync_contact_entity where id not in (:ids)")
    fun deleteAllExcept(ids: List<Int>)

    /**
     * Ids that are not stored are ignored, and rows that are already seen stay seen.
     */
    @Query("update sync_contact_entity set seen = 1 where id in (:ids)")
    fun updateSeen(ids: Set<Int>)

    @Query("delete from sync_contact_entity where 1")
    fun deleteAll()

    @Update
    fun update(contact: SyncContactEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(contact: SyncContactEntity)

    @Delete
    fun delete(contact: SyncContactEntity)

    @Delete
    fun delete(contact: List<SyncContactEntity>)
}
