/*
 * Keeps subscription entries per userId and listType, paged by descending id and replaced on key
 * conflict.
 */
package com.mt.app.spaces.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface LentaSubscribeDao {
    /**
     * Names every column explicitly and returns rows of a single (userId, listType) pair.
     */
    @Query("select id, userId, listType, authorType, data from lenta_subscribe_entity where userId = :userId and listType = :listType order by id desc limit :limit offset :offset")
    fun getSubscribes(userId: Long, listType: Int, offset: Int, limit: Int): List<LentaSubscribeEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(subscribes: List<LentaSubscribeEntity>)

    @Update
    fun update(subscribe: LentaSubscribeEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(subscribe: LentaSubscribeEntity)

    @Delete
    fun delete(subscribe: LentaSubscribeEntity)

    /**
     * Because listType is not in the condition, this removes the id from every list type stored
     * under userId 0.
     */
    @Query("delete from lenta_subscribe_entity where userId = 0 and id = :nid")
    fun deleteInAllList(nid: Int)
}
