/*
 * Room database for the single FailEntity table, at schema version 2, that hands out one shared
 * FailDao. createOpenHelper connects a RoomOpenHelper delegate to the configured SQLite factory.
 * The delegate creates, drops and checks the schema and forwards lifecycle events to the
 * registered callbacks. onOpen starts the invalidation tracker built by createInvalidationTracker,
 * which lets the dao's LiveData queries refresh after writes. clearAllTables empties the table and
 * then compacts the file.
 */
package valdavia.game.calcfast.storedata;

import androidx.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class FailDatabase_Impl extends FailDatabase {
  /**
   * volatile lets the lock-free read in getFailDao see a dao that another thread has fully built.
   */
  private volatile FailDao _failDao;

  @Override
  protected androidx.room.InvalidationTracker createInvalidationTracker() {
    // The empty maps mean there are no shadow tables or views, so the tracker watches only
    // FailEntity.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "FailEntity");
  }

  /**
   * Delegate(2) declares schema version 2, and the two hashes after the delegate are what
   * RoomOpenHelper compares with the identity stored on disk.
   */
  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration) {
    // The first hash passed here must equal the one written into room_master_table in createAllTables().
    // Changing only one of them makes the stored identity disagree with the expected one.
    final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // Both columns are NOT NULL and calculation is the primary key, so each calculation has
        // exactly one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `FailEntity` (`nrFails` INTEGER NOT NULL, `calculation` TEXT NOT NULL, PRIMARY KEY(`calculation`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Id 42 is the only row of room_master_table, and INSERT OR REPLACE keeps it the only row
        // if createAllTables() runs again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '414b170307f32c65e08e841a80e43048')");
      }

      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // Dropping FailEntity loses all counts; callbacks are then told of the destructive
        // migration, and the null check covers a database built without callbacks.
        db.execSQL("DROP TABLE IF EXISTS `FailEntity`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(androidx.sqlite.db.SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // The database is stored and the tracker started before any user onOpen callback runs, so
        // those callbacks already see both in place.
        mDatabase = db;
        FailDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
        androidx.room.util.DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase db) {
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsFailEntity = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        // The arguments after the type are notNull, then primary-key position (0 means not in the
        // key, 1 means first key column), then the default value, which is none.
        _columnsFailEntity.put("nrFails", new androidx.room.util.TableInfo.Column("nrFails", "INTEGER", true, 0, null, 1));
        _columnsFailEntity.put("calculation", new androidx.room.util.TableInfo.Column("calculation", "TEXT", true, 1, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysFailEntity = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesFailEntity = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoFailEntity = new androidx.room.util.TableInfo("FailEntity", _columnsFailEntity, _foreignKeysFailEntity, _indicesFailEntity);
        final androidx.room.util.TableInfo _existingFailEntity = androidx.room.util.TableInfo.read(db, "FailEntity");
        // The expected table is compared with the one read from disk. A difference in columns,
        // foreign keys or indices returns false with both descriptions, and RoomOpenHelper treats
        // that as a failed check.
        if (! _infoFailEntity.equals(_existingFailEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "FailEntity(valdavia.game.calcfast.storedata.FailEntity).\n"
                  + " Expected:\n" + _infoFailEntity + "\n"
                  + " Found:\n" + _existingFailEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
      }
    }, "414b170307f32c65e08e841a80e43048", "2b863b1c7f879012f23c0f032c49ef8f");
    // The factory from the configuration builds the real helper under this database's name, with
    // openHelper as its callback, so create, upgrade and open events reach the delegate.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(openHelper)
        .build();
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Deleting and vacuuming block the calling thread, so calling this from the main thread is
    // rejected before any work starts.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `FailEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes pending pages back to the main
      // file, and VACUUM runs only when no outer transaction is still open, since SQLite forbids
      // VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public FailDao getFailDao() {
    // The unlocked check is the fast path; the synchronized recheck stops two threads that both
    // saw null from each creating a dao.
    if (_failDao != null) {
      return _failDao;
    } else {
      synchronized(this) {
        if(_failDao == null) {
          _failDao = new FailDao_Impl(this);
        }
        return _failDao;
      }
    }
  }
}
