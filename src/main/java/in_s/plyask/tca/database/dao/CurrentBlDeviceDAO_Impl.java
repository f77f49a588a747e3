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

import in_s.plyask.tca.database.entity.CurrentBlDeviceEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for current_bl_device in the generated shape. Every write runs in its own transaction.
 * Reads go through query, which always closes the cursor and releases the statement.
 */
@SuppressWarnings("unchecked")
public final class CurrentBlDeviceDAO_Impl implements CurrentBlDeviceDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CurrentBlDeviceEntity> __insertionAdapterOfCurrentBlDeviceEntity;

  private final EntityDeletionOrUpdateAdapter<CurrentBlDeviceEntity> __deletionAdapterOfCurrentBlDeviceEntity;

  private final EntityDeletionOrUpdateAdapter<CurrentBlDeviceEntity> __updateAdapterOfCurrentBlDeviceEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public CurrentBlDeviceDAO_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR ABORT: an explicit id already in the table fails the call, and the transaction
    // rolls back the rows inserted before it. A null id lets AUTOINCREMENT pick one.
    this.__insertionAdapterOfCurrentBlDeviceEntity = new EntityInsertionAdapter<CurrentBlDeviceEntity>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final CurrentBlDeviceEntity value) {
        bindEntity(statement, value);
      }

      @Override
      protected String createQuery() {
        return "INSERT OR ABORT INTO `current_bl_device` (`id`,`btDevice`) VALUES (?,?)";
      }
    };
    this.__deletionAdapterOfCurrentBlDeviceEntity = new EntityDeletionOrUpdateAdapter<CurrentBlDeviceEntity>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final CurrentBlDeviceEntity value) {
        // A null id binds NULL, and `id = NULL` matches no row, so nothing is deleted.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, value.getId());
        }
      }

      @Override
      protected String createQuery() {
        return "DELETE FROM `current_bl_device` WHERE `id` = ?";
      }
    };
    this.__updateAdapterOfCurrentBlDeviceEntity = new EntityDeletionOrUpdateAdapter<CurrentBlDeviceEntity>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final CurrentBlDeviceEntity value) {
        bindEntity(statement, value);
        // Parameter 3 is the WHERE id, after the two SET values from bindEntity. The row keeps its
        // id.
        if (value.getId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, value.getId());
        }
      }

      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `current_bl_device` SET `id` = ?,`btDevice` = ? WHERE `id` = ?";
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM current_bl_device WHERE id = ( ? )";
      }
    };
  }

  /**
   * Parameter 1 is id and parameter 2 is btDevice, matching both INSERT and UPDATE. Either may be
   * null, as neither column is NOT NULL.
   */
  private static void bindEntity(final SupportSQLiteStatement statement, final CurrentBlDeviceEntity value) {
    if (value.getId() == null) {
      statement.bindNull(1);
    } else {
      statement.bindLong(1, value.getId());
    }
    if (value.getBtDevice() == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, value.getBtDevice());
    }
  }

  @Override
  public List<Long> insertAll(final CurrentBlDeviceEntity... btDevices) {
    // Throws if called inside a suspending transaction, where a blocking call could deadlock.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row ids in argument order, and an empty list for no arguments.
      List<Long> _result = __insertionAdapterOfCurrentBlDeviceEntity.insertAndReturnIdsList(btDevices);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final CurrentBlDeviceEntity btDevice) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCurrentBlDeviceEntity.handle(btDevice);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final CurrentBlDeviceEntity... btDevices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // Counts rows actually changed. An entity whose id is not in the table adds 0.
      _total += __updateAdapterOfCurrentBlDeviceEntity.handleMultiple(btDevices);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final long... id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is reused between calls. It is released in the outer finally, so a
    // failing delete still hands it back.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    try {
      __db.beginTransaction();
      try {
        // The statement has one placeholder, so each id is bound and run in turn.
        for (final long _item : id) {
          _stmt.bindLong(1, _item);
          _stmt.executeUpdateDelete();
        }
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public List<CurrentBlDeviceEntity> loadAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM current_bl_device", 0);
    // Gives an empty list when the table has no rows.
    return query(_statement);
  }

  @Override
  public CurrentBlDeviceEntity loadById(final long btDeviceId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM current_bl_device WHERE id = (?)", 1);
    _statement.bindLong(1, btDeviceId);
    final List<CurrentBlDeviceEntity> _result = query(_statement);
    // null when no row has that id.
    return _result.isEmpty() ? null : _result.get(0);
  }

  private List<CurrentBlDeviceEntity> query(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the column order of SELECT * does not matter.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBtDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "btDevice");
      final List<CurrentBlDeviceEntity> _result = new ArrayList<CurrentBlDeviceEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpBtDevice;
        if (_cursor.isNull(_cursorIndexOfBtDevice)) {
          _tmpBtDevice = null;
        } else {
          _tmpBtDevice = _cursor.getString(_cursorIndexOfBtDevice);
        }
        _result.add(new CurrentBlDeviceEntity(_tmpId,_tmpBtDevice));
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the query to Room's pool, so it must not be touched after this.
      _statement.release();
    }
  }

  /**
   * No type converters, as both columns map straight to Long and String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
