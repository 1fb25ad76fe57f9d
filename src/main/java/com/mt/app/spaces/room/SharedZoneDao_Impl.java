/*
 * Stores and reads directory records in the spaces_shared_zone_directories table through Room;
 * each row holds a numeric nid, a parent_dir link and an optional data blob. The constructor
 * prepares an insert, a delete and an update adapter over one shared RoomDatabase. Every write
 * method wraps its adapter or statement in a transaction that commits only when no exception
 * escapes. getDirectories reads the children of one parent, and deleteDirectories removes rows by
 * a list of ids.
 */
package com.mt.app.spaces.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SharedZoneDao_Impl implements SharedZoneDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<SharedZoneDirEntity> __insertionAdapterOfSharedZoneDirEntity;

    private final EntityDeletionOrUpdateAdapter<SharedZoneDirEntity> __deletionAdapterOfSharedZoneDirEntity;

    private final EntityDeletionOrUpdateAdapter<SharedZoneDirEntity> __updateAdapterOfSharedZoneDirEntity;

    public SharedZoneDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSharedZoneDirEntity = new EntityInsertionAdapter<SharedZoneDirEntity>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a row that breaks a uniqueness constraint replace the old row
                // instead of failing, so insert also works as an upsert.
                return "INSERT OR REPLACE INTO `spaces_shared_zone_directories` (`nid`,`parent_dir`,`data`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SharedZoneDirEntity value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.parentDir);
                // A null blob is written as SQL NULL, and getDirectories maps NULL back to null.
                if (value.data == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindBlob(3, value.data);
                }
            }
        };
        this.__deletionAdapterOfSharedZoneDirEntity = new EntityDeletionOrUpdateAdapter<SharedZoneDirEntity>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `spaces_shared_zone_directories` WHERE `nid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SharedZoneDirEntity value) {
                stmt.bindLong(1, value.id);
            }
        };
        this.__updateAdapterOfSharedZoneDirEntity = new EntityDeletionOrUpdateAdapter<SharedZoneDirEntity>(__db) {
            @Override
            public String createQuery() {
                // nid appears in both SET and WHERE, so the row is found by the entity's id and
                // keeps that same id. OR ABORT stops the statement on a constraint failure, and
                // the exception rolls the surrounding transaction back.
                return "UPDATE OR ABORT `spaces_shared_zone_directories` SET `nid` = ?,`parent_dir` = ?,`data` = ? WHERE `nid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SharedZoneDirEntity value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.parentDir);
                if (value.data == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindBlob(3, value.data);
                }
                // The fourth parameter is the WHERE key: with id 12 the statement runs SET nid =
                // 12 ... WHERE nid = 12.
                stmt.bindLong(4, value.id);
            }
        };
    }

    // Empty because every column maps straight to a long or a byte array without converters.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void insert(final SharedZoneDirEntity object) {
        // Room's guard against making this blocking call from inside a coroutine-based
        // transaction; it throws if that is the case.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfSharedZoneDirEntity.insert(object);
            __db.setTransactionSuccessful();
        } finally {
            // Runs even on failure; if setTransactionSuccessful was not reached, ending the
            // transaction rolls the write back.
            __db.endTransaction();
        }
    }

    @Override
    public void insert(final List<SharedZoneDirEntity> objects) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The whole list is written in one transaction, so a failure part way stores none of
            // its rows.
            __insertionAdapterOfSharedZoneDirEntity.insert(objects);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final SharedZoneDirEntity object) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfSharedZoneDirEntity.handle(object);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final List<SharedZoneDirEntity> objects) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfSharedZoneDirEntity.handleMultiple(objects);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final SharedZoneDirEntity object) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfSharedZoneDirEntity.handle(object);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<SharedZoneDirEntity> getDirectories(final long parentDir) {
        final String _sql = "SELECT * FROM spaces_shared_zone_directories WHERE parent_dir = ?";
        // Takes a pooled query object with one argument slot; the finally block releases it back
        // to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, parentDir);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop; a missing column
            // throws instead of reading the wrong field.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
            final int _cursorIndexOfParentDir = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_dir");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            // Sized to the row count; when no row has this parent the loop never runs and an empty
            // list, not null, is returned.
            final List<SharedZoneDirEntity> _result = new ArrayList<SharedZoneDirEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final SharedZoneDirEntity _item;
                _item = new SharedZoneDirEntity();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.parentDir = _cursor.getLong(_cursorIndexOfParentDir);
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
    public void deleteDirectories(final List<Integer> ids) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM spaces_shared_zone_directories WHERE nid IN (");
        final int _inputSize = ids.size();
        // Adds one comma-separated ? per id: for ids [4, 9, 15] the SQL ends in "nid IN (?,?,?)".
        // An empty list gives "IN ()", which SQLite treats as an empty set, so nothing is deleted.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled anew on each call because the placeholder count depends on the list size.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Integer _item : ids) {
            // A null id binds NULL, and nid IN (NULL) matches no row, so null entries delete
            // nothing.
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
}
