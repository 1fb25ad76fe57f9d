/*
 * Implements MessageDao on Room for the spaces_messages table, where a row is addressed by the
 * pair nid and table_number. Writes go through three entity adapters (insert-or-replace, delete by
 * key, full-row update) and five reusable statements that set or purge the in_garbage flag. Every
 * write method first asserts it is not inside a suspending transaction, then runs its statement
 * inside its own transaction that commits only if no exception escapes. Reads bind a pooled
 * RoomSQLiteQuery, copy each cursor row column by column into a new MessageEntity (0/1 integers
 * back to booleans, nullable blob for data), and close the cursor and release the query in
 * finally.
 */
package com.mt.app.spaces.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MessageDao_Impl implements MessageDao {
  /**
   * Database that compiles every statement here and owns the transactions that wrap all writes;
   * each adapter and shared statement is built against it.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole entities with INSERT OR REPLACE, so an insert that collides with an existing key
   * overwrites that row instead of failing.
   */
  private final EntityInsertionAdapter<MessageEntity> __insertionAdapterOfMessageEntity;

  /**
   * Deletes by key only: the delete query reads just id and tableNumber from the passed entity, so
   * its other fields do not affect which row goes.
   */
  private final EntityDeletionOrUpdateAdapter<MessageEntity> __deletionAdapterOfMessageEntity;

  /**
   * Rewrites all ten columns of the row found by id and tableNumber; UPDATE OR ABORT makes a
   * constraint conflict abort the statement.
   */
  private final EntityDeletionOrUpdateAdapter<MessageEntity> __updateAdapterOfMessageEntity;

  /**
   * Each SharedSQLiteStatement compiles its query once and hands it out through acquire(); callers
   * must release() it afterwards so the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfSwapContactMessagesToGarbage;

  private final SharedSQLiteStatement __preparedStmtOfSwapMessageToGarbage;

  private final SharedSQLiteStatement __preparedStmtOfDeleteGarbage;

  private final SharedSQLiteStatement __preparedStmtOfFullDeleteContactMessages;

  private final SharedSQLiteStatement __preparedStmtOfClearContact;

  public MessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessageEntity = new EntityInsertionAdapter<MessageEntity>(__db) {
      @Override
      public String createQuery() {
        // Column order here must match the bind indexes 1 to 10 in bind() below; reordering one
        // without the other stores values in the wrong columns.
        return "INSERT OR REPLACE INTO `spaces_messages` (`nid`,`table_number`,`contact_id`,`date`,`received`,`favourite`,`in_garbage`,`tmp`,`not_read`,`data`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      // Booleans are stored as integers, so for example received = true binds 1 and false binds 0;
      // id, tableNumber, contactId and date are bound as longs.
      @Override
      public void bind(SupportSQLiteStatement stmt, MessageEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.tableNumber);
        stmt.bindLong(3, value.contactId);
        stmt.bindLong(4, value.date);
        final int _tmp;
        _tmp = value.received ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.favourite ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.inGarbage ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.tmp ? 1 : 0;
        stmt.bindLong(8, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.notRead ? 1 : 0;
        stmt.bindLong(9, _tmp_4);
        // A null payload is written as SQL NULL through bindNull rather than being handed to
        // bindBlob.
        if (value.data == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindBlob(10, value.data);
        }
      }
    };
    this.__deletionAdapterOfMessageEntity = new EntityDeletionOrUpdateAdapter<MessageEntity>(__db) {
      @Override
      public String createQuery() {
        // Both key columns must match, so a message with the same nid in another table_number is
        // left alone.
        return "DELETE FROM `spaces_messages` WHERE `nid` = ? AND `table_number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.tableNumber);
      }
    };
    this.__updateAdapterOfMessageEntity = new EntityDeletionOrUpdateAdapter<MessageEntity>(__db) {
      @Override
      public String createQuery() {
        // Parameters 1 to 10 feed SET and 11 to 12 feed the WHERE clause.
        return "UPDATE OR ABORT `spaces_messages` SET `nid` = ?,`table_number` = ?,`contact_id` = ?,`date` = ?,`received` = ?,`favourite` = ?,`in_garbage` = ?,`tmp` = ?,`not_read` = ?,`data` = ? WHERE `nid` = ? AND `table_number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.tableNumber);
        stmt.bindLong(3, value.contactId);
        stmt.bindLong(4, value.date);
        final int _tmp;
        _tmp = value.received ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.favourite ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.inGarbage ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.tmp ? 1 : 0;
        stmt.bindLong(8, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.notRead ? 1 : 0;
        stmt.bindLong(9, _tmp_4);
        if (value.data == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindBlob(10, value.data);
        }
        // The WHERE key reuses the same id and tableNumber already bound at 1 and 2, so this
        // adapter can only rewrite the row at the entity's current key; it cannot move a row to a
        // different nid or table_number.
        stmt.bindLong(11, value.id);
        stmt.bindLong(12, value.tableNumber);
      }
    };
    this.__preparedStmtOfSwapContactMessagesToGarbage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // in_garbage is set from the caller's delete argument, so one statement both marks a
        // contact's messages as garbage (1) and restores them (0); other values leave rows matched
        // by neither the in_garbage = 0 nor the in_garbage = 1 queries below.
        final String _query = "UPDATE spaces_messages SET in_garbage = ? WHERE contact_id = ? AND table_number = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSwapMessageToGarbage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same flag change as the contact-wide statement, but for the single message keyed by nid
        // and table_number.
        final String _query = "UPDATE spaces_messages SET in_garbage = ? WHERE nid = ? AND table_number = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteGarbage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Purges only rows already flagged in_garbage = 1, for every contact in the given table;
        // rows with in_garbage = 0 survive.
        final String _query = "DELETE FROM spaces_messages WHERE table_number = ? AND in_garbage = 1";
        return _query;
      }
    };
    this.__preparedStmtOfFullDeleteContactMessages = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Like the garbage purge above but limited to one contact, and still only rows already
        // flagged as garbage.
        final String _query = "DELETE FROM spaces_messages WHERE contact_id = ? AND table_number = ? AND in_garbage = 1";
        return _query;
      }
    };
    this.__preparedStmtOfClearContact = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes all of a contact's rows in the table whatever their in_garbage or favourite
        // flags, unlike the two garbage-only deletes.
        final String _query = "DELETE FROM spaces_messages WHERE contact_id = ? AND table_number = ?";
        return _query;
      }
    };
  }

  /**
   * Returns no converters: every column is bound directly as a long, an integer flag or a byte
   * array.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final MessageEntity message) {
    // Room throws here if a coroutine-style transaction is open and this blocking call is made
    // outside it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // setTransactionSuccessful is reached only if the insert did not throw; endTransaction in
    // finally then commits, or rolls back when the flag was never set.
    try {
      __insertionAdapterOfMessageEntity.insert(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<MessageEntity> messages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted inside one transaction, so a failure on any element rolls back
      // the elements inserted before it in the same call.
      __insertionAdapterOfMessageEntity.insert(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MessageEntity message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count returned by handle is discarded, so deleting an entity with no
      // matching row is silently a no-op.
      __deletionAdapterOfMessageEntity.handle(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final MessageEntity message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If no row has the entity's key nothing changes and no error is raised, because the count
      // from handle is ignored; this never inserts.
      __updateAdapterOfMessageEntity.handle(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void swapContactMessagesToGarbage(final long contactId, final int tableNumber,
      final int delete) {
    __db.assertNotSuspendingTransaction();
    // Parameters are bound before the transaction opens; the bind order must follow the
    // placeholders: in_garbage value, then contact_id, then table_number.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSwapContactMessagesToGarbage.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, delete);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, contactId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, tableNumber);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of changed rows, which this method does not pass
      // back to the caller.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction and inside finally, so the shared statement is returned for
      // reuse even when execution throws.
      __preparedStmtOfSwapContactMessagesToGarbage.release(_stmt);
    }
  }

  @Override
  public void swapMessageToGarbage(final long messageId, final int tableNumber, final int delete) {
    __db.assertNotSuspendingTransaction();
    // Same acquire, bind, execute, release pattern as the contact-wide swap, with messageId bound
    // to nid in slot 2.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSwapMessageToGarbage.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, delete);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, messageId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, tableNumber);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // Releasing in finally keeps the cached statement available for the next call after a failed
      // update.
      __db.endTransaction();
      __preparedStmtOfSwapMessageToGarbage.release(_stmt);
    }
  }

  @Override
  public void deleteGarbage(final int tableNumber) {
    __db.assertNotSuspendingTransaction();
    // Only one parameter, the table number; there is no contact filter, so garbage from all
    // contacts in that table is removed.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGarbage.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, tableNumber);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The shared statement goes back for reuse whether or not the delete succeeded.
      __preparedStmtOfDeleteGarbage.release(_stmt);
    }
  }

  @Override
  public void fullDeleteContactMessages(final long contactId, final int tableNumber) {
    __db.assertNotSuspendingTransaction();
    // Slot 1 is contact_id and slot 2 is table_number, matching the placeholder order of the
    // garbage-only contact delete.
    final SupportSQLiteStatement _stmt = __preparedStmtOfFullDeleteContactMessages.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, contactId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, tableNumber);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfFullDeleteContactMessages.release(_stmt);
    }
  }

  @Override
  public void clearContact(final long contactId, final int tableNumber) {
    __db.assertNotSuspendingTransaction();
    // Bound in the same order as the garbage-only contact delete, but the statement behind it
    // ignores in_garbage.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearContact.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, contactId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, tableNumber);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally, after the transaction has ended, like the other shared statements.
      __preparedStmtOfClearContact.release(_stmt);
    }
  }

  @Override
  public MessageEntity getLastMessage(final long contactId) {
    // No table_number or tmp filter, so the newest non-garbage message is taken across every table
    // of the contact, and "newest" means highest nid, not latest date.
    final String _sql = "SELECT * FROM spaces_messages WHERE contact_id = ? AND in_garbage = 0 ORDER BY nid DESC LIMIT 1";
    // The query object comes from Room's pool sized for one argument and is handed back by
    // release() in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, contactId);
    __db.assertNotSuspendingTransaction();
    // The false argument asks Room not to copy the cursor into memory, and null passes no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name and throw if a column is missing, so a renamed
      // column fails loudly instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "table_number");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfFavourite = CursorUtil.getColumnIndexOrThrow(_cursor, "favourite");
      final int _cursorIndexOfInGarbage = CursorUtil.getColumnIndexOrThrow(_cursor, "in_garbage");
      final int _cursorIndexOfTmp = CursorUtil.getColumnIndexOrThrow(_cursor, "tmp");
      final int _cursorIndexOfNotRead = CursorUtil.getColumnIndexOrThrow(_cursor, "not_read");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final MessageEntity _result;
      // An empty result leaves the cursor unable to move to a first row, so the method returns
      // null; callers must handle a contact with no such message.
      if(_cursor.moveToFirst()) {
        _result = new MessageEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        _result.contactId = _cursor.getLong(_cursorIndexOfContactId);
        _result.date = _cursor.getInt(_cursorIndexOfDate);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceived);
        // Any nonzero stored value reads as true, for example a stored 1 gives received = true and
        // 0 gives false.
        _result.received = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfFavourite);
        _result.favourite = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfInGarbage);
        _result.inGarbage = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfTmp);
        _result.tmp = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfNotRead);
        _result.notRead = _tmp_4 != 0;
        // isNull is checked first so a NULL data column comes back as a null array rather than
        // through getBlob.
        if (_cursor.isNull(_cursorIndexOfData)) {
          _result.data = null;
        } else {
          _result.data = _cursor.getBlob(_cursorIndexOfData);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Cursor is closed before the pooled query is released; both run even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MessageEntity getLastGarbageMessage(final long contactId) {
    // Same search as the latest visible message but restricted to in_garbage = 1, again across
    // every table of the contact and ranked by nid.
    final String _sql = "SELECT * FROM spaces_messages WHERE contact_id = ? AND in_garbage = 1 ORDER BY nid DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, contactId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "table_number");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfFavourite = CursorUtil.getColumnIndexOrThrow(_cursor, "favourite");
      final int _cursorIndexOfInGarbage = CursorUtil.getColumnIndexOrThrow(_cursor, "in_garbage");
      final int _cursorIndexOfTmp = CursorUtil.getColumnIndexOrThrow(_cursor, "tmp");
      final int _cursorIndexOfNotRead = CursorUtil.getColumnIndexOrThrow(_cursor, "not_read");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final MessageEntity _result;
      // Returns null when the contact has no garbage rows at all.
      if(_cursor.moveToFirst()) {
        _result = new MessageEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        _result.contactId = _cursor.getLong(_cursorIndexOfContactId);
        _result.date = _cursor.getInt(_cursorIndexOfDate);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceived);
        _result.received = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfFavourite);
        _result.favourite = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfInGarbage);
        _result.inGarbage = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfTmp);
        _result.tmp = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfNotRead);
        _result.notRead = _tmp_4 != 0;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _result.data = null;
        } else {
          _result.data = _cursor.getBlob(_cursorIndexOfData);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MessageEntity> getFavouriteMessages(final long contactId, final int tableNumber,
      final int offset, final int limit) {
    // Keeps favourites whether or not they are in garbage, excludes tmp rows, and pages with
    // SQLite's LIMIT offset, count form: offset 20 and limit 10 return the 21st to 30th rows in
    // descending nid order.
    final String _sql = "SELECT * FROM spaces_messages WHERE contact_id = ? AND table_number = ? AND tmp = 0 AND favourite = 1 ORDER BY nid DESC LIMIT ?, ?";
    // Four arguments are reserved in the pooled query and filled in placeholder order: contact,
    // table, offset, limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, contactId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, tableNumber);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "table_number");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfFavourite = CursorUtil.getColumnIndexOrThrow(_cursor, "favourite");
      final int _cursorIndexOfInGarbage = CursorUtil.getColumnIndexOrThrow(_cursor, "in_garbage");
      final int _cursorIndexOfTmp = CursorUtil.getColumnIndexOrThrow(_cursor, "tmp");
      final int _cursorIndexOfNotRead = CursorUtil.getColumnIndexOrThrow(_cursor, "not_read");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      // The list is presized from the row count; an empty result yields an empty list, never null.
      final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row exactly once in
      // query order.
      while(_cursor.moveToNext()) {
        final MessageEntity _item;
        _item = new MessageEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        _item.contactId = _cursor.getLong(_cursorIndexOfContactId);
        _item.date = _cursor.getInt(_cursorIndexOfDate);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceived);
        _item.received = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfFavourite);
        _item.favourite = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfInGarbage);
        _item.inGarbage = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfTmp);
        _item.tmp = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfNotRead);
        _item.notRead = _tmp_4 != 0;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _item.data = null;
        } else {
          _item.data = _cursor.getBlob(_cursorIndexOfData);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MessageEntity> getGarbageMessages(final long contactId, final int tableNumber,
      final int offset, final int limit) {
    // Lists only garbage rows that are not tmp, newest nid first, paged the same way as the
    // favourites list.
    final String _sql = "SELECT * FROM spaces_messages WHERE contact_id = ? AND table_number = ? AND tmp = 0 AND in_garbage = 1 ORDER BY nid DESC LIMIT ?, ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, contactId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, tableNumber);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "table_number");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfFavourite = CursorUtil.getColumnIndexOrThrow(_cursor, "favourite");
      final int _cursorIndexOfInGarbage = CursorUtil.getColumnIndexOrThrow(_cursor, "in_garbage");
      final int _cursorIndexOfTmp = CursorUtil.getColumnIndexOrThrow(_cursor, "tmp");
      final int _cursorIndexOfNotRead = CursorUtil.getColumnIndexOrThrow(_cursor, "not_read");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      // An empty page, such as an offset past the last garbage row, produces an empty list.
      final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessageEntity _item;
        _item = new MessageEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        _item.contactId = _cursor.getLong(_cursorIndexOfContactId);
        _item.date = _cursor.getInt(_cursorIndexOfDate);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceived);
        _item.received = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfFavourite);
        _item.favourite = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfInGarbage);
        _item.inGarbage = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfTmp);
        _item.tmp = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfNotRead);
        _item.notRead = _tmp_4 != 0;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _item.data = null;
        } else {
          _item.data = _cursor.getBlob(_cursorIndexOfData);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MessageEntity> getMessages(final long contactId, final int tableNumber,
      final int offset, final int limit) {
    // The main visible list: rows neither in garbage nor tmp; offset 0 and limit 30 return the 30
    // highest-nid such messages of the contact in that table.
    final String _sql = "SELECT * FROM spaces_messages WHERE contact_id = ? AND table_number = ? AND tmp = 0 AND in_garbage = 0 ORDER BY nid DESC LIMIT ?, ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, contactId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, tableNumber);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "table_number");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfFavourite = CursorUtil.getColumnIndexOrThrow(_cursor, "favourite");
      final int _cursorIndexOfInGarbage = CursorUtil.getColumnIndexOrThrow(_cursor, "in_garbage");
      final int _cursorIndexOfTmp = CursorUtil.getColumnIndexOrThrow(_cursor, "tmp");
      final int _cursorIndexOfNotRead = CursorUtil.getColumnIndexOrThrow(_cursor, "not_read");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      // Rows are copied into new entities in cursor order, so the list keeps the descending nid
      // order of the query.
      final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessageEntity _item;
        _item = new MessageEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        _item.contactId = _cursor.getLong(_cursorIndexOfContactId);
        _item.date = _cursor.getInt(_cursorIndexOfDate);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceived);
        _item.received = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfFavourite);
        _item.favourite = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfInGarbage);
        _item.inGarbage = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfTmp);
        _item.tmp = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfNotRead);
        _item.notRead = _tmp_4 != 0;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _item.data = null;
        } else {
          _item.data = _cursor.getBlob(_cursorIndexOfData);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MessageEntity> getLastFavourites(final int offset, final int limit) {
    // No contact, table, tmp or garbage filter: GROUP BY contact_id collapses all favourites to
    // one row per contact, and ORDER BY and LIMIT apply to those grouped rows, so offset and limit
    // count contacts, not messages.
    final String _sql = "SELECT * FROM spaces_messages WHERE favourite = 1 GROUP BY contact_id ORDER BY nid DESC LIMIT ?, ?";
    // Two arguments reserved: slot 1 is the offset and slot 2 the page size, as in LIMIT ?, ?.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, offset);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "table_number");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfFavourite = CursorUtil.getColumnIndexOrThrow(_cursor, "favourite");
      final int _cursorIndexOfInGarbage = CursorUtil.getColumnIndexOrThrow(_cursor, "in_garbage");
      final int _cursorIndexOfTmp = CursorUtil.getColumnIndexOrThrow(_cursor, "tmp");
      final int _cursorIndexOfNotRead = CursorUtil.getColumnIndexOrThrow(_cursor, "not_read");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      // At most limit entries come back, one per contact that has any favourite.
      final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessageEntity _item;
        _item = new MessageEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        _item.contactId = _cursor.getLong(_cursorIndexOfContactId);
        _item.date = _cursor.getInt(_cursorIndexOfDate);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceived);
        _item.received = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfFavourite);
        _item.favourite = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfInGarbage);
        _item.inGarbage = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfTmp);
        _item.tmp = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfNotRead);
        _item.notRead = _tmp_4 != 0;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _item.data = null;
        } else {
          _item.data = _cursor.getBlob(_cursorIndexOfData);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The query text is built per call because the number of placeholders depends on how many ids
   * are passed; it is compiled fresh instead of through a shared statement.
   */
  @Override
  public void deleteByIds(final List<Integer> ids, final int tableNumber) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM spaces_messages WHERE nid IN (");
    final int _inputSize = ids.size();
    // Writes one comma-separated placeholder per id; ids [5, 7, 9] give "nid IN (?,?,?) AND
    // table_number = ?".
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND table_number = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : ids) {
      // A null id is bound as SQL NULL, and nid IN (NULL) never matches, so null entries delete
      // nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item.intValue());
      }
      _argIndex++;
    }
    // The table number follows all id placeholders, at index size + 1; with three ids it is bound
    // at slot 4.
    _argIndex = 1 + _inputSize;
    _stmt.bindLong(_argIndex, tableNumber);
    // The delete runs in its own transaction; the compiled statement is used once and not returned
    // to any pool.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
