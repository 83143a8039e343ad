/*
 * Gives LocalBillingDb its concrete open helper, invalidation tracker, table wipe and DAO
 * accessor. Room calls createOpenHelper when the database is first used. The Delegate then creates
 * the table on a new file, checks the stored schema against the expected one on later opens, and
 * starts change tracking on each open. entitlementsDao hands every caller the same
 * EntitlementsDao_Impl, which writes through this database.
 */
package com.zenvilin.proxima.factories.billingrepository.localdb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The database class Room.databaseBuilder looks up by name, written by hand in the form of Room's
 * generated code (the processor is not run, so that the committed EntitlementsDao_Impl stays the
 * only one). Schema version 1: the premium_user table of PremiumUser.
 */
public final class LocalBillingDb_Impl extends LocalBillingDb {

    // Identity of the schema below, kept by Room in room_master_table; change it with the schema.
    private static final String IDENTITY_HASH = "premium_user:entitled,id:v1";

    /**
     * Must match the columns in onValidateSchema: entitled holds the boolean as INTEGER, and id is
     * the single-row key. A change here also needs a new schema version and a new IDENTITY_HASH.
     */
    private static final String CREATE_PREMIUM_USER =
            "CREATE TABLE IF NOT EXISTS `premium_user` (`entitled` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))";

    private volatile EntitlementsDao _entitlementsDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The version given here must equal the version of 1 in LocalBillingDb's @Database.
        // IDENTITY_HASH is passed twice, as the current and legacy identity, so a file is accepted
        // only when its stored identity equals it.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL(CREATE_PREMIUM_USER);
                _db.execSQL(RoomMasterTable.CREATE_QUERY);
                // Stores the identity that later opens compare before they trust the table.
                _db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Runs when Room rebuilds the file destructively, and the registered callbacks are
                // told about it.
                _db.execSQL("DROP TABLE IF EXISTS `premium_user`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++)
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++)
                        mCallbacks.get(_i).onCreate(_db);
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Keeping the open database and starting change tracking here lets the LiveData of
                // getPremiumUser refresh after BillingRepository inserts a row.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++)
                        mCallbacks.get(_i).onOpen(_db);
                }
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columns = new HashMap<>(2);
                _columns.put("entitled", new TableInfo.Column("entitled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // Primary key position 1 marks id as the only key column, while 0 marks entitled
                // as outside the key. The true values match NOT NULL.
                _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _expected = new TableInfo("premium_user", _columns,
                        new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existing = TableInfo.read(_db, "premium_user");
                // On a mismatch Room refuses to open the database and reports both table
                // descriptions.
                if (!_expected.equals(_existing)) {
                    return new RoomOpenHelper.ValidationResult(false, "premium_user(PremiumUser).\n"
                            + " Expected:\n" + _expected + "\n"
                            + " Found:\n" + _existing);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Without the table here, getPremiumUser's LiveData could not be created.
        return new InvalidationTracker(this, new HashMap<String, String>(0),
                new HashMap<String, Set<String>>(0), "premium_user");
    }

    @Override
    public void clearAllTables() {
        // Room forbids this on the main thread, so callers must run it on a background thread, as
        // BillingRepository does for its writes.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `premium_user`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint and VACUUM run after the transaction ends, because SQLite rejects
            // VACUUM inside a transaction. The inTransaction check skips it when an outer
            // transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction())
                _db.execSQL("VACUUM");
        }
    }

    @Override
    public EntitlementsDao entitlementsDao() {
        // The volatile field and second null check ensure that concurrent first calls still create
        // only one DAO.
        if (_entitlementsDao != null)
            return _entitlementsDao;
        synchronized (this) {
            if (_entitlementsDao == null)
                _entitlementsDao = new EntitlementsDao_Impl(this);
            return _entitlementsDao;
        }
    }
}
