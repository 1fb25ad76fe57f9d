package com.mt.app.spaces.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database of the eight entity tables, schema version 1. The contact tables take the names in
 * their DAOs' queries; the other six take the table and column names of the SQL in their *_Impl
 * files, keyed on the columns their delete statements match. The identity hash written into
 * room_master_table is a fixed value; opening a file that holds another hash fails.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    private volatile ContactDao _contactDao;

    private volatile MessageDao _messageDao;

    private volatile LentaObjectDao _lentaObjectDao;

    private volatile LentaSubscribeDao _lentaSubscribeDao;

    private volatile GarbageContactDao _garbageContactDao;

    private volatile SyncContactDao _syncContactDao;

    private volatile JournalRecordDao _journalRecordDao;

    private volatile SharedZoneDao _sharedZoneDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `contact_entity` (`tableNumber` INTEGER NOT NULL, `id` INTEGER NOT NULL, `contactType` INTEGER NOT NULL, `mTime` INTEGER NOT NULL, `data` BLOB NOT NULL, PRIMARY KEY(`tableNumber`, `id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `spaces_messages` (`nid` INTEGER NOT NULL, `table_number` INTEGER NOT NULL, `contact_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `received` INTEGER NOT NULL, `favourite` INTEGER NOT NULL, `in_garbage` INTEGER NOT NULL, `tmp` INTEGER NOT NULL, `not_read` INTEGER NOT NULL, `data` BLOB NOT NULL, PRIMARY KEY(`nid`, `table_number`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `spaces_lenta_objects` (`nid` INTEGER NOT NULL, `table_number` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `author_type` INTEGER NOT NULL, `author_id` INTEGER NOT NULL, `real_author_type` INTEGER NOT NULL, `real_author_id` INTEGER NOT NULL, `list_type` INTEGER NOT NULL, `list_id` INTEGER NOT NULL, `sort_value` INTEGER NOT NULL, `data` BLOB NOT NULL, PRIMARY KEY(`nid`, `table_number`, `list_type`, `list_id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `spaces_lenta_subscribes` (`nid` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `author_type` INTEGER NOT NULL, `list_type` INTEGER NOT NULL, `data` BLOB NOT NULL, PRIMARY KEY(`nid`, `list_type`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `garbage_contact_entity` (`tableNumber` INTEGER NOT NULL, `id` INTEGER NOT NULL, `contactType` INTEGER NOT NULL, `mTime` INTEGER NOT NULL, `data` BLOB NOT NULL, PRIMARY KEY(`tableNumber`, `id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `spaces_sync_contacts` (`nid` INTEGER NOT NULL, `seen` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `data` BLOB NOT NULL, PRIMARY KEY(`nid`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `spaces_journal` (`nid` INTEGER NOT NULL, `table_number` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `answer` INTEGER NOT NULL, `filter` INTEGER NOT NULL, `sort` INTEGER NOT NULL, `data` BLOB NOT NULL, PRIMARY KEY(`nid`, `table_number`, `filter`, `sort`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `spaces_shared_zone_directories` (`nid` INTEGER NOT NULL, `parent_dir` INTEGER NOT NULL, `data` BLOB NOT NULL, PRIMARY KEY(`nid`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c3e81f5a0b7d294e6a1c8f3b5d0e7a92')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `contact_entity`");
                _db.execSQL("DROP TABLE IF EXISTS `spaces_messages`");
                _db.execSQL("DROP TABLE IF EXISTS `spaces_lenta_objects`");
                _db.execSQL("DROP TABLE IF EXISTS `spaces_lenta_subscribes`");
                _db.execSQL("DROP TABLE IF EXISTS `garbage_contact_entity`");
                _db.execSQL("DROP TABLE IF EXISTS `spaces_sync_contacts`");
                _db.execSQL("DROP TABLE IF EXISTS `spaces_journal`");
                _db.execSQL("DROP TABLE IF EXISTS `spaces_shared_zone_directories`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsContactEntity = new HashMap<String, TableInfo.Column>(5);
                _columnsContactEntity.put("tableNumber", new TableInfo.Column("tableNumber", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsContactEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsContactEntity.put("contactType", new TableInfo.Column("contactType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsContactEntity.put("mTime", new TableInfo.Column("mTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsContactEntity.put("data", new TableInfo.Column("data", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysContactEntity = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesContactEntity = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoContactEntity = new TableInfo("contact_entity", _columnsContactEntity, _foreignKeysContactEntity, _indicesContactEntity);
                final TableInfo _existingContactEntity = TableInfo.read(_db, "contact_entity");
                if (! _infoContactEntity.equals(_existingContactEntity)) {
                    return new RoomOpenHelper.ValidationResult(false, "contact_entity(com.mt.app.spaces.room.ContactEntity).\n"
                            + " Expected:\n" + _infoContactEntity + "\n"
                            + " Found:\n" + _existingContactEntity);
                }
                final HashMap<String, TableInfo.Column> _columnsMessageEntity = new HashMap<String, TableInfo.Column>(10);
                _columnsMessageEntity.put("nid", new TableInfo.Column("nid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessageEntity.put("table_number", new TableInfo.Column("table_number", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessageEntity.put("contact_id", new TableInfo.Column("contact_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessageEntity.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessageEntity.put("received", new TableInfo.Column("received", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessageEntity.put("favourite", new TableInfo.Column("favourite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessageEntity.put("in_garbage", new TableInfo.Column("in_garbage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessageEntity.put("tmp", new TableInfo.Column("tmp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessageEntity.put("not_read", new TableInfo.Column("not_read", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessageEntity.put("data", new TableInfo.Column("data", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMessageEntity = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMessageEntity = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMessageEntity = new TableInfo("spaces_messages", _columnsMessageEntity, _foreignKeysMessageEntity, _indicesMessageEntity);
                final TableInfo _existingMessageEntity = TableInfo.read(_db, "spaces_messages");
                if (! _infoMessageEntity.equals(_existingMessageEntity)) {
                    return new RoomOpenHelper.ValidationResult(false, "spaces_messages(com.mt.app.spaces.room.MessageEntity).\n"
                            + " Expected:\n" + _infoMessageEntity + "\n"
                            + " Found:\n" + _existingMessageEntity);
                }
                final HashMap<String, TableInfo.Column> _columnsLentaObjectEntity = new HashMap<String, TableInfo.Column>(11);
                _columnsLentaObjectEntity.put("nid", new TableInfo.Column("nid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLentaObjectEntity.put("table_number", new TableInfo.Column("table_number", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLentaObjectEntity.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLentaObjectEntity.put("author_type", new TableInfo.Column("author_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLentaObjectEntity.put("author_id", new TableInfo.Column("author_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLentaObjectEntity.put("real_author_type", new TableInfo.Column("real_author_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLentaObjectEntity.put("real_author_id", new TableInfo.Column("real_author_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLentaObjectEntity.put("list_type", new TableInfo.Column("list_type", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLentaObjectEntity.put("list_id", new TableInfo.Column("list_id", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLentaObjectEntity.put("sort_value", new TableInfo.Column("sort_value", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLentaObjectEntity.put("data", new TableInfo.Column("data", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysLentaObjectEntity = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesLentaObjectEntity = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLentaObjectEntity = new TableInfo("spaces_lenta_objects", _columnsLentaObjectEntity, _foreignKeysLentaObjectEntity, _indicesLentaObjectEntity);
                final TableInfo _existingLentaObjectEntity = TableInfo.read(_db, "spaces_lenta_objects");
                if (! _infoLentaObjectEntity.equals(_existingLentaObjectEntity)) {
                    return new RoomOpenHelper.ValidationResult(false, "spaces_lenta_objects(com.mt.app.spaces.room.LentaObjectEntity).\n"
                            + " Expected:\n" + _infoLentaObjectEntity + "\n"
                            + " Found:\n" + _existingLentaObjectEntity);
                }
                final HashMap<String, TableInfo.Column> _columnsLentaSubscribeEntity = new HashMap<String, TableInfo.Column>(5);
                _columnsLentaSubscribeEntity.put("nid", new TableInfo.Column("nid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLentaSubscribeEntity.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLentaSubscribeEntity.put("author_type", new TableInfo.Column("author_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLentaSubscribeEntity.put("list_type", new TableInfo.Column("list_type", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLentaSubscribeEntity.put("data", new TableInfo.Column("data", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysLentaSubscribeEntity = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesLentaSubscribeEntity = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLentaSubscribeEntity = new TableInfo("spaces_lenta_subscribes", _columnsLentaSubscribeEntity, _foreignKeysLentaSubscribeEntity, _indicesLentaSubscribeEntity);
                final TableInfo _existingLentaSubscribeEntity = TableInfo.read(_db, "spaces_lenta_subscribes");
                if (! _infoLentaSubscribeEntity.equals(_existingLentaSubscribeEntity)) {
                    return new RoomOpenHelper.ValidationResult(false, "spaces_lenta_subscribes(com.mt.app.spaces.room.LentaSubscribeEntity).\n"
                            + " Expected:\n" + _infoLentaSubscribeEntity + "\n"
                            + " Found:\n" + _existingLentaSubscribeEntity);
                }
                final HashMap<String, TableInfo.Column> _columnsGarbageContactEntity = new HashMap<String, TableInfo.Column>(5);
                _columnsGarbageContactEntity.put("tableNumber", new TableInfo.Column("tableNumber", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGarbageContactEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGarbageContactEntity.put("contactType", new TableInfo.Column("contactType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGarbageContactEntity.put("mTime", new TableInfo.Column("mTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGarbageContactEntity.put("data", new TableInfo.Column("data", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysGarbageContactEntity = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesGarbageContactEntity = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoGarbageContactEntity = new TableInfo("garbage_contact_entity", _columnsGarbageContactEntity, _foreignKeysGarbageContactEntity, _indicesGarbageContactEntity);
                final TableInfo _existingGarbageContactEntity = TableInfo.read(_db, "garbage_contact_entity");
                if (! _infoGarbageContactEntity.equals(_existingGarbageContactEntity)) {
                    return new RoomOpenHelper.ValidationResult(false, "garbage_contact_entity(com.mt.app.spaces.room.GarbageContactEntity).\n"
                            + " Expected:\n" + _infoGarbageContactEntity + "\n"
                            + " Found:\n" + _existingGarbageContactEntity);
                }
                final HashMap<String, TableInfo.Column> _columnsSyncContactEntity = new HashMap<String, TableInfo.Column>(4);
                _columnsSyncContactEntity.put("nid", new TableInfo.Column("nid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSyncContactEntity.put("seen", new TableInfo.Column("seen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSyncContactEntity.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSyncContactEntity.put("data", new TableInfo.Column("data", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSyncContactEntity = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSyncContactEntity = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSyncContactEntity = new TableInfo("spaces_sync_contacts", _columnsSyncContactEntity, _foreignKeysSyncContactEntity, _indicesSyncContactEntity);
                final TableInfo _existingSyncContactEntity = TableInfo.read(_db, "spaces_sync_contacts");
                if (! _infoSyncContactEntity.equals(_existingSyncContactEntity)) {
                    return new RoomOpenHelper.ValidationResult(false, "spaces_sync_contacts(com.mt.app.spaces.room.SyncContactEntity).\n"
                            + " Expected:\n" + _infoSyncContactEntity + "\n"
                            + " Found:\n" + _existingSyncContactEntity);
                }
                final HashMap<String, TableInfo.Column> _columnsJournalRecordEntity = new HashMap<String, TableInfo.Column>(8);
                _columnsJournalRecordEntity.put("nid", new TableInfo.Column("nid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsJournalRecordEntity.put("table_number", new TableInfo.Column("table_number", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsJournalRecordEntity.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsJournalRecordEntity.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsJournalRecordEntity.put("answer", new TableInfo.Column("answer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsJournalRecordEntity.put("filter", new TableInfo.Column("filter", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsJournalRecordEntity.put("sort", new TableInfo.Column("sort", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsJournalRecordEntity.put("data", new TableInfo.Column("data", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysJournalRecordEntity = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesJournalRecordEntity = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoJournalRecordEntity = new TableInfo("spaces_journal", _columnsJournalRecordEntity, _foreignKeysJournalRecordEntity, _indicesJournalRecordEntity);
                final TableInfo _existingJournalRecordEntity = TableInfo.read(_db, "spaces_journal");
                if (! _infoJournalRecordEntity.equals(_existingJournalRecordEntity)) {
                    return new RoomOpenHelper.ValidationResult(false, "spaces_journal(com.mt.app.spaces.room.JournalRecordEntity).\n"
                            + " Expected:\n" + _infoJournalRecordEntity + "\n"
                            + " Found:\n" + _existingJournalRecordEntity);
                }
                final HashMap<String, TableInfo.Column> _columnsSharedZoneDirEntity = new HashMap<String, TableInfo.Column>(3);
                _columnsSharedZoneDirEntity.put("nid", new TableInfo.Column("nid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSharedZoneDirEntity.put("parent_dir", new TableInfo.Column("parent_dir", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSharedZoneDirEntity.put("data", new TableInfo.Column("data", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSharedZoneDirEntity = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSharedZoneDirEntity = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSharedZoneDirEntity = new TableInfo("spaces_shared_zone_directories", _columnsSharedZoneDirEntity, _foreignKeysSharedZoneDirEntity, _indicesSharedZoneDirEntity);
                final TableInfo _existingSharedZoneDirEntity = TableInfo.read(_db, "spaces_shared_zone_directories");
                if (! _infoSharedZoneDirEntity.equals(_existingSharedZoneDirEntity)) {
                    return new RoomOpenHelper.ValidationResult(false, "spaces_shared_zone_directories(com.mt.app.spaces.room.SharedZoneDirEntity).\n"
                            + " Expected:\n" + _infoSharedZoneDirEntity + "\n"
                            + " Found:\n" + _existingSharedZoneDirEntity);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "c3e81f5a0b7d294e6a1c8f3b5d0e7a92", "9e4a7c1d2b8f3e6a0d5c9b2f7e1a4c3d");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "contact_entity","spaces_messages","spaces_lenta_objects","spaces_lenta_subscribes","garbage_contact_entity","spaces_sync_contacts","spaces_journal","spaces_shared_zone_directories");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `contact_entity`");
            _db.execSQL("DELETE FROM `spaces_messages`");
            _db.execSQL("DELETE FROM `spaces_lenta_objects`");
            _db.execSQL("DELETE FROM `spaces_lenta_subscribes`");
            _db.execSQL("DELETE FROM `garbage_contact_entity`");
            _db.execSQL("DELETE FROM `spaces_sync_contacts`");
            _db.execSQL("DELETE FROM `spaces_journal`");
            _db.execSQL("DELETE FROM `spaces_shared_zone_directories`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(ContactDao.class, ContactDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(MessageDao.class, MessageDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(LentaObjectDao.class, LentaObjectDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(LentaSubscribeDao.class, LentaSubscribeDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(GarbageContactDao.class, GarbageContactDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(SyncContactDao.class, SyncContactDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(JournalRecordDao.class, JournalRecordDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(SharedZoneDao.class, SharedZoneDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public ContactDao contactDao() {
        if (_contactDao != null) {
            return _contactDao;
        } else {
            synchronized(this) {
                if(_contactDao == null) {
                    _contactDao = new ContactDao_Impl(this);
                }
                return _contactDao;
            }
        }
    }

    @Override
    public MessageDao messageDao() {
        if (_messageDao != null) {
            return _messageDao;
        } else {
            synchronized(this) {
                if(_messageDao == null) {
                    _messageDao = new MessageDao_Impl(this);
                }
                return _messageDao;
            }
        }
    }

    @Override
    public LentaObjectDao lentaObjectDao() {
        if (_lentaObjectDao != null) {
            return _lentaObjectDao;
        } else {
            synchronized(this) {
                if(_lentaObjectDao == null) {
                    _lentaObjectDao = new LentaObjectDao_Impl(this);
                }
                return _lentaObjectDao;
            }
        }
    }

    @Override
    public LentaSubscribeDao lentaSubscribeDao() {
        if (_lentaSubscribeDao != null) {
            return _lentaSubscribeDao;
        } else {
            synchronized(this) {
                if(_lentaSubscribeDao == null) {
                    _lentaSubscribeDao = new LentaSubscribeDao_Impl(this);
                }
                return _lentaSubscribeDao;
            }
        }
    }

    @Override
    public GarbageContactDao contactGarbageDao() {
        if (_garbageContactDao != null) {
            return _garbageContactDao;
        } else {
            synchronized(this) {
                if(_garbageContactDao == null) {
                    _garbageContactDao = new GarbageContactDao_Impl(this);
                }
                return _garbageContactDao;
            }
        }
    }

    @Override
    public SyncContactDao syncContactDao() {
        if (_syncContactDao != null) {
            return _syncContactDao;
        } else {
            synchronized(this) {
                if(_syncContactDao == null) {
                    _syncContactDao = new SyncContactDao_Impl(this);
                }
                return _syncContactDao;
            }
        }
    }

    @Override
    public JournalRecordDao journalRecordDao() {
        if (_journalRecordDao != null) {
            return _journalRecordDao;
        } else {
            synchronized(this) {
                if(_journalRecordDao == null) {
                    _journalRecordDao = new JournalRecordDao_Impl(this);
                }
                return _journalRecordDao;
            }
        }
    }

    @Override
    public SharedZoneDao sharedZoneDao() {
        if (_sharedZoneDao != null) {
            return _sharedZoneDao;
        } else {
            synchronized(this) {
                if(_sharedZoneDao == null) {
                    _sharedZoneDao = new SharedZoneDao_Impl(this);
                }
                return _sharedZoneDao;
            }
        }
    }
}
