/*
 * Keeps a failure count for each calculation string in the SQLite table FailEntity through Room.
 * The constructor builds three reusable statements on the shared RoomDatabase: an insert and an
 * update, both filled from a FailedCalculation, and a delete-all. Each write method runs its
 * statement inside a transaction on that database. getAllCalculations returns LiveData that
 * re-runs its query whenever failentity changes, while findByCalculation reads the table once on
 * the caller's thread.
 */
package valdavia.game.calcfast.storedata;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.concurrent.Callable;

public final class FailDao_Impl implements FailDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FailedCalculation> __insertionAdapterOfFailedCalculation;

  private final EntityDeletionOrUpdateAdapter<FailedCalculation> __updateAdapterOfFailedCalculation;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FailDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFailedCalculation = new EntityInsertionAdapter<FailedCalculation>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes inserting a calculation that already has a row (it is the primary key)
        // fail with a constraint error instead of overwriting the stored count.
        return "INSERT OR ABORT INTO `FailEntity` (`nrFails`,`calculation`) VALUES (?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, FailedCalculation value) {
        // Parameter 1 is nrFails from getCount() and parameter 2 is the calculation; a null
        // calculation is bound as SQL NULL because bindString is not used for null.
        statement.bindLong(1, value.getCount());
        if (value.getCalculation() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getCalculation());
        }
      }
    };
    this.__updateAdapterOfFailedCalculation = new EntityDeletionOrUpdateAdapter<FailedCalculation>(__db) {
      @Override
      public String createQuery() {
        // The calculation is both the SET value and the WHERE key, so only nrFails can actually
        // change, and a calculation with no row changes nothing.
        return "UPDATE OR ABORT `FailEntity` SET `nrFails` = ?,`calculation` = ? WHERE `calculation` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, FailedCalculation value) {
        statement.bindLong(1, value.getCount());
        if (value.getCalculation() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getCalculation());
        }
        // Parameter 3 fills the WHERE clause with the same calculation as parameter 2.
        if (value.getCalculation() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getCalculation());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite table names ignore case, so failentity names the FailEntity table.
        return "DELETE FROM failentity";
      }
    };
  }

  @Override
  public void insert(FailedCalculation failed) {
    __db.assertNotSuspendingTransaction();
    // The transaction commits only if setTransactionSuccessful is reached; an exception from the
    // adapter skips it, and endTransaction then rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFailedCalculation.insert(failed);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(FailedCalculation failed) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, but that number is dropped here, so callers
      // cannot tell a missing row from a real update.
      __updateAdapterOfFailedCalculation.handle(failed);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released last in finally, so it
    // is handed back for reuse even when the delete throws.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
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
  public LiveData<String[]> getAllCalculations() {
    // Descending order puts the three calculations with the most fails first. Fewer rows give a
    // shorter array, and an empty table gives an empty array.
    final String _sql = "SELECT calculation FROM failentity ORDER BY nrFails DESC LIMIT 3";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Listing failentity makes every change to that table run call() again and push the new array
    // to observers; false runs the query outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"failentity"}, false, new Callable<String[]>() {
      @Override
      public String[] call() {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          // The array is sized from the cursor's row count, which the LIMIT keeps at 3 or fewer,
          // and the loop fills it in cursor order.
          final String[] _result = new String[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(0);
            _result[_index] = _item;
            _index ++;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object is released only when this Callable is collected, because the LiveData
      // may run the same query many times before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public FailedCalculation findByCalculation(String calc) {
    final String _sql = "SELECT * FROM failentity WHERE calculation = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (calc == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, calc);
    }
    __db.assertNotSuspendingTransaction();
    // The query runs once on the calling thread, so later changes to the table are not reflected
    // in the result.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfNrFails = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "nrFails");
      final int _cursorIndexOfCalculation = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "calculation");
      final FailedCalculation _result;
      // Only the first row is read; because calculation is the primary key, at most one row can
      // match, and no match returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpCalculation;
        _tmpCalculation = _cursor.getString(_cursorIndexOfCalculation);
        _result = new FailedCalculation(_tmpCalculation);
        final int _tmpNrFails;
        _tmpNrFails = _cursor.getInt(_cursorIndexOfNrFails);
        _result.setCount(_tmpNrFails);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The query object is released after the cursor closes, on both the found and not-found
      // paths.
      _statement.release();
    }
  }
}
