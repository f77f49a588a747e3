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

import in_s.plyask.tca.database.entity.StorageFileEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the files table in the generated shape. path has no unique index, so several rows
 * may share one path, and the by-path methods act on all of them.
 */
@SuppressWarnings("unchecked")
public final class StorageFileDAO_Impl implements StorageFileDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StorageFileEntity> __insertionAdapterOfStorageFileEntity;

  private final EntityDeletionOrUpdateAdapter<StorageFileEntity> __deletionAdapterOfStorageFileEntity;

  private final EntityDeletionOrUpdateAdapter<StorageFileEntity> __updateAdapterOfStorageFileEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByPath;

  private final SharedSQLiteStatement __preparedStmtOfUpdateModifByPath;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSizeByPath;

  public StorageFileDAO_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStorageFileEntity = new EntityInsertionAdapter<StorageFileEntity>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final StorageFileEntity value) {
        bindEntity(statement, value);
      }

      @Override
      protected String createQuery() {
        // A null id lets AUTOINCREMENT assign one. An existing id aborts the call and rolls back
        // the whole batch.
        return "INSERT OR ABORT INTO `files` (`id`,`path`,`size`,`modif`) VALUES (?,?,?,?)";
      }
    };
    this.__deletionAdapterOfStorageFileEntity = new EntityDeletionOrUpdateAdapter<StorageFileEntity>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final StorageFileEntity value) {
        // A null id matches no row, so nothing is deleted.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, value.getId());
        }
      }

      @Override
      protected String createQuery() {
        return "DELETE FROM `files` WHERE `id` = ?";
      }
    };
    this.__updateAdapterOfStorageFileEntity = new EntityDeletionOrUpdateAdapter<StorageFileEntity>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final StorageFileEntity value) {
        bindEntity(statement, value);
        // Parameter 5 is the WHERE id, after the four SET values.
        if (value.getId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, value.getId());
        }
      }

      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `files` SET `id` = ?,`path` = ?,`size` = ?,`modif` = ? WHERE `id` = ?";
      }
    };
    // Parameters are bound in the order they appear in each SQL string. updateSizeByPath, for
    // example, binds size, then modif, then path.
    this.__preparedStmtOfDeleteById = statement(__db, "DELETE FROM files WHERE id = ( ? )");
    this.__preparedStmtOfDeleteByPath = statement(__db, "DELETE FROM files WHERE path = ( ? )");
    this.__preparedStmtOfUpdateModifByPath = statement(__db, "UPDATE files SET modif = ( ? ) where path = ( ? )");
    this.__preparedStmtOfUpdateSizeByPath = statement(__db, "UPDATE files SET size = ( ? ), modif = ( ? ) where path = ( ? )");
  }

  /**
   * Each statement keeps its SQL here and is compiled once. It is reused between acquire and
   * release.
   */
  private static SharedSQLiteStatement statement(final RoomDatabase __db, final String _sql) {
    return new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return _sql;
      }
    };
  }

  private static void bindEntity(final SupportSQLiteStatement statement, final StorageFileEntity value) {
    if (value.getId() == null) {
      statement.bindNull(1);
    } else {
      statement.bindLong(1, value.getId());
    }
    // No null branches, because path, size and modif are all NOT NULL in the table.
    statement.bindString(2, value.getPath());
    statement.bindLong(3, value.getSize());
    statement.bindString(4, value.getModif());
  }

  @Override
  public List<Long> insertAll(final StorageFileEntity... files) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row ids in argument order.
      List<Long> _result = __insertionAdapterOfStorageFileEntity.insertAndReturnIdsList(files);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final StorageFileEntity file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfStorageFileEntity.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final StorageFileEntity... files) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // Counts rows actually changed. Ids absent from the table add 0.
      _total += __updateAdapterOfStorageFileEntity.handleMultiple(files);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final long fileId) {
    // Acquired and bound here. execute runs the statement and always releases it, even when it
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    _stmt.bindLong(1, fileId);
    execute(__preparedStmtOfDeleteById, _stmt);
  }

  @Override
  public void deleteByPath(final String path) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPath.acquire();
    _stmt.bindString(1, path);
    // Deletes every row with this path, and none if the path is unknown.
    execute(__preparedStmtOfDeleteByPath, _stmt);
  }

  @Override
  public void updateModifByPath(final String path, final String modif) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateModifByPath.acquire();
    // modif is bound first, though the method takes path first, because modif comes first in the
    // SQL.
    _stmt.bindString(1, modif);
    _stmt.bindString(2, path);
    execute(__preparedStmtOfUpdateModifByPath, _stmt);
  }

  @Override
  public void updateSizeByPath(final String path, final long size, final String modif) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSizeByPath.acquire();
    // The order is 1 size, 2 modif, 3 path, as in the SQL. Every row with that path is updated.
    _stmt.bindLong(1, size);
    _stmt.bindString(2, modif);
    _stmt.bindString(3, path);
    execute(__preparedStmtOfUpdateSizeByPath, _stmt);
  }

  // Runs a bound DELETE or UPDATE in one transaction and hands the statement back for reuse.
  private void execute(final SharedSQLiteStatement _shared, final SupportSQLiteStatement _stmt) {
    // Throws inside a suspending transaction. The finally below still releases the statement.
    __db.assertNotSuspendingTransaction();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      _shared.release(_stmt);
    }
  }

  @Override
  public List<StorageFileEntity> loadAll() {
    // Gives an empty list when the table is empty.
    return query(RoomSQLiteQuery.acquire("SELECT * FROM files", 0));
  }

  @Override
  public StorageFileEntity loadById(final long fileId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM files WHERE id = (?)", 1);
    _statement.bindLong(1, fileId);
    final List<StorageFileEntity> _result = query(_statement);
    // null when no row has that id.
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public StorageFileEntity loadByPath(final String path) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM files WHERE path = (?)", 1);
    _statement.bindString(1, path);
    final List<StorageFileEntity> _result = query(_statement);
    // With duplicate paths and no ORDER BY, which matching row comes first is not fixed. The
    // result is null when no row matches.
    return _result.isEmpty() ? null : _result.get(0);
  }

  private List<StorageFileEntity> query(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfModif = CursorUtil.getColumnIndexOrThrow(_cursor, "modif");
      final List<StorageFileEntity> _result = new ArrayList<StorageFileEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpPath = _cursor.getString(_cursorIndexOfPath);
        final long _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        final String _tmpModif = _cursor.getString(_cursorIndexOfModif);
        _result.add(new StorageFileEntity(_tmpId,_tmpPath,_tmpSize,_tmpModif));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Needs no converters, as all columns map straight to Long, long and String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
