/*
 * Supplies the concrete database class that Room.databaseBuilder instantiates for CheckDatabase.
 * createOpenHelper wires a RoomOpenHelper whose delegate, at schema version 1, creates check_table
 * and a master table recording the schema identity hash, and drops tables on destructive
 * migration. The delegate also forwards create and open events to registered callbacks and
 * validates the stored table against the expected columns. The invalidation tracker watches
 * check_table, clearAllTables empties it, and getCheckDao lazily creates one shared CheckDao_Impl.
 */
package com.melvetia.mobilpdks_puantor.Room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CheckDatabase_Impl extends CheckDatabase {
  private volatile CheckDao _checkDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT keeps ids of deleted rows from being reused. is_nfc is the only non-key
        // NOT NULL column, matching its primitive int field.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `check_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `check_datetime` TEXT, `check_type` TEXT, `nfc_job_id` TEXT, `check_company_location` TEXT, `is_nfc` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The single master row stores the identity hash that is compared with the first hash
        // passed to RoomOpenHelper below, and OR REPLACE keeps only that one row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '37ec38c6703009254d328bbd5d7c8212')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `check_table`");
        // Registered callbacks are notified only after the table has been dropped.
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
        // mDatabase is set before the tracker is initialised and before the callbacks run, so both
        // can use the open connection.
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
        final HashMap<String, TableInfo.Column> _columnsCheckTable = new HashMap<String, TableInfo.Column>(6);
        // Mirrors the CREATE statement. The third argument marks NOT NULL, and the fourth gives
        // the primary-key position: 1 for id and 0 for every other column.
        _columnsCheckTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckTable.put("check_datetime", new TableInfo.Column("check_datetime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckTable.put("check_type", new TableInfo.Column("check_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckTable.put("nfc_job_id", new TableInfo.Column("nfc_job_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckTable.put("check_company_location", new TableInfo.Column("check_company_location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckTable.put("is_nfc", new TableInfo.Column("is_nfc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCheckTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCheckTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCheckTable = new TableInfo("check_table", _columnsCheckTable, _foreignKeysCheckTable, _indicesCheckTable);
        final TableInfo _existingCheckTable = TableInfo.read(_db, "check_table");
        // A mismatch returns failure carrying both table descriptions, which makes opening fail
        // with an exception instead of using a table that differs.
        if (! _infoCheckTable.equals(_existingCheckTable)) {
          return new RoomOpenHelper.ValidationResult(false, "check_table(com.melvetia.mobilpdks_puantor.Room.Check).\n"
                  + " Expected:\n" + _infoCheckTable + "\n"
                  + " Found:\n" + _existingCheckTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "37ec38c6703009254d328bbd5d7c8212", "a291a1c25ca6443618fdb950ca74e94a");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only check_table is observed, because there are no views or shadow tables here.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "check_table");
  }

  @Override
  public void clearAllTables() {
    // Throws if run on the main thread, because the work below is blocking disk writes.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `check_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, a full WAL checkpoint and then VACUUM reclaim file space. VACUUM
      // is skipped while an outer transaction is still open, because SQLite refuses to vacuum
      // inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CheckDao getCheckDao() {
    // Double-checked locking on the volatile field creates one CheckDao_Impl per database instance
    // without locking on later calls.
    if (_checkDao != null) {
      return _checkDao;
    } else {
      synchronized(this) {
        if(_checkDao == null) {
          _checkDao = new CheckDao_Impl(this);
        }
        return _checkDao;
      }
    }
  }
}
