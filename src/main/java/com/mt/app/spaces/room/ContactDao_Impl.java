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
 * DAO for contact_entity, keyed on tableNumber and id. Rows are read through ContactEntity's
 * constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactDao_Impl implements ContactDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ContactEntity> __insertionAdapterOfContactEntity;

    private final EntityDeletionOrUpdateAdapter<ContactEntity> __deletionAdapterOfContactEntity;

    private final EntityDeletionOrUpdateAdapter<ContactEntity> __updateAdapterOfContactEntity;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ContactDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfContactEntity = new EntityInsertionAdapter<ContactEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `contact_entity` (`tableNumber`,`id`,`contactType`,`mTime`,`data`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ContactEntity value) {
                stmt.bindLong(1, value.getTableNumber());
                stmt.bindLong(2, value.getId());
                stmt.bindLong(3, value.getContactType());
                stmt.bindLong(4, value.getMTime());
                stmt.bindBlob(5, value.getData());
            }
        };
        this.__deletionAdapterOfContactEntity = new EntityDeletionOrUpdateAdapter<ContactEntity>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `contact_entity` WHERE `tableNumber` = ? AND `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ContactEntity value) {
                stmt.bindLong(1, value.getTableNumber());
                stmt.bindLong(2, value.getId());
            }
        };
        this.__updateAdapterOfContactEntity = new EntityDeletionOrUpdateAdapter<ContactEntity>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `contact_entity` SET `tableNumber` = ?,`id` = ?,`contactType` = ?,`mTime` = ?,`data` = ? WHERE `tableNumber` = ? AND `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ContactEntity value) {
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
                final String _query = "delete from contact_entity where 1";
                return _query;
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void insert(final List<ContactEntity> contacts) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfContactEntity.insert(contacts);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(final ContactEntity contact) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfContactEntity.insert(contact);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final ContactEntity contact) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfContactEntity.handle(contact);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final List<ContactEntity> contact) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfContactEntity.handleMultiple(contact);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final ContactEntity contact) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfContactEntity.handle(contact);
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
    public List<ContactEntity> getContacts(final int tableNumber, final int contactType, final int offset, final int limit) {
        final String _sql = "select * from contact_entity where tableNumber = ? and contactType = ? order by mTime desc limit ? offset ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, tableNumber);
        _argIndex = 2;
        _statement.bindLong(_argIndex, contactType);
        _argIndex = 3;
        _statement.bindLong(_argIndex, limit);
        _argIndex = 4;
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
        _stringBuilder.append("select * from contact_entity where tableNumber = ");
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
    public ContactEntity getContact(final long nid, final int tableNumber) {
        final String _sql = "select * from contact_entity where tableNumber = ? and id = ?";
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
            final ContactEntity _result;
            // No matching row gives null, as Room does, although the declared type is non-null.
            if(_cursor.moveToFirst()) {
                final int _tmpTableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
                final long _tmpId = _cursor.getLong(_cursorIndexOfId);
                final int _tmpContactType = _cursor.getInt(_cursorIndexOfContactType);
                final int _tmpMTime = _cursor.getInt(_cursorIndexOfMTime);
                final byte[] _tmpData = _cursor.getBlob(_cursorIndexOfData);
                _result = new ContactEntity(_tmpTableNumber,_tmpId,_tmpContactType,_tmpMTime,_tmpData);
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
        _stringBuilder.append("delete from contact_entity where tableNumber = ");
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
