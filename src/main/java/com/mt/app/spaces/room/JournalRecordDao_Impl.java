/*
 * Stores, deletes, updates and pages through rows of the SQLite table spaces_journal through a
 * Room database. Each row holds seven integer columns and an optional blob. Every write runs
 * inside its own database transaction, so a failed statement is rolled back rather than left
 * half-applied. The fixed-shape deletes reuse shared prepared statements that each call acquires
 * and releases. The reads bind their arguments into a pooled query, walk the cursor and copy each
 * row into a new JournalRecordEntity, newest nid first.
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

/**
 * Implements JournalRecordDao on one RoomDatabase. All SQL strings are built once in the
 * constructor, except the variable-length delete by ids and the page queries.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class JournalRecordDao_Impl implements JournalRecordDao {
  // Database that every method uses for transactions, statement compilation and queries.
  private final RoomDatabase __db;

  // Writes a whole entity with INSERT OR REPLACE. A row that conflicts with an existing row's
  // unique constraints replaces that row instead of failing.
  private final EntityInsertionAdapter<JournalRecordEntity> __insertionAdapterOfJournalRecordEntity;

  // Deletes a single row, matched on the nid, table_number, filter and sort of the entity passed
  // in.
  private final EntityDeletionOrUpdateAdapter<JournalRecordEntity> __deletionAdapterOfJournalRecordEntity;

  // Rewrites all eight columns of the row matched by the same four columns as the delete adapter.
  private final EntityDeletionOrUpdateAdapter<JournalRecordEntity> __updateAdapterOfJournalRecordEntity;

  // Statement for clearNew, reused between calls through acquire and release.
  private final SharedSQLiteStatement __preparedStmtOfClearNew;

  private final SharedSQLiteStatement __preparedStmtOfClearNewFiltered;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllFiltered;

  public JournalRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds the entity's fields in the same order as the column list in the INSERT, so positions 1
    // to 8 line up with nid through data.
    this.__insertionAdapterOfJournalRecordEntity = new EntityInsertionAdapter<JournalRecordEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `spaces_journal` (`nid`,`table_number`,`user_id`,`mode`,`answer`,`filter`,`sort`,`data`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, JournalRecordEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.tableNumber);
        stmt.bindLong(3, value.userId);
        stmt.bindLong(4, value.mode);
        stmt.bindLong(5, value.answer);
        stmt.bindLong(6, value.filter);
        stmt.bindLong(7, value.sort);
        // A null data array is stored as SQL NULL. getRecords and the other reads turn NULL back
        // into null, so the round trip keeps it.
        if (value.data == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindBlob(8, value.data);
        }
      }
    };
    this.__deletionAdapterOfJournalRecordEntity = new EntityDeletionOrUpdateAdapter<JournalRecordEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on four columns, so two records with the same nid but a different
        // filter or sort are separate rows here.
        return "DELETE FROM `spaces_journal` WHERE `nid` = ? AND `table_number` = ? AND `filter` = ? AND `sort` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, JournalRecordEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.tableNumber);
        stmt.bindLong(3, value.filter);
        stmt.bindLong(4, value.sort);
      }
    };
    this.__updateAdapterOfJournalRecordEntity = new EntityDeletionOrUpdateAdapter<JournalRecordEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 8 carry the new values and 9 to 12 the match values. UPDATE OR ABORT
        // stops the statement if the new values break a constraint.
        return "UPDATE OR ABORT `spaces_journal` SET `nid` = ?,`table_number` = ?,`user_id` = ?,`mode` = ?,`answer` = ?,`filter` = ?,`sort` = ?,`data` = ? WHERE `nid` = ? AND `table_number` = ? AND `filter` = ? AND `sort` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, JournalRecordEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.tableNumber);
        stmt.bindLong(3, value.userId);
        stmt.bindLong(4, value.mode);
        stmt.bindLong(5, value.answer);
        stmt.bindLong(6, value.filter);
        stmt.bindLong(7, value.sort);
        if (value.data == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindBlob(8, value.data);
        }
        // The WHERE values come from the same entity as the SET values. The four matching columns
        // are therefore written back unchanged, and only user_id, mode, answer and data can
        // actually change.
        stmt.bindLong(9, value.id);
        stmt.bindLong(10, value.tableNumber);
        stmt.bindLong(11, value.filter);
        stmt.bindLong(12, value.sort);
      }
    };
    this.__preparedStmtOfClearNew = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row with sort = 0 for one user and table, whatever its mode or filter.
        final String _query = "DELETE FROM spaces_journal WHERE sort = 0 AND user_id = ? AND table_number = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearNewFiltered = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same as clearNew but limited to one filter value. filter is the first placeholder, which
        // sets the bind order in clearNewFiltered.
        final String _query = "DELETE FROM spaces_journal WHERE sort = 0 AND filter = ? AND user_id = ? AND table_number = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row of one user and table, across all modes, filters and sort values.
        final String _query = "DELETE FROM spaces_journal WHERE user_id = ? AND table_number = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllFiltered = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM spaces_journal WHERE filter = ? AND user_id = ? AND table_number = ?";
        return _query;
      }
    };
  }

  @Override
  public void clearNew(final int userId, final int tableNumber) {
    // Room's guard against making this blocking call while a suspending transaction is in
    // progress.
    __db.assertNotSuspendingTransaction();
    // Takes the shared statement. The finally block must release it, or later calls will compile a
    // fresh statement each time.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearNew.acquire();
    int _argIndex = 1;
    // Arguments are bound before the transaction starts. Index 1 is user_id and index 2 is
    // table_number, following the order of the placeholders in the SQL.
    _stmt.bindLong(_argIndex, userId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, tableNumber);
    // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction rolls
    // the delete back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // The transaction is closed first and the statement is handed back to the shared holder
      // after that, whether or not the delete succeeded.
      __db.endTransaction();
      __preparedStmtOfClearNew.release(_stmt);
    }
  }

  @Override
  public void clearNewFiltered(final int userId, final int tableNumber, final int filter) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearNewFiltered.acquire();
    int _argIndex = 1;
    // filter is bound to index 1 even though it is the last parameter, because `filter = ?` comes
    // first in the SQL. userId and tableNumber follow at 2 and 3.
    _stmt.bindLong(_argIndex, filter);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, userId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, tableNumber);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearNewFiltered.release(_stmt);
    }
  }

  @Override
  public void delete(final JournalRecordEntity record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The deletion adapter binds the record's four matching columns and executes the delete. Its
      // affected-row count is discarded, so deleting a row that does not exist is silent.
      __deletionAdapterOfJournalRecordEntity.handle(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final int userId, final int tableNumber) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, userId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, tableNumber);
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
  public void deleteAllFiltered(final int userId, final int tableNumber, final int filter) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllFiltered.acquire();
    int _argIndex = 1;
    // Same positional rule as clearNewFiltered: filter first, then userId, then tableNumber.
    _stmt.bindLong(_argIndex, filter);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, userId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, tableNumber);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllFiltered.release(_stmt);
    }
  }

  @Override
  public void deleteRecordsByIds(final int tableNumber, final List<Integer> ids) {
    __db.assertNotSuspendingTransaction();
    // The placeholder count depends on the list size, so this SQL is rebuilt and compiled on every
    // call instead of using a shared statement.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM spaces_journal WHERE nid IN (");
    final int _inputSize = ids.size();
    // For ids [5, 7] this writes "?,?", giving "... nid IN (?,?) AND table_number = ?". An empty
    // list gives "IN ()", which SQLite accepts and treats as matching no rows.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND table_number = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : ids) {
      // A null element binds NULL. `nid IN (NULL)` never matches, so a null id deletes nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The table number goes right after the last id. With two ids the ids sit at 1 and 2, and
    // tableNumber is bound at 1 + 2 = 3.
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
  public List<JournalRecordEntity> getRecords(final long userId, final int tableNumber,
      final int offset, final int limit) {
    // Returns only rows with mode 0 and sort 0. In SQLite, `LIMIT ?, ?` means offset then count,
    // so offset 20 and limit 10 skip the 20 highest nids and return the next 10.
    final String _sql = "SELECT * FROM spaces_journal WHERE mode = 0 AND sort =0 AND user_id = ? AND table_number = ? ORDER BY nid DESC LIMIT ?, ?";
    // Takes a pooled query sized for the four placeholders. The finally block returns it to the
    // pool with release().
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // userId is a long here, while the delete methods take an int userId. Both are bound with
    // bindLong.
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, tableNumber);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, so the order of columns in
      // SELECT * does not matter. A missing column throws instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
      final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "table_number");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
      final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
      final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      // The list is presized to the cursor's row count. An empty page returns an empty list, never
      // null.
      final List<JournalRecordEntity> _result = new ArrayList<JournalRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final JournalRecordEntity _item;
        _item = new JournalRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        _item.userId = _cursor.getLong(_cursorIndexOfUserId);
        _item.mode = _cursor.getInt(_cursorIndexOfMode);
        _item.answer = _cursor.getInt(_cursorIndexOfAnswer);
        _item.filter = _cursor.getInt(_cursorIndexOfFilter);
        _item.sort = _cursor.getInt(_cursorIndexOfSort);
        // Checks for NULL before calling getBlob, so a record stored without data comes back with
        // data == null.
        if (_cursor.isNull(_cursorIndexOfData)) {
          _item.data = null;
        } else {
          _item.data = _cursor.getBlob(_cursorIndexOfData);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to the pool. This happens even when
      // building an entity throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<JournalRecordEntity> getRecordsFiltered(final long userId, final int tableNumber,
      final int filter, final int offset, final int limit) {
    // filter binds first (index 1). userId and tableNumber take 2 and 3, and offset and limit take
    // 4 and 5, matching the placeholder order.
    final String _sql = "SELECT * FROM spaces_journal WHERE mode = 0 AND sort =0 AND filter = ? AND user_id = ? AND table_number = ? ORDER BY nid DESC LIMIT ?, ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, filter);
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, tableNumber);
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
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
      final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
      final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final List<JournalRecordEntity> _result = new ArrayList<JournalRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final JournalRecordEntity _item;
        _item = new JournalRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        _item.userId = _cursor.getLong(_cursorIndexOfUserId);
        _item.mode = _cursor.getInt(_cursorIndexOfMode);
        _item.answer = _cursor.getInt(_cursorIndexOfAnswer);
        _item.filter = _cursor.getInt(_cursorIndexOfFilter);
        _item.sort = _cursor.getInt(_cursorIndexOfSort);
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
  public List<JournalRecordEntity> getShutupedRecords(final long userId, final int tableNumber,
      final int offset, final int limit) {
    // Selects by mode = 1 only. Unlike the other reads, it ignores both sort and filter, so rows
    // from every sort value and filter are paged together.
    final String _sql = "SELECT * FROM spaces_journal WHERE mode = 1 AND user_id = ? AND table_number = ? ORDER BY nid DESC LIMIT ?, ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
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
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
      final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
      final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final List<JournalRecordEntity> _result = new ArrayList<JournalRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final JournalRecordEntity _item;
        _item = new JournalRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        _item.userId = _cursor.getLong(_cursorIndexOfUserId);
        _item.mode = _cursor.getInt(_cursorIndexOfMode);
        _item.answer = _cursor.getInt(_cursorIndexOfAnswer);
        _item.filter = _cursor.getInt(_cursorIndexOfFilter);
        _item.sort = _cursor.getInt(_cursorIndexOfSort);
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
  public List<JournalRecordEntity> getUnreadRecords(final long userId, final int tableNumber,
      final int offset, final int limit) {
    // Same paging as getRecords, but only for rows with sort = 2. clearNew and clearNewFiltered,
    // which only remove sort = 0 rows, leave these rows in place.
    final String _sql = "SELECT * FROM spaces_journal WHERE mode = 0 AND sort =2 AND user_id = ? AND table_number = ? ORDER BY nid DESC LIMIT ?, ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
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
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
      final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
      final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final List<JournalRecordEntity> _result = new ArrayList<JournalRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final JournalRecordEntity _item;
        _item = new JournalRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        _item.userId = _cursor.getLong(_cursorIndexOfUserId);
        _item.mode = _cursor.getInt(_cursorIndexOfMode);
        _item.answer = _cursor.getInt(_cursorIndexOfAnswer);
        _item.filter = _cursor.getInt(_cursorIndexOfFilter);
        _item.sort = _cursor.getInt(_cursorIndexOfSort);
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
  public List<JournalRecordEntity> getUnreadRecordsFiltered(final long userId, final int tableNumber,
      final int filter, final int offset, final int limit) {
    // Combines the sort = 2 condition with a filter match. Parameters bind in the order filter,
    // userId, tableNumber, offset, limit.
    final String _sql = "SELECT * FROM spaces_journal WHERE mode = 0 AND sort =2 AND filter = ? AND user_id = ? AND table_number = ? ORDER BY nid DESC LIMIT ?, ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, filter);
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, tableNumber);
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
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
      final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
      final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final List<JournalRecordEntity> _result = new ArrayList<JournalRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final JournalRecordEntity _item;
        _item = new JournalRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        _item.userId = _cursor.getLong(_cursorIndexOfUserId);
        _item.mode = _cursor.getInt(_cursorIndexOfMode);
        _item.answer = _cursor.getInt(_cursorIndexOfAnswer);
        _item.filter = _cursor.getInt(_cursorIndexOfFilter);
        _item.sort = _cursor.getInt(_cursorIndexOfSort);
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
  public void insert(final JournalRecordEntity record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Inserts through the REPLACE statement. Writing the same matching record twice therefore
      // leaves one row instead of throwing.
      __insertionAdapterOfJournalRecordEntity.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<JournalRecordEntity> records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written inside one transaction. If any row fails, none of the list is
      // kept. An empty list commits without changing anything.
      __insertionAdapterOfJournalRecordEntity.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final JournalRecordEntity record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updates the row matched by the record's nid, table_number, filter and sort. If no row
      // matches, nothing is written and no error is raised.
      __updateAdapterOfJournalRecordEntity.handle(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns an empty list because every column maps directly to a long, an int or a byte array, so
  // no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
