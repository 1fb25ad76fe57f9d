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
 * DAO for garbage_contact_entity, keyed on tableNumber and id. The list queries read its rows into
 * ContactEntity, which has the same columns.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GarbageContactDao_Impl implements GarbageContactDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<GarbageContactEntity> __insertionAdapterOfGarbageContactEntity;

    private final EntityDeletionOrUpdateAdapter<GarbageContactEntity> __deletionAdapterOfGarbageContactEntity;

    private final EntityDeletionOrUpdateAdapter<GarbageContactEntity> __updateAdapterOfGarbageContactEntity;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public GarbageContactDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfGarbageContactEntity = new EntityInsertionAdapter<GarbageContactEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `garbage_contact_entity` (`tableNumber`,`id`,`contactType`,`mTime`,`data`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, GarbageContactEntity value) {
                stmt.bindLong(1, value.getTableNumber());
                stmt.bindLong(2, value.getId());
                stmt.bindLong(3, value.getContactType());
                stmt.bindLong(4, value.getMTime());
                stmt.bindBlob(5, value.getData());
            }
        };
        this.__deletionAdapterOfGarbageContactEntity = new EntityDeletionOrUpdateAdapter<GarbageContactEntity>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `garbage_contact_entity` WHERE `tableNumber` = ? AND `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, GarbageContactEntity value) {
                stmt.bindLong(1, value.getTableNumber());
                stmt.bindLong(2, value.getId());
            }
        };
        this.__updateAdapterOfGarbageContactEntity = new EntityDeletionOrUpdateAdapter<GarbageContactEntity>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `garbage_contact_entity` SET `tableNumber` = ?,`id` = ?,`contactType` = ?,`mTime` = ?,`data` = ? WHERE `tableNumber` = ? AND `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, GarbageContactEntity value) {
                stmt.bindLong(1, value.getTableNumber());
                stmt.bindLong(2, value.getId());
                stmt.bindLong(3, value.getContactType());
                stmt.bindLong(4, value.getMTime());
                stmt.bindBlob(5, value.getData());
                stmt.bindLong(6, value.getTableNumber());
                stmt.bindLong(7, value.getId());
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "delete from garbage_contact_entity where 1";
                return _query;
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void insert(final List<GarbageContactEntity> contacts) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfGarbageContactEntity.insert(contacts);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(final GarbageContactEntity contact) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfGarbageContactEntity.insert(contact);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final GarbageContactEntity contact) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfGarbageContactEntity.handle(contact);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final List<GarbageContactEntity> contact) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfGarbageContactEntity.handleMultiple(contact);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final GarbageContactEntity contact) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfGarbageContactEntity.handle(contact);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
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
    public List<ContactEntity> getContacts(final int tableNumber, final int offset, final int limit) {
        final String _sql = "select * from garbage_contact_entity where tableNumber = ? order by mTime desc limit ? offset ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, tableNumber);
        _argIndex = 2;
        _statement.bindLong(_argIndex, limit);
        _argIndex = 3;
        _statement.bindLong(_argIndex, offset);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tableNumber");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfContactType = CursorUtil.getColumnIndexOrThrow(_cursor, "contactType");
            final int _cursorIndexOfMTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mTime");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ContactEntity _item;
                final int _tmpTableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
                final long _tmpId = _cursor.getLong(_cursorIndexOfId);
                final int _tmpContactType = _cursor.getInt(_cursorIndexOfContactType);
                final int _tmpMTime = _cursor.getInt(_cursorIndexOfMTime);
                final byte[] _tmpData = _cursor.getBlob(_cursorIndexOfData);
                _item = new ContactEntity(_tmpTableNumber,_tmpId,_tmpContactType,_tmpMTime,_tmpData);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ContactEntity> getContactsByIds(final int tableNumber, final List<Integer> ids) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("select * from garbage_contact_entity where tableNumber = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" and id in (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 1 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, tableNumber);
        _argIndex = 2;
        for (Integer _item : ids) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tableNumber");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfContactType = CursorUtil.getColumnIndexOrThrow(_cursor, "contactType");
            final int _cursorIndexOfMTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mTime");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ContactEntity _item_1;
                final int _tmpTableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
                final long _tmpId = _cursor.getLong(_cursorIndexOfId);
                final int _tmpContactType = _cursor.getInt(_cursorIndexOfContactType);
                final int _tmpMTime = _cursor.getInt(_cursorIndexOfMTime);
                final byte[] _tmpData = _cursor.getBlob(_cursorIndexOfData);
                _item_1 = new ContactEntity(_tmpTableNumber,_tmpId,_tmpContactType,_tmpMTime,_tmpData);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public GarbageContactEntity getContact(final long nid, final int tableNumber) {
        final String _sql = "select * from garbage_contact_entity where tableNumber = ? and id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, tableNumber);
        _argIndex = 2;
        _statement.bindLong(_argIndex, nid);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tableNumber");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfContactType = CursorUtil.getColumnIndexOrThrow(_cursor, "contactType");
            final int _cursorIndexOfMTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mTime");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final GarbageContactEntity _result;
            // No matching row gives null, as Room does, although the declared type is non-null.
            if(_cursor.moveToFirst()) {
                final int _tmpTableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
                final long _tmpId = _cursor.getLong(_cursorIndexOfId);
                final int _tmpContactType = _cursor.getInt(_cursorIndexOfContactType);
                final int _tmpMTime = _cursor.getInt(_cursorIndexOfMTime);
                final byte[] _tmpData = _cursor.getBlob(_cursorIndexOfData);
                _result = new GarbageContactEntity(_tmpTableNumber,_tmpId,_tmpContactType,_tmpMTime,_tmpData);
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
    public void deleteContactsByIds(final int tableNumber, final List<Integer> ids) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("delete from garbage_contact_entity where tableNumber = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" and id in (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, tableNumber);
        _argIndex = 2;
        for (Integer _item : ids) {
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
