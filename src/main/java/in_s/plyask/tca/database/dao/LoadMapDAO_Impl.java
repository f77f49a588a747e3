/*
 * Implements LoadMapDAO on a RoomDatabase, mapping LoadMapEntity objects to rows of the `map`
 * table with the columns id, idMap, map and time. The constructor builds three statement adapters
 * once. Each adapter binds entity fields to a prepared INSERT, DELETE or UPDATE. The write methods
 * run their adapter inside a transaction of their own. The read methods run a SELECT through
 * DBUtil.query and build a new LoadMapEntity from each cursor row. They always close the cursor
 * and release the pooled query in a finally block.
 */
package in_s.plyask.tca.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import in_s.plyask.tca.database.entity.LoadMapEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class LoadMapDAO_Impl implements LoadMapDAO {
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR ABORT, so a constraint violation such as a repeated key throws instead of
   * replacing or skipping the row.
   */
  private final EntityInsertionAdapter<LoadMapEntity> __insertionAdapterOfLoadMapEntity;

  private final EntityDeletionOrUpdateAdapter<LoadMapEntity> __deletionAdapterOfLoadMapEntity;

  private final EntityDeletionOrUpdateAdapter<LoadMapEntity> __updateAdapterOfLoadMapEntity;

  public LoadMapDAO_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLoadMapEntity = new EntityInsertionAdapter<LoadMapEntity>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final LoadMapEntity value) {
        // Bind positions 1 to 4 must match the column order written in createQuery; reordering
        // either one alone would write values into the wrong columns.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, value.getId());
        }
        if (value.getIdMap() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getIdMap());
        }
        if (value.getMap() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getMap());
        }
        if (value.getTime() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getTime());
        }
      }

      @Override
      protected String createQuery() {
        return "INSERT OR ABORT INTO `map` (`id`,`idMap`,`map`,`time`) VALUES (?,?,?,?)";
      }
    };
    // Rows are matched by id alone. An entity whose id is null binds NULL, and `id = NULL` matches
    // nothing, so such a delete removes no row.
    this.__deletionAdapterOfLoadMapEntity = new EntityDeletionOrUpdateAdapter<LoadMapEntity>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final LoadMapEntity value) {
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, value.getId());
        }
      }

      @Override
      protected String createQuery() {
        return "DELETE FROM `map` WHERE `id` = ?";
      }
    };
    this.__updateAdapterOfLoadMapEntity = new EntityDeletionOrUpdateAdapter<LoadMapEntity>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final LoadMapEntity value) {
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, value.getId());
        }
        if (value.getIdMap() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getIdMap());
        }
        if (value.getMap() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getMap());
        }
        if (value.getTime() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getTime());
        }
        // Position 5 feeds the WHERE clause from the same getId() used for position 1. The row is
        // found by the entity's current id, so this adapter cannot move a row to a new id.
        if (value.getId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, value.getId());
        }
      }

      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `map` SET `id` = ?,`idMap` = ?,`map` = ?,`time` = ? WHERE `id` = ?";
      }
    };
  }

  @Override
  public List<Long> insertAll(final LoadMapEntity... maps) {
    // Room uses this check to reject blocking calls made inside a suspending transaction; every
    // method here makes it before touching the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns one row id per entity, in argument order. If any insert throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
      List<Long> _result = __insertionAdapterOfLoadMapEntity.insertAndReturnIdsList(maps);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final LoadMapEntity map) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count from handle is dropped, so deleting an entity that has no matching
      // row completes silently.
      __deletionAdapterOfLoadMapEntity.handle(map);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final LoadMapEntity... maps) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple sums the rows each UPDATE touched. For example, three entities of which
      // only two ids exist give 2, and the missing one adds 0 without an error.
      _total += __updateAdapterOfLoadMapEntity.handleMultiple(maps);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LoadMapEntity> loadAll() {
    final String _sql = "SELECT `map`.`id` AS `id`, `map`.`idMap` AS `idMap`, `map`.`map` AS `map`, `map`.`time` AS `time` FROM map";
    // Borrows a statement from Room's pool. The finally block must release it so that it can be
    // reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The SELECT names its columns explicitly, so fixed indices 0 to 3 are safe here. Adding a
      // column in the middle of that list would shift them.
      final List<LoadMapEntity> _result = new ArrayList<LoadMapEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LoadMapEntity _item;
        final Long _tmpId;
        // Each column is checked with isNull first, because getLong would turn SQL NULL into 0.
        // The same goes for getString and the other columns, so checking keeps NULL as a Java
        // null.
        if (_cursor.isNull(0)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(0);
        }
        final String _tmpIdMap;
        if (_cursor.isNull(1)) {
          _tmpIdMap = null;
        } else {
          _tmpIdMap = _cursor.getString(1);
        }
        final String _tmpMap;
        if (_cursor.isNull(2)) {
          _tmpMap = null;
        } else {
          _tmpMap = _cursor.getString(2);
        }
        final String _tmpTime;
        if (_cursor.isNull(3)) {
          _tmpTime = null;
        } else {
          _tmpTime = _cursor.getString(3);
        }
        _item = new LoadMapEntity(_tmpId,_tmpIdMap,_tmpMap,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LoadMapEntity> loadByIdList(final List<String> mapIdList) {
    // Builds an IN list with one placeholder per element. A list of three ids gives "IN (?,?,?)",
    // and an empty list gives "IN ()", which SQLite treats as matching no rows.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM map WHERE idMap IN (");
    final int _inputSize = mapIdList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    // The argument count must equal the number of placeholders appended above, since every one of
    // them is bound below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // SQLite placeholder indices start at 1, not 0.
    int _argIndex = 1;
    for (String _item : mapIdList) {
      // A null element binds NULL, which never equals any idMap inside IN, so it adds no rows.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // With SELECT * the column positions are not fixed by the query text, so they are looked up
      // by name. getColumnIndexOrThrow throws if the table lacks one of them.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIdMap = CursorUtil.getColumnIndexOrThrow(_cursor, "idMap");
      final int _cursorIndexOfMap = CursorUtil.getColumnIndexOrThrow(_cursor, "map");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      // Sizing from getCount presizes the list to the exact number of matching rows. Several rows
      // may share one idMap, and each becomes its own entity.
      final List<LoadMapEntity> _result = new ArrayList<LoadMapEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LoadMapEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpIdMap;
        if (_cursor.isNull(_cursorIndexOfIdMap)) {
          _tmpIdMap = null;
        } else {
          _tmpIdMap = _cursor.getString(_cursorIndexOfIdMap);
        }
        final String _tmpMap;
        if (_cursor.isNull(_cursorIndexOfMap)) {
          _tmpMap = null;
        } else {
          _tmpMap = _cursor.getString(_cursorIndexOfMap);
        }
        final String _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = _cursor.getString(_cursorIndexOfTime);
        }
        _item_1 = new LoadMapEntity(_tmpId,_tmpIdMap,_tmpMap,_tmpTime);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LoadMapEntity loadById(final long mapId) {
    // An IN list with a single placeholder behaves like `id = ?`.
    final String _sql = "SELECT * FROM map WHERE id IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, mapId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIdMap = CursorUtil.getColumnIndexOrThrow(_cursor, "idMap");
      final int _cursorIndexOfMap = CursorUtil.getColumnIndexOrThrow(_cursor, "map");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final LoadMapEntity _result;
      // Only the first row is read, and the method returns null when no row has this id.
      if(_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpIdMap;
        if (_cursor.isNull(_cursorIndexOfIdMap)) {
          _tmpIdMap = null;
        } else {
          _tmpIdMap = _cursor.getString(_cursorIndexOfIdMap);
        }
        final String _tmpMap;
        if (_cursor.isNull(_cursorIndexOfMap)) {
          _tmpMap = null;
        } else {
          _tmpMap = _cursor.getString(_cursorIndexOfMap);
        }
        final String _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = _cursor.getString(_cursorIndexOfTime);
        }
        _result = new LoadMapEntity(_tmpId,_tmpIdMap,_tmpMap,_tmpTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list because every column maps directly to a Long or String, so no type
   * converter is involved.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
