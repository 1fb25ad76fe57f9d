/*
 * Caches shared zone directories by parent: it reads all children of one parentDir and replaces
 * entries on key conflict.
 */
package com.mt.app.spaces.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface SharedZoneDao {
    @Query("select id, parentDir, data from shared_zone_dir_entity where parentDir = :parentDir")
    fun getDirectories(parentDir: Long): List<SharedZoneDirEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(objects: List<SharedZoneDirEntity>)

    @Update
    fun update(`object`: SharedZoneDirEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(`object`: SharedZoneDirEntity)

    @Delete
    fun delete(`object`: SharedZoneDirEntity)

    @Delete
    fun delete(objects: List<SharedZoneDirEntity>)

    /**
     * Matches on id alone, so an id stored under several parents is removed from each of them.
     */
    @Query("delete from shared_zone_dir_entity where id in (:ids)")
    fun deleteDirectories(ids: List<Int>)
}
