/*
 * Stores subscription entries in the spaces_lenta_subscribes table of a RoomDatabase and pages
 * through them per user and list type. Single-entity writes go through adapters keyed on nid and
 * list_type, while deleteInAllList uses one reusable statement that matches nid alone. Every write
 * runs in its own transaction that commits only when setTransactionSuccessful is reached.
 * getSubscribes binds user, list type, offset and count, then maps each row into a new
 * LentaSubscribeEntity.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LentaSubscribeDao_Impl implements LentaSubscribeDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LentaSubscribeEntity> __insertionAdapterOfLentaSubscribeEntity;

  private final EntityDeletionOrUpdateAdapter<LentaSubscribeEntity> __deletionAdapterOfLentaSubscribeEntity;

  private final EntityDeletionOrUpdateAdapter<LentaSubscribeEntity> __updateAdapterOfLentaSubscribeEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteInAllList;

  public LentaSubscribeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLentaSubscribeEntity = new EntityInsertionAdapter<LentaSubscribeEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE lets a row that collides on a uniqueness constraint overwrite the stored one,
        // so inserting an existing entry again refreshes its user, author type and data.
        return "INSERT OR REPLACE INTO `spaces_lenta_subscribes` (`nid`,`user_id`,`author_type`,`list_type`,`data`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LentaSubscribeEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.userId);
        stmt.bindLong(3, value.authorType);
        stmt.bindLong(4, value.listType);
        if (value.data == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.data);
        }
      }
    };
    this.__deletionAdapterOfLentaSubscribeEntity = new EntityDeletionOrUpdateAdapter<LentaSubscribeEntity>(__db) {
      @Override
      public String createQuery() {
        // Only nid and list_type select the row; user_id, author_type and data are ignored when
        // deleting.
        return "DELETE FROM `spaces_lenta_subscribes` WHERE `nid` = ? AND `list_type` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LentaSubscribeEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.listType);
      }
    };
    this.__updateAdapterOfLentaSubscribeEntity = new EntityDeletionOrUpdateAdapter<LentaSubscribeEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw, and update() then rolls the change back by
        // ending the transaction without marking it successful.
        return "UPDATE OR ABORT `spaces_lenta_subscribes` SET `nid` = ?,`user_id` = ?,`author_type` = ?,`list_type` = ?,`data` = ? WHERE `nid` = ? AND `list_type` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LentaSubscribeEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.userId);
        stmt.bindLong(3, value.authorType);
        stmt.bindLong(4, value.listType);
        if (value.data == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.data);
        }
        // The WHERE values equal the nid and list_type written at positions 1 and 4, so an update
        // can change only user_id, author_type and data.
        stmt.bindLong(6, value.id);
        stmt.bindLong(7, value.listType);
      }
    };
    this.__preparedStmtOfDeleteInAllList = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches nid alone, removing the entry from every list type at once.
        final String _query = "DELETE FROM spaces_lenta_subscribes WHERE nid = ?";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final LentaSubscribeEntity subscribe) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLentaSubscribeEntity.insert(subscribe);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<LentaSubscribeEntity> subscribes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted in one transaction, so a failure stores none of the entries.
      __insertionAdapterOfLentaSubscribeEntity.insert(subscribes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final LentaSubscribeEntity subscribe) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The returned row count is discarded, so deleting a missing entry is silent.
      __deletionAdapterOfLentaSubscribeEntity.handle(subscribe);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final LentaSubscribeEntity subscribe) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfLentaSubscribeEntity.handle(subscribe);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteInAllList(final int nid) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction begins, and is released
    // only after endTransaction, including when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInAllList.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, nid);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteInAllList.release(_stmt);
    }
  }

  @Override
  public List<LentaSubscribeEntity> getSubscribes(final long userId, final int listType,
      final int offset, final int limit) {
    // Newest entries come first by descending nid. The SQLite form "LIMIT ?, ?" takes offset then
    // count, so offset 0 with limit 20 returns the first twenty.
    final String _sql = "SELECT * FROM spaces_lenta_subscribes WHERE user_id = ? AND list_type = ? ORDER BY nid DESC LIMIT ?, ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, listType);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    // The null cancellation signal means this read cannot be cancelled once it starts.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfAuthorType = CursorUtil.getColumnIndexOrThrow(_cursor, "author_type");
      final int _cursorIndexOfListType = CursorUtil.getColumnIndexOrThrow(_cursor, "list_type");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final List<LentaSubscribeEntity> _result = new ArrayList<LentaSubscribeEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LentaSubscribeEntity _item;
        _item = new LentaSubscribeEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.userId = _cursor.getLong(_cursorIndexOfUserId);
        _item.authorType = _cursor.getInt(_cursorIndexOfAuthorType);
        _item.listType = _cursor.getInt(_cursorIndexOfListType);
        // A NULL data column becomes a null array rather than an empty one, matching how the
        // adapters store a null array.
        if (_cursor.isNull(_cursorIndexOfData)) {
          _item.data = null;
        } else {
          _item.data = _cursor.getBlob(_cursorIndexOfData);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
