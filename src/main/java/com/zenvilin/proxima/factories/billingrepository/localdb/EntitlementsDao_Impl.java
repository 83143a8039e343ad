/*
 * Room's implementation of EntitlementsDao for the premium_user table: three statement adapters
 * built once in the constructor turn a PremiumUser into bound SQL for insert, delete and update.
 * Each public write wraps its adapter call in a transaction that commits only if no exception
 * escapes. The Entitlement overloads delegate to the interface's default implementations inside
 * one transaction, and getPremiumUser exposes the row as LiveData that re-queries whenever the
 * table changes.
 */
package com.zenvilin.proxima.factories.billingrepository.localdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EntitlementsDao_Impl implements EntitlementsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PremiumUser> __insertionAdapterOfPremiumUser;

  private final EntityDeletionOrUpdateAdapter<PremiumUser> __deletionAdapterOfPremiumUser;

  private final EntityDeletionOrUpdateAdapter<PremiumUser> __updateAdapterOfPremiumUser;

  public EntitlementsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPremiumUser = new EntityInsertionAdapter<PremiumUser>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes inserting an existing id overwrite that row instead of failing.
        return "INSERT OR REPLACE INTO `premium_user` (`entitled`,`id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PremiumUser value) {
        // The boolean is stored as an integer, 1 for true and 0 for false; the reader maps any
        // non-zero value back to true.
        stmt.bindLong(1, value.getEntitled() ? 1 : 0);

        stmt.bindLong(2, value.getId());
        }
    };
    this.__deletionAdapterOfPremiumUser = new EntityDeletionOrUpdateAdapter<PremiumUser>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `premium_user` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PremiumUser value) {
        stmt.bindLong(1, value.getId());
        }
    };
    this.__updateAdapterOfPremiumUser = new EntityDeletionOrUpdateAdapter<PremiumUser>(__db) {
      @Override
      public String createQuery() {
        // The id is bound both as the new value and as the WHERE key, so an update never moves a
        // row to another id; when no row has that id, nothing changes.
        return "UPDATE OR ABORT `premium_user` SET `entitled` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PremiumUser value) {
        stmt.bindLong(1, value.getEntitled() ? 1 : 0);

        stmt.bindLong(2, value.getId());

        stmt.bindLong(3, value.getId());
      }
    };
  }

  @Override
  public void insert(final PremiumUser premium) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPremiumUser.insert(premium);
      // Marking success before endTransaction commits; if the adapter throws, this is skipped and
      // endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PremiumUser premium) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPremiumUser.handle(premium);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final PremiumUser premium) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPremiumUser.handle(premium);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final Entitlement... entitlements) {
    __db.beginTransaction();
    try {
      // Whatever writes the default implementation makes share this outer transaction, so they
      // commit or roll back together.
      EntitlementsDao.DefaultImpls.insert(EntitlementsDao_Impl.this, entitlements);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Entitlement... entitlements) {
    __db.beginTransaction();
    try {
      EntitlementsDao.DefaultImpls.update(EntitlementsDao_Impl.this, entitlements);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<PremiumUser> getPremiumUser() {
    final String _sql = "SELECT * FROM premium_user LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query runs on each invalidation of premium_user, not at call time; the LiveData emits
    // null when the table is empty and otherwise a single row.
    return __db.getInvalidationTracker().createLiveData(new String[]{"premium_user"}, false, new Callable<PremiumUser>() {
      @Override
      public PremiumUser call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEntitled = CursorUtil.getColumnIndexOrThrow(_cursor, "entitled");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final PremiumUser _result;
          if(_cursor.moveToFirst()) {
            final boolean _tmpEntitled;
            _tmpEntitled = _cursor.getInt(_cursorIndexOfEntitled) != 0;
            // The entity is built from entitled alone and its id is set afterwards from the
            // cursor.
            _result = new PremiumUser(_tmpEntitled);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _result.setId(_tmpId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is released only when this callable is garbage-collected, since it is
        // reused for every re-query.
        _statement.release();
      }
    });
  }
}
