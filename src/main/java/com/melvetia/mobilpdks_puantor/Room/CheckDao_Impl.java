/*
 * Implements CheckDao against check_table of a RoomDatabase. The constructor builds one statement
 * helper per write operation. Each write method wraps its helper in a transaction that commits
 * only when setTransactionSuccessful runs before endTransaction, so an exception rolls back the
 * whole batch. Read methods acquire a pooled RoomSQLiteQuery, bind arguments and run it through
 * DBUtil.query, then close the cursor and release the statement in finally. Every method first
 * asserts that it is not called inside a suspending transaction.
 */
package com.melvetia.mobilpdks_puantor.Room;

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
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CheckDao_Impl implements CheckDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Check> __insertionAdapterOfCheck;

  private final EntityDeletionOrUpdateAdapter<Check> __deletionAdapterOfCheck;

  private final EntityDeletionOrUpdateAdapter<Check> __updateAdapterOfCheck;

  private final SharedSQLiteStatement __preparedStmtOfNukeChecks;

  public CheckDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCheck = new EntityInsertionAdapter<Check>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so AUTOINCREMENT assigns the key. INSERT OR
        // IGNORE skips a conflicting row, such as one with an existing id, instead of raising an
        // error, and that row is then reported with id -1.
        return "INSERT OR IGNORE INTO `check_table` (`id`,`check_datetime`,`check_type`,`nfc_job_id`,`check_company_location`,`is_nfc`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Check value) {
        // id is bound as a long even when it is 0, because the SQL, not this code, decides that 0
        // means a new row.
        stmt.bindLong(1, value.id);
        // Each nullable text field binds NULL explicitly, because bindString rejects a null value.
        if (value.check_datetime == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.check_datetime);
        }
        if (value.check_type == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.check_type);
        }
        if (value.nfc_job_id == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.nfc_job_id);
        }
        if (value.check_company_location == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.check_company_location);
        }
        // is_nfc is a primitive int and its column is NOT NULL, so it needs no null branch.
        stmt.bindLong(6, value.is_nfc);
      }
    };
    this.__deletionAdapterOfCheck = new EntityDeletionOrUpdateAdapter<Check>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched only by id, and the other field values of the passed Check are ignored.
        return "DELETE FROM `check_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Check value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfCheck = new EntityDeletionOrUpdateAdapter<Check>(__db) {
      @Override
      public String createQuery() {
        // Parameter 1 rewrites id and parameter 7 selects the row, and both are bound from
        // value.id, so the key stays unchanged. OR ABORT makes a constraint failure abort the
        // statement and throw.
        return "UPDATE OR ABORT `check_table` SET `id` = ?,`check_datetime` = ?,`check_type` = ?,`nfc_job_id` = ?,`check_company_location` = ?,`is_nfc` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Check value) {
        stmt.bindLong(1, value.id);
        if (value.check_datetime == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.check_datetime);
        }
        if (value.check_type == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.check_type);
        }
        if (value.nfc_job_id == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.nfc_job_id);
        }
        if (value.check_company_location == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.check_company_location);
        }
        stmt.bindLong(6, value.is_nfc);
        stmt.bindLong(7, value.id);
      }
    };
    // Compiled once and reused across nukeChecks calls through acquire and release.
    this.__preparedStmtOfNukeChecks = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM check_table";
        return _query;
      }
    };
  }

  @Override
  public long[] insert(final Check... checks) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns one row id per input, in input order. For example, inserting two new checks into a
      // table that has never held rows yields [1, 2].
      long[] _result = __insertionAdapterOfCheck.insertAndReturnIdsArray(checks);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Check... checks) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the statement once per element, and a Check whose id matches no row is
      // skipped without error.
      __deletionAdapterOfCheck.handleMultiple(checks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Check... checks) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element runs one UPDATE, and an absent id changes nothing.
      __updateAdapterOfCheck.handleMultiple(checks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void nukeChecks() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction begins and given back in finally, so it
    // returns to the shared slot even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfNukeChecks.acquire();
    __db.beginTransaction();
    try {
      // Deletes every row but keeps the AUTOINCREMENT counter, so later inserts continue numbering
      // above the highest id used before.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfNukeChecks.release(_stmt);
    }
  }

  @Override
  public int getCheckCount(final String check_type) {
    final String _sql = "SELECT count(*) FROM check_table WHERE check_type = ?";
    // Acquires a pooled query sized for one argument, and the release in finally returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null check_type binds NULL, and because check_type = NULL is never true in SQL, the count
    // is then 0.
    if (check_type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, check_type);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) always yields one row, so the 0 fallback only guards against an empty cursor.
      if (_cursor.moveToFirst()) {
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
  public int getAllCount() {
    // Uses the same single-row count pattern as getCheckCount, over all rows regardless of type.
    final String _sql = "SELECT count(*) FROM check_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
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
  public List<Check> getAllChecks() {
    final String _sql = "SELECT * FROM check_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop, and the lookup throws if the
      // result lacks a column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCheckDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "check_datetime");
      final int _cursorIndexOfCheckType = CursorUtil.getColumnIndexOrThrow(_cursor, "check_type");
      final int _cursorIndexOfNfcJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "nfc_job_id");
      final int _cursorIndexOfCheckCompanyLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "check_company_location");
      final int _cursorIndexOfIsNfc = CursorUtil.getColumnIndexOrThrow(_cursor, "is_nfc");
      // The list is sized from the cursor's row count so it does not have to grow while filling.
      final List<Check> _result = new ArrayList<Check>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Check _item;
        final String _tmpCheck_datetime;
        _tmpCheck_datetime = _cursor.getString(_cursorIndexOfCheckDatetime);
        final String _tmpCheck_type;
        _tmpCheck_type = _cursor.getString(_cursorIndexOfCheckType);
        final String _tmpNfc_job_id;
        _tmpNfc_job_id = _cursor.getString(_cursorIndexOfNfcJobId);
        final String _tmpCheck_company_location;
        _tmpCheck_company_location = _cursor.getString(_cursorIndexOfCheckCompanyLocation);
        final int _tmpIs_nfc;
        _tmpIs_nfc = _cursor.getInt(_cursorIndexOfIsNfc);
        // The constructor has no id parameter, so id is copied into the public field after
        // construction.
        _item = new Check(_tmpCheck_datetime,_tmpCheck_type,_tmpNfc_job_id,_tmpCheck_company_location,_tmpIs_nfc);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Check getCheck(final int id) {
    final String _sql = "SELECT * FROM check_table WHERE `id` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCheckDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "check_datetime");
      final int _cursorIndexOfCheckType = CursorUtil.getColumnIndexOrThrow(_cursor, "check_type");
      final int _cursorIndexOfNfcJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "nfc_job_id");
      final int _cursorIndexOfCheckCompanyLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "check_company_location");
      final int _cursorIndexOfIsNfc = CursorUtil.getColumnIndexOrThrow(_cursor, "is_nfc");
      final Check _result;
      // Only the first row is read, and because id is the primary key at most one row can match.
      if(_cursor.moveToFirst()) {
        final String _tmpCheck_datetime;
        _tmpCheck_datetime = _cursor.getString(_cursorIndexOfCheckDatetime);
        final String _tmpCheck_type;
        _tmpCheck_type = _cursor.getString(_cursorIndexOfCheckType);
        final String _tmpNfc_job_id;
        _tmpNfc_job_id = _cursor.getString(_cursorIndexOfNfcJobId);
        final String _tmpCheck_company_location;
        _tmpCheck_company_location = _cursor.getString(_cursorIndexOfCheckCompanyLocation);
        final int _tmpIs_nfc;
        _tmpIs_nfc = _cursor.getInt(_cursorIndexOfIsNfc);
        _result = new Check(_tmpCheck_datetime,_tmpCheck_type,_tmpNfc_job_id,_tmpCheck_company_location,_tmpIs_nfc);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.id = _tmpId;
      } else {
        // An unknown id yields null rather than an exception, so callers must check the result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
