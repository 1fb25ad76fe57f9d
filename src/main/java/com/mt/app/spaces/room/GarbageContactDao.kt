/*
 * Follows the same access pattern as ContactDao, but over garbage_contact_entity: rows are scoped
 * by tableNumber, paged newest mTime first and replaced on key conflict.
 */
package com.mt.app.spaces.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface GarbageContactDao {
    /**
     * The two list readers return ContactEntity objects built from garbage_contact_entity rows;
     * both entity classes declare the same columns.
     */
    @Query("select * from garbage_contact_entity where tableNumber = :tableNumber order by mTime desc limit :limit offset :offset")
    fun getContacts(tableNumber: Int, offset: Int, limit: Int): List<ContactEntity>

    @Query("select * from garbage_contact_entity where tableNumber = :tableNumber and id in (:ids)")
    fun getContactsByIds(tableNumber: Int, ids: List<Int>): List<ContactEntity>

    @Query("select * from garbage_contact_entity where tableNumber = :tableNumber and id = :nid")
    fun getContact(nid: Long, tableNumber: Int): GarbageContactEntity

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(contacts: List<GarbageContactEntity>)

    /**
     * The where 1 clause empties the whole table across every tableNumber.
     */
    @Query("delete from garbage_contact_entity where 1")
    fun deleteAll()

    @Update
    fun update(contact: GarbageContactEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(contact: GarbageContactEntity)

    @Delete
    fun delete(contact: GarbageContactEntity)

    @Delete
    fun delete(contact: List<GarbageContactEntity>)

    /**
     * Deletes only within the given tableNumber; ids that are not stored are ignored.
     */
    @Query("delete from garbage_contact_entity where tableNumber = :tableNumber and id in (:ids)")
    fun deleteContactsByIds(tableNumber: Int, ids: List<Int>)
}
