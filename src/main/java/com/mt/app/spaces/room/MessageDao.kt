/*
 * Manages messages per contact within a tableNumber, paged newest date first. Deletion takes two
 * steps: a swap call sets inGarbage and stores its delete argument in tmp, and deleteGarbage later
 * removes only garbage rows whose tmp is 1. The Boolean flags are stored as 0 and 1, and the
 * queries compare them directly.
 */
package com.mt.app.spaces.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface MessageDao {

    @Query("select * from message_entity where tableNumber = :tableNumber and contactId = :contactId order by date desc limit :limit offset :offset")
    fun getMessages(contactId: Long, tableNumber: Int, offset: Int, limit: Int): List<MessageEntity>

    @Query("select * from message_entity where tableNumber = :tableNumber and contactId = :contactId and favourite = 1 order by date desc limit :limit offset :offset")
    fun getFavouriteMessages(contactId: Long, tableNumber: Int, offset: Int, limit: Int): List<MessageEntity>

    @Query("select * from message_entity where tableNumber = :tableNumber and contactId = :contactId and inGarbage = 1 order by date desc limit :limit offset :offset")
    fun getGarbageMessages(contactId: Long, tableNumber: Int, offset: Int, limit: Int): List<MessageEntity>

    /**
     * Has no tableNumber condition, so it returns the newest garbage message for this contact id
     * across all tables.
     */
    @Query("select * from message_entity where contactId = :contactId and inGarbage = 1 order by date desc limit 1")
    fun getLastGarbageMessage(contactId: Long): MessageEntity

    /**
     * Also has no tableNumber condition: it returns the newest message for the contact id in any
     * table, in garbage or not.
     */
    @Query("select * from message_entity where contactId = :contactId order by date desc limit 1")
    fun getLastMessage(contactId: Long): MessageEntity

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(messages: List<MessageEntity>)

    @Update
    fun update(message: MessageEntity)

    @Delete
    fun delete(message: MessageEntity)

    /**
     * Passing delete 1 marks every message of the contact for later removal by deleteGarbage;
     * passing 0 moves them to garbage but keeps them through that call.
     */
    @Query("update message_entity set inGarbage = 1, tmp = :delete where tableNumber = :tableNumber and contactId = :contactId")
    fun swapContactMessagesToGarbage(contactId: Long, tableNumber: Int, delete: Int)

    @Query("delete from message_entity where tableNumber = :tableNumber and contactId = :contactId")
    fun fullDeleteContactMessages(contactId: Long, tableNumber: Int)

    /**
     * Messages that are in garbage or marked favourite are kept; only plain messages of the
     * contact are removed.
     */
    @Query("delete from message_entity where tableNumber = :tableNumber and contactId = :contactId and inGarbage = 0 and favourite = 0")
    fun clearContact(contactId: Long, tableNumber: Int)

    @Query("update message_entity set inGarbage = 1, tmp = :delete where tableNumber = :tableNumber and id = :messageId")
    fun swapMessageToGarbage(messageId: Long, tableNumber: Int, delete: Int)

    /**
     * Removes only rows swapped with delete 1; garbage rows with tmp 0 remain.
     */
    @Query("delete from message_entity where tableNumber = :tableNumber and tmp = 1 and inGarbage = 1")
    fun deleteGarbage(tableNumber: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(message: MessageEntity)

    @Query("delete from message_entity where tableNumber = :tableNumber and id in (:ids)")
    fun deleteByIds(ids: List<Int>, tableNumber: Int)

    /**
     * Reads favourites from every table and contact, newest date first.
     */
    @Query("select * from message_entity where favourite = 1 order by date desc limit :limit offset :offset")
    fun getLastFavourites(offset: Int, limit: Int): List<MessageEntity>
}
