package in_s.plyask.tca.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import in_s.plyask.tca.database.entity.GpsCoordinatesEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the gps table in the generated shape. Each write is its own transaction, and each
 * read closes its cursor and releases its statement.
 */
@SuppressWarnings("unchecked")
public final class GpsCoordinatesDAO_Impl implements GpsCoordinatesDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GpsCoordinatesEntity> __insertionAdapterOfGpsCoordinatesEntity;

  private final EntityDeletionOrUpdateAdapter<GpsCoordinatesEntity> __deletionAdapterOfGpsCoordinatesEntity;

  private final EntityDeletionOrUpdateAdapter<GpsCoordinatesEntity> __updateAdapterOfGpsCoordinatesEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public GpsCoordinatesDAO_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGpsCoordinatesEntity = new EntityInsertionAdapter<GpsCoordinatesEntity>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final GpsCoordinatesEntity value) {
        bindEntity(statement, value);
      }

      @Override
      protected String createQuery() {
        // A null id lets AUTOINCREMENT assign one. An id already present aborts the call, and the
        // whole batch rolls back.
        return "INSERT OR ABORT INTO `gps` (`id`,`location`,`date`,`web`) VALUES (?,?,?,?)";
      }
    };
    this.__deletionAdapterOfGpsCoordinatesEntity = new EntityDeletionOrUpdateAdapter<GpsCoordinatesEntity>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final GpsCoordinatesEntity value) {
        // A null id matches no row, so delete does nothing.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, value.getId());
        }
      }

      @Override
      protected String createQuery() {
        return "DELETE FROM `gps` WHERE `id` = ?";
      }
    };
    this.__updateAdapterOfGpsCoordinatesEntity = new EntityDeletionOrUpdateAdapter<GpsCoordinatesEntity>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final GpsCoordinatesEntity value) {
        bindEntity(statement, value);
        // Parameter 5 is the WHERE id, following the four SET values from bindEntity.
        if (value.getId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, value.getId());
        }
      }

      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `gps` SET `id` = ?,`location` = ?,`date` = ?,`web` = ? WHERE `id` = ?";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // WHERE 1 = 1 matches every row. AUTOINCREMENT keeps its counter in sqlite_sequence, so
        // new ids continue after the deleted ones.
        return "DELETE FROM gps WHERE 1 = 1";
      }
    };
  }

  // Parameters 1 to 4 in the column order id, location, date, web; web is stored as 0 or 1.
  private static void bindEntity(final SupportSQLiteStatement statement, final GpsCoordinatesEntity value) {
    if (value.getId() == null) {
      statement.bindNull(1);
    } else {
      statement.bindLong(1, value.getId());
    }
    // No null branch, because location is NOT NULL in the table.
    statement.bindString(2, value.getLocation());
    statement.bindLong(3, value.getDate());
    statement.bindLong(4, value.getWeb() ? 1 : 0);
  }

  @Override
  public List<Long> insertAll(final GpsCoordinatesEntity... markers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns new row ids in argument order. An empty call returns an empty list.
      List<Long> _result = __insertionAdapterOfGpsCoordinatesEntity.insertAndReturnIdsList(markers);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final GpsCoordinatesEntity marker) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfGpsCoordinatesEntity.handle(marker);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final GpsCoordinatesEntity... markers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // The total of rows changed. Ids absent from the table add 0.
      _total += __updateAdapterOfGpsCoordinatesEntity.handleMultiple(markers);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Released even if the delete throws, so the shared statement can be acquired again.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<GpsCoordinatesEntity> loadAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM gps", 0);
    return query(_statement);
  }

  @Override
  public GpsCoordinatesEntity loadById(final long gpsId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM gps WHERE id = (?)", 1);
    _statement.bindLong(1, gpsId);
    final List<GpsCoordinatesEntity> _result = query(_statement);
    // null when no row has that id.
    return _result.isEmpty() ? null : _result.get(0);
  }

  // Runs a SELECT * over gps and reads every row; columns are looked up by name.
  private List<GpsCoordinatesEntity> query(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfWeb = CursorUtil.getColumnIndexOrThrow(_cursor, "web");
      final List<GpsCoordinatesEntity> _result = new ArrayList<GpsCoordinatesEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
        final long _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        // Any nonzero value reads as true, so only 0 gives false.
        final boolean _tmpWeb = _cursor.getInt(_cursorIndexOfWeb) != 0;
        _result.add(new GpsCoordinatesEntity(_tmpId,_tmpLocation,_tmpDate,_tmpWeb));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Needs no converters, as the boolean is stored directly as 0 or 1.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
