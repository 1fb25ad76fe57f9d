/*
 * Stores lenta objects per userId and tableNumber and reads them in pages ordered by descending
 * id. Readers filter by sortValue or by real author. Every delete is confined to rows with userId
 * 0, so rows stored under other userIds are untouched by these calls.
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
interface LentaObjectDao {
    /**
     * Selects the literal 0 as userId, so returned entities carry userId 0 regardless of the
     * stored owner; sortValue must match exactly.
     */
    @Transaction
    @Query("select id, tableNumber, sortValue, data, listType, listId, realAuthorId, realAuthorType, authorId, authorType, 0 as userId from lenta_object_entity where userId = :userId and sortValue = :sort order by id desc limit :limit offset :offset")
    fun getObjects(userId: Long, sort: Int, offset: Int, limit: Int): List<LentaObjectEntity>

    /**
     * Matches on realAuthorType and realAuthorId; authorType and authorId play no part in the
     * filter.
     */
    @Transaction
    @Query("select id, tableNumber, sortValue, data, listType, listId, realAuthorId, realAuthorType, authorId, authorType, 0 as userId from lenta_object_entity where userId = :userId and realAuthorType = :authorType and realAuthorId = :authorId order by id desc limit :limit offset :offset")
    fun getAuthorObjects(userId: Long, authorType: Int, authorId: Long, offset: Int, limit: Int): List<LentaObjectEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(objects: List<LentaObjectEntity>)

    @Update
    fun update(`object`: LentaObjectEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(`object`: LentaObjectEntity)

    @Delete
    fun delete(`object`: LentaObjectEntity)

    /**
     * Clears only rows with userId 0, across all tables and authors.
     */
    @Query("delete from lenta_object_entity where userId = 0")
    fun deleteAll()

    @Query("delete from lenta_object_entity where userId = 0 and realAuthorType = :authorType and realAuthorId = :authorId")
    fun deleteAuthorObjects(authorType: Int, authorId: Long)

    /**
     * Removes one object by id and tableNumber, among rows with userId 0 only.
     */
    @Query("delete from lenta_object_entity where userId = 0 and id = :nid and tableNumber = :tableNumber")
    fun deleteInAllList(nid: Int, tableNumber: Long)

    @Query("delete from lenta_object_entity where userId = 0 and tableNumber = :tableNumber and id in (:ids)")
    fun deleteObjectsByIds(tableNumber: Int, ids: List<Int>)

    /**
     * Works like deleteAuthorObjects but is limited to rows with listType 2.
     */
    @Query("delete from lenta_object_entity where userId = 0 and listType = 2 and realAuthorId = :authorId AND realAuthorType = :authorType")
    fun deleteSubscribeObjects(authorType: Int, authorId: Long)
}
