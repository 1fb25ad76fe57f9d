/*
 * Stores feed entries in the spaces_lenta_objects table of a RoomDatabase and reads them back one
 * page at a time. Writes go either through adapters that insert-or-replace, delete or update a
 * whole entity matched on nid, table_number, list_type and list_id, or through reusable DELETE
 * statements filtered by id, author columns or nothing at all. Each write runs in its own
 * transaction, which commits only if setTransactionSuccessful is reached before endTransaction.
 * The two read methods bind a user, a list type, a list id and a LIMIT offset and count, then copy
 * each cursor row field by field into a new LentaObjectEntity.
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

public final class LentaObjectDao_Impl implements LentaObjectDao {
  /**
   * Shared by every method: it supplies the compiled statements, the transactions and the query
   * cursors.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LentaObjectEntity> __insertionAdapterOfLentaObjectEntity;

  private final EntityDeletionOrUpdateAdapter<LentaObjectEntity> __deletionAdapterOfLentaObjectEntity;

  private final EntityDeletionOrUpdateAdapter<LentaObjectEntity> __updateAdapterOfLentaObjectEntity;

  /**
   * Each SharedSQLiteStatement compiles its SQL once. Callers take it with acquire() and return it
   * with release(), so repeated deletes reuse the same compiled statement instead of building a
   * new one each time.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteInAllList;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSubscribeObjects;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAuthorObjects;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public LentaObjectDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLentaObjectEntity = new EntityInsertionAdapter<LentaObjectEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that collides with an existing row on a uniqueness constraint
        // overwrites it instead of failing. Inserting the same entry twice therefore leaves one
        // row holding the newer values.
        return "INSERT OR REPLACE INTO `spaces_lenta_objects` (`nid`,`table_number`,`user_id`,`author_type`,`author_id`,`real_author_type`,`real_author_id`,`list_type`,`list_id`,`sort_value`,`data`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LentaObjectEntity value) {
        // Bind positions 1 to 11 must follow the column order of the INSERT above. Reordering
        // either one stores values in the wrong columns without any error.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.tableNumber);
        stmt.bindLong(3, value.userId);
        stmt.bindLong(4, value.authorType);
        stmt.bindLong(5, value.authorId);
        stmt.bindLong(6, value.realAuthorType);
        stmt.bindLong(7, value.realAuthorId);
        stmt.bindLong(8, value.listType);
        stmt.bindLong(9, value.listId);
        stmt.bindLong(10, value.sortValue);
        // A null data array is stored as SQL NULL rather than as an empty blob, and the read
        // methods turn NULL back into null.
        if (value.data == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindBlob(11, value.data);
        }
      }
    };
    this.__deletionAdapterOfLentaObjectEntity = new EntityDeletionOrUpdateAdapter<LentaObjectEntity>(__db) {
      @Override
      public String createQuery() {
        // The row is found only by these four columns, so the entity's other fields have no effect
        // on which row is deleted.
        return "DELETE FROM `spaces_lenta_objects` WHERE `nid` = ? AND `table_number` = ? AND `list_type` = ? AND `list_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LentaObjectEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.tableNumber);
        stmt.bindLong(3, value.listType);
        stmt.bindLong(4, value.listId);
      }
    };
    this.__updateAdapterOfLentaObjectEntity = new EntityDeletionOrUpdateAdapter<LentaObjectEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw. The exception then skips
        // setTransactionSuccessful in update(), so endTransaction rolls the write back.
        return "UPDATE OR ABORT `spaces_lenta_objects` SET `nid` = ?,`table_number` = ?,`user_id` = ?,`author_type` = ?,`author_id` = ?,`real_author_type` = ?,`real_author_id` = ?,`list_type` = ?,`list_id` = ?,`sort_value` = ?,`data` = ? WHERE `nid` = ? AND `table_number` = ? AND `list_type` = ? AND `list_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LentaObjectEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.tableNumber);
        stmt.bindLong(3, value.userId);
        stmt.bindLong(4, value.authorType);
        stmt.bindLong(5, value.authorId);
        stmt.bindLong(6, value.realAuthorType);
        stmt.bindLong(7, value.realAuthorId);
        stmt.bindLong(8, value.listType);
        stmt.bindLong(9, value.listId);
        stmt.bindLong(10, value.sortValue);
        if (value.data == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindBlob(11, value.data);
        }
        // Positions 12 to 15 repeat the key values that positions 1, 2, 8 and 9 write. An update
        // can therefore only change the non-key columns of a row that already has this key; moving
        // an entry to another key takes a delete followed by an insert.
        stmt.bindLong(12, value.id);
        stmt.bindLong(13, value.tableNumber);
        stmt.bindLong(14, value.listType);
        stmt.bindLong(15, value.listId);
      }
    };
    this.__preparedStmtOfDeleteInAllList = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches only nid and table_number, so the entry is removed from every list_type and
        // list_id it was filed under.
        final String _query = "DELETE FROM spaces_lenta_objects WHERE nid = ? AND table_number = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSubscribeObjects = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM spaces_lenta_objects WHERE author_type = ? AND author_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAuthorObjects = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM spaces_lenta_objects WHERE real_author_type = ? AND real_author_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM spaces_lenta_objects";
        return _query;
      }
    };
  }

  /**
   * Reports an empty list because every column maps directly to a long, int or byte[] and needs no
   * type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final LentaObjectEntity object) {
    // Room's check that blocking DAO calls are not made from inside a suspending transaction; the
    // same guard opens every method here.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The transaction is marked successful only after the insert returns. If the insert throws,
      // endTransaction in the finally block rolls it back.
      __insertionAdapterOfLentaObjectEntity.insert(object);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<LentaObjectEntity> objects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities are inserted in one transaction, so a failure partway through leaves none of
      // them stored.
      __insertionAdapterOfLentaObjectEntity.insert(objects);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final LentaObjectEntity object) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() returns the number of rows deleted, which is discarded here. A key with no
      // matching row deletes nothing and raises no error.
      __deletionAdapterOfLentaObjectEntity.handle(object);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final LentaObjectEntity object) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // When no row matches the key, nothing changes and no error is raised.
      __updateAdapterOfLentaObjectEntity.handle(object);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteInAllList(final int nid, final long tableNumber) {
    __db.assertNotSuspendingTransaction();
    // Arguments are bound to the shared statement before the transaction begins. It goes back to
    // the pool only after endTransaction, on success and on failure alike.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInAllList.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, nid);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, tableNumber);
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
  public void deleteSubscribeObjects(final int authorType, final long authorId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSubscribeObjects.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, authorType);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, authorId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSubscribeObjects.release(_stmt);
    }
  }

  @Override
  public void deleteAuthorObjects(final int authorType, final long authorId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAuthorObjects.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, authorType);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, authorId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAuthorObjects.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Binds no arguments and clears the whole table for every user.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteObjectsByIds(final int tableNumber, final List<Integer> ids) {
    __db.assertNotSuspendingTransaction();
    // The SQL is built on each call because the number of placeholders depends on the size of ids,
    // so no shared statement can be used.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM spaces_lenta_objects WHERE nid IN (");
    final int _inputSize = ids.size();
    // Adds one placeholder per id. For ids [5, 7, 9] the SQL becomes "nid IN (?,?,?) AND
    // table_number = ?".
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND table_number = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : ids) {
      // A null id is bound as NULL. nid IN (...) never matches a NULL, so a null id deletes
      // nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The table number goes right after the id placeholders. With three ids it is bound at
    // position 4.
    _argIndex = 1 + _inputSize;
    _stmt.bindLong(_argIndex, tableNumber);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LentaObjectEntity> getObjects(final long userId, final int sort, final int offset,
      final int limit) {
    // list_id is fixed at 0, so this reads only entries filed directly under the list type passed
    // in sort. SQLite reads "LIMIT ?, ?" as offset then count: offset 20 and limit 10 return the
    // 21st to 30th rows in order of descending sort_value.
    final String _sql = "SELECT * FROM spaces_lenta_objects WHERE user_id = ? AND list_type = ? AND list_id = 0 ORDER BY sort_value DESC LIMIT ?, ?";
    // Takes a pooled query object sized for four arguments; release() in the finally block returns
    // it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sort);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    // The null cancellation signal means this read cannot be cancelled while it runs.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once, before the loop. Each lookup throws if the table has
      // no column of that name.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "table_number");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfAuthorType = CursorUtil.getColumnIndexOrThrow(_cursor, "author_type");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "author_id");
      final int _cursorIndexOfRealAuthorType = CursorUtil.getColumnIndexOrThrow(_cursor, "real_author_type");
      final int _cursorIndexOfRealAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "real_author_id");
      final int _cursorIndexOfListType = CursorUtil.getColumnIndexOrThrow(_cursor, "list_type");
      final int _cursorIndexOfListId = CursorUtil.getColumnIndexOrThrow(_cursor, "list_id");
      final int _cursorIndexOfSortValue = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_value");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      // getCount() pre-sizes the list. An empty page yields an empty list, never null.
      final List<LentaObjectEntity> _result = new ArrayList<LentaObjectEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LentaObjectEntity _item;
        _item = new LentaObjectEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        _item.userId = _cursor.getLong(_cursorIndexOfUserId);
        _item.authorType = _cursor.getInt(_cursorIndexOfAuthorType);
        _item.authorId = _cursor.getLong(_cursorIndexOfAuthorId);
        _item.realAuthorType = _cursor.getInt(_cursorIndexOfRealAuthorType);
        _item.realAuthorId = _cursor.getLong(_cursorIndexOfRealAuthorId);
        _item.listType = _cursor.getInt(_cursorIndexOfListType);
        // list_id and sort_value are read with getInt even though they are bound as longs on
        // write, so values outside the int range come back truncated.
        _item.listId = _cursor.getInt(_cursorIndexOfListId);
        _item.sortValue = _cursor.getInt(_cursorIndexOfSortValue);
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
  public List<LentaObjectEntity> getAuthorObjects(final long userId, final int authorType,
      final long authorId, final int offset, final int limit) {
    // Uses the same layout as getObjects, but authorType is matched against list_type and authorId
    // against list_id, so an author's entries are those filed under that list type and list id.
    final String _sql = "SELECT * FROM spaces_lenta_objects WHERE user_id = ? AND list_type = ? AND list_id = ? ORDER BY sort_value DESC LIMIT ?, ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, authorType);
    _argIndex = 3;
    _statement.bindLong(_argIndex, authorId);
    _argIndex = 4;
    _statement.bindLong(_argIndex, offset);
    _argIndex = 5;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "table_number");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfAuthorType = CursorUtil.getColumnIndexOrThrow(_cursor, "author_type");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "author_id");
      final int _cursorIndexOfRealAuthorType = CursorUtil.getColumnIndexOrThrow(_cursor, "real_author_type");
      final int _cursorIndexOfRealAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "real_author_id");
      final int _cursorIndexOfListType = CursorUtil.getColumnIndexOrThrow(_cursor, "list_type");
      final int _cursorIndexOfListId = CursorUtil.getColumnIndexOrThrow(_cursor, "list_id");
      final int _cursorIndexOfSortValue = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_value");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final List<LentaObjectEntity> _result = new ArrayList<LentaObjectEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LentaObjectEntity _item;
        _item = new LentaObjectEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        _item.userId = _cursor.getLong(_cursorIndexOfUserId);
        _item.authorType = _cursor.getInt(_cursorIndexOfAuthorType);
        _item.authorId = _cursor.getLong(_cursorIndexOfAuthorId);
        _item.realAuthorType = _cursor.getInt(_cursorIndexOfRealAuthorType);
        _item.realAuthorId = _cursor.getLong(_cursorIndexOfRealAuthorId);
        _item.listType = _cursor.getInt(_cursorIndexOfListType);
        _item.listId = _cursor.getInt(_cursorIndexOfListId);
        _item.sortValue = _cursor.getInt(_cursorIndexOfSortValue);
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
}
