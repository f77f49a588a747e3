package in_s.plyask.tca.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import in_s.plyask.tca.database.dao.CurrentBlDeviceDAO;
import in_s.plyask.tca.database.dao.CurrentBlDeviceDAO_Impl;
import in_s.plyask.tca.database.dao.GpsCoordinatesDAO;
import in_s.plyask.tca.database.dao.GpsCoordinatesDAO_Impl;
import in_s.plyask.tca.database.dao.LoadMapDAO;
import in_s.plyask.tca.database.dao.LoadMapDAO_Impl;
import in_s.plyask.tca.database.dao.StorageFileDAO;
import in_s.plyask.tca.database.dao.StorageFileDAO_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Written in the shape Room 2.6's annotation processor generates; Room.databaseBuilder finds it by
 * name. The identity hash is the MD5 of the four CREATE TABLE statements below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DataBase_Impl extends DataBase {
  // Written into room_master_table when the tables are created, and compared by RoomOpenHelper on
  // open. The CREATE statements, this hash and the checks in onValidateSchema must change
  // together.
  private static final String IDENTITY_HASH = "db895ffc025796a557561c12f82cdfee";

  private volatile LoadMapDAO _loadMapDAO;

  private volatile CurrentBlDeviceDAO _currentBlDeviceDAO;

  private volatile GpsCoordinatesDAO _gpsCoordinatesDAO;

  private volatile StorageFileDAO _storageFileDAO;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Schema version 1. getAutoMigrations supplies none, so moving to another version needs a
    // Migration given to the builder.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column types and NOT NULL flags here must match the TableInfo maps in onValidateSchema
        // exactly, or validation fails with the Expected/Found message.
        db.execSQL("CREATE TABLE IF NOT EXISTS `map` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `idMap` TEXT, `map` TEXT, `time` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `current_bl_device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `btDevice` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `gps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `location` TEXT NOT NULL, `date` INTEGER NOT NULL, `web` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `files` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `path` TEXT NOT NULL, `size` INTEGER NOT NULL, `modif` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // 42 is the fixed key of the single row Room reads the identity hash from.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Must name the same four tables as createAllTables.
        db.execSQL("DROP TABLE IF EXISTS `map`");
        db.execSQL("DROP TABLE IF EXISTS `current_bl_device`");
        db.execSQL("DROP TABLE IF EXISTS `gps`");
        db.execSQL("DROP TABLE IF EXISTS `files`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Keeps the opened database for RoomDatabase, then starts change tracking on the tables
        // listed in createInvalidationTracker.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsMap = new HashMap<>(4);
        // Arguments are name, type, notNull, primary key position (1 for id, 0 otherwise) and
        // default. id is not notNull because its CREATE column lacks NOT NULL.
        _columnsMap.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMap.put("idMap", new TableInfo.Column("idMap", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMap.put("map", new TableInfo.Column("map", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMap.put("time", new TableInfo.Column("time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _resultMap = check(db, "map", "LoadMapEntity", _columnsMap);
        // Stops at the first mismatching table, so the error names only that one.
        if (!_resultMap.isValid) {
          return _resultMap;
        }
        final HashMap<String, TableInfo.Column> _columnsCurrentBlDevice = new HashMap<>(2);
        _columnsCurrentBlDevice.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCurrentBlDevice.put("btDevice", new TableInfo.Column("btDevice", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _resultCurrentBlDevice = check(db, "current_bl_device", "CurrentBlDeviceEntity", _columnsCurrentBlDevice);
        if (!_resultCurrentBlDevice.isValid) {
          return _resultCurrentBlDevice;
        }
        final HashMap<String, TableInfo.Column> _columnsGps = new HashMap<>(4);
        _columnsGps.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // These three are notNull because their CREATE columns are declared NOT NULL.
        _columnsGps.put("location", new TableInfo.Column("location", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGps.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGps.put("web", new TableInfo.Column("web", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _resultGps = check(db, "gps", "GpsCoordinatesEntity", _columnsGps);
        if (!_resultGps.isValid) {
          return _resultGps;
        }
        final HashMap<String, TableInfo.Column> _columnsFiles = new HashMap<>(4);
        _columnsFiles.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFiles.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFiles.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFiles.put("modif", new TableInfo.Column("modif", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        return check(db, "files", "StorageFileEntity", _columnsFiles);
      }

      private RoomOpenHelper.ValidationResult check(final SupportSQLiteDatabase db, final String table,
          final String entity, final HashMap<String, TableInfo.Column> columns) {
        // No foreign keys or indices are expected. Adding one to a table means adding it here as
        // well.
        final TableInfo _expected = new TableInfo(table, columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(db, table);
        if (!_expected.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, table + "(in_s.plyask.tca.database.entity." + entity + ").\n"
                  + " Expected:\n" + _expected + "\n"
                  + " Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the tables listed here report changes. A new table must be added here, or observers of
    // its queries never hear of writes to it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "map","current_bl_device","gps","files");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes commit together, or none does.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `map`");
      _db.execSQL("DELETE FROM `current_bl_device`");
      _db.execSQL("DELETE FROM `gps`");
      _db.execSQL("DELETE FROM `files`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LoadMapDAO.class, LoadMapDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(CurrentBlDeviceDAO.class, CurrentBlDeviceDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(GpsCoordinatesDAO.class, GpsCoordinatesDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(StorageFileDAO.class, StorageFileDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty, as version 1 has no auto-migrations.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public LoadMapDAO loadMapEntityDAO() {
    if (_loadMapDAO != null) {
      return _loadMapDAO;
    } else {
      // Double-checked creation. The volatile field lets later calls skip the lock, and the lock
      // keeps each DAO to one instance per database.
      synchronized(this) {
        if(_loadMapDAO == null) {
          _loadMapDAO = new LoadMapDAO_Impl(this);
        }
        return _loadMapDAO;
      }
    }
  }

  @Override
  public CurrentBlDeviceDAO currentBlDeviceDAO() {
    if (_currentBlDeviceDAO != null) {
      return _currentBlDeviceDAO;
    } else {
      synchronized(this) {
        if(_currentBlDeviceDAO == null) {
          _currentBlDeviceDAO = new CurrentBlDeviceDAO_Impl(this);
        }
        return _currentBlDeviceDAO;
      }
    }
  }

  @Override
  public GpsCoordinatesDAO gpsCoordinatesDAO() {
    if (_gpsCoordinatesDAO != null) {
      return _gpsCoordinatesDAO;
    } else {
      synchronized(this) {
        if(_gpsCoordinatesDAO == null) {
          _gpsCoordinatesDAO = new GpsCoordinatesDAO_Impl(this);
        }
        return _gpsCoordinatesDAO;
      }
    }
  }

  @Override
  public StorageFileDAO storageFileDAO() {
    if (_storageFileDAO != null) {
      return _storageFileDAO;
    } else {
      synchronized(this) {
        if(_storageFileDAO == null) {
          _storageFileDAO = new StorageFileDAO_Impl(this);
        }
        return _storageFileDAO;
      }
    }
  }
}
