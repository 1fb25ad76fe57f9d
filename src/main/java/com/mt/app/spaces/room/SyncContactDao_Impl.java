/*
 * Keeps a local table of contacts, spaces_sync_contacts, where each row carries a nid, a seen flag
 * stored as 0 or 1, an integer priority and an optional data blob. Writes go through insert,
 * update and delete adapters built in the constructor, a reused statement that clears the table,
 * and per-call statements for id lists. Each write commits in its own transaction. Reads split
 * rows by the seen flag: getNew and newCount look at seen = 0, getOld at seen = 1, and updateSeen
 * moves rows from the first group to the second. getById fetches one row or null.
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
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncContactDao_Impl implements SyncContactDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<SyncContactEntity> __insertionAdapterOfSyncContactEntity;

    private final EntityDeletionOrUpdateAdapter<SyncContactEntity> __deletionAdapterOfSyncContactEntity;

    private final EntityDeletionOrUpdateAdapter<SyncContactEntity> __updateAdapterOfSyncContactEntity;

    // One compiled DELETE reused across deleteAll calls; each use must pair acquire with release.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public SyncContactDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSyncContactEntity = new EntityInsertionAdapter<SyncContactEntity>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE turns a uniqueness conflict into replacing the old row, so inserting
                // a known contact overwrites it, seen flag included.
                return "INSERT OR REPLACE INTO `spaces_sync_contacts` (`nid`,`seen`,`priority`,`data`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SyncContactEntity value) {
                stmt.bindLong(1, value.id);
                final int _tmp;
                // The boolean is stored as an integer, true as 1 and false as 0; the read paths
                // turn any nonzero value back into true.
                _tmp = value.seen ? 1 : 0;
                stmt.bindLong(2, _tmp);
                stmt.bindLong(3, value.priority);
                if (value.data == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindBlob(4, value.data);
                }
            }
        };
        this.__deletionAdapterOfSyncContactEntity = new EntityDeletionOrUpdateAdapter<SyncContactEntity>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `spaces_sync_contacts` WHERE `nid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SyncContactEntity value) {
                stmt.bindLong(1, value.id);
            }
        };
        this.__updateAdapterOfSyncContactEntity = new EntityDeletionOrUpdateAdapter<SyncContactEntity>(__db) {
            @Override
            public String createQuery() {
                // nid is both set and matched, so the row keeps its key. OR ABORT fails the
                // statement on a constraint violation, and the thrown exception rolls the
                // transaction back.
                return "UPDATE OR ABORT `spaces_sync_contacts` SET `nid` = ?,`seen` = ?,`priority` = ?,`data` = ? WHERE `nid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SyncContactEntity value) {
                stmt.bindLong(1, value.id);
                final int _tmp;
                _tmp = value.seen ? 1 : 0;
                stmt.bindLong(2, _tmp);
                stmt.bindLong(3, value.priority);
                if (value.data == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindBlob(4, value.data);
                }
                // The fifth parameter is the WHERE key, the same id that was bound first.
                stmt.bindLong(5, value.id);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM spaces_sync_contacts";
                return _query;
            }
        };
    }

    // Empty since the boolean, int, long and byte array fields map without converters.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void insert(final SyncContactEntity contact) {
        // Throws if this blocking call is made from inside a coroutine-based Room transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfSyncContactEntity.insert(contact);
            __db.setTransactionSuccessful();
        } finally {
            // Always reached; if setTransactionSuccessful did not run, the insert rolls back.
            __db.endTransaction();
        }
    }

    @Override
    public void insert(final List<SyncContactEntity> contact) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The whole list lands in one transaction, so a failure on any element keeps none of
            // them.
            __insertionAdapterOfSyncContactEntity.insert(contact);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final SyncContactEntity contact) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Only the entity's nid is used to find the row; a missing row is not an error.
            __deletionAdapterOfSyncContactEntity.handle(contact);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final List<SyncContactEntity> contact) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Every deletion shares one transaction and commits or rolls back with the others.
            __deletionAdapterOfSyncContactEntity.handleMultiple(contact);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final SyncContactEntity contact) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfSyncContactEntity.handle(contact);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // Taken before the transaction and given back in finally after it ends, so the shared
        // statement is freed even when the delete throws.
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
    public void deleteAllExcept(final List<Integer> ids) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // NOT IN keeps the listed ids and deletes every other row. With ids [3, 8] the SQL is "nid
        // NOT IN (?,?)", and every row whose nid is neither 3 nor 8 goes. An empty list gives "NOT
        // IN ()", which SQLite treats as true for every row, so the whole table is cleared.
        _stringBuilder.append("DELETE FROM spaces_sync_contacts WHERE nid NOT IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled per call because the number of placeholders follows the list size, unlike the
        // pooled deleteAll statement.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Integer _item : ids) {
            // A null entry binds NULL, and NOT IN over a list holding NULL is never true, so a
            // single null id makes the call delete nothing.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public SyncContactEntity getById(final long id) {
        final String _sql = "SELECT * FROM spaces_sync_contacts WHERE nid = ?";
        // A pooled query object with one argument; it is released in finally together with the
        // cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
            final int _cursorIndexOfSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "seen");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final SyncContactEntity _result;
            // Only the first row is read; when no row has this nid the result is null rather than
            // an empty entity.
            if(_cursor.moveToFirst()) {
                _result = new SyncContactEntity();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfSeen);
                // Any nonzero stored value reads as seen.
                _result.seen = _tmp != 0;
                _result.priority = _cursor.getInt(_cursorIndexOfPriority);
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
    public int newCount() {
        // COUNT(*) always yields one row, so the 0 fallback below only guards against an empty
        // cursor.
        final String _sql = "SELECT COUNT(*) FROM spaces_sync_contacts WHERE seen = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<SyncContactEntity> getNew() {
        final String _sql = "SELECT * FROM spaces_sync_contacts WHERE seen = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
            final int _cursorIndexOfSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "seen");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            // Sized from the row count; with no unseen rows the result is an empty list.
            final List<SyncContactEntity> _result = new ArrayList<SyncContactEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final SyncContactEntity _item;
                _item = new SyncContactEntity();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfSeen);
                _item.seen = _tmp != 0;
                _item.priority = _cursor.getInt(_cursorIndexOfPriority);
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
    public List<SyncContactEntity> getOld() {
        // Matches only 1, while getNew matches only 0. insert and update write only 0 or 1, so
        // every row they store falls in exactly one of the two lists.
        final String _sql = "SELECT * FROM spaces_sync_contacts WHERE seen = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
            final int _cursorIndexOfSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "seen");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final List<SyncContactEntity> _result = new ArrayList<SyncContactEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final SyncContactEntity _item;
                _item = new SyncContactEntity();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfSeen);
                _item.seen = _tmp != 0;
                _item.priority = _cursor.getInt(_cursorIndexOfPriority);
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
    public void updateSeen(final Set<Integer> ids) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // One placeholder per id: for {5, 6} the SQL ends in "nid IN(?,?)". Ids absent from the
        // table are ignored, and an empty set updates nothing.
        _stringBuilder.append("UPDATE spaces_sync_contacts SET seen = 1 WHERE nid IN(");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Binding follows the set's iteration order, which does not matter because IN ignores
        // order.
        for (Integer _item : ids) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // Only execution is inside the transaction; compiling and binding happen before it.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
