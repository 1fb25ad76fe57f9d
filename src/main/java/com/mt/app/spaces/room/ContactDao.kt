/*
 * Reads and writes contact_entity rows scoped by tableNumber, so several independent contact lists
 * share one table. Paged reads go newest mTime first, and inserts replace any row that has the
 * same key.
 */
package com.mt.app.spaces.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ContactDao {

    /**
     * Pages one contactType within one table, newest mTime first: offset 20 with limit 20 returns
     * the 21st to 40th matching rows.
     */
    @Query("select * from contact_entity where tableNumber = :tableNumber and contactType = :contactType order by mTime desc limit :limit offset :offset")
    fun getContacts(tableNumber: Int, contactType: Int, offset: Int, limit: Int): List<ContactEntity>

    @Query("select * from contact_entity where tableNumber = :tableNumber and id in (:ids)")
    fun getContactsByIds(tableNumber: Int, ids: List<Int>): List<ContactEntity>

    @Query("select * from contact_entity where tableNumber = :tableNumber and id = :nid")
    fun getContact(nid: Long, tableNumber: Int): ContactEntity

    /**
     * REPLACE deletes any row with the same (tableNumber, id) before inserting, so re-inserting a
     * contact overwrites the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(contacts: List<ContactEntity>)

    /**
     * The where 1 clause matches every row, so contacts of every tableNumber are removed, not just
     * one table's.
     */
    @Query("delete from contact_entity where 1")
    fun deleteAll()

    @Update
    fun update(contact: ContactEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(contact: ContactEntity)

    @Delete
    fun delete(contact: ContactEntity)

    @Delete
    fun delete(contact: List<ContactEntity>)

    @Query("delete from contact_entity where tableNumber = :tableNumber and id in (:ids)")
    fun deleteContactsByIds(tableNumber: Int, ids: List<Int>)
}
