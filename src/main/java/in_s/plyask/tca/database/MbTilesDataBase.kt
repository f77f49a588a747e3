/*
 * Reads tile image blobs from an SQLite tile file that is opened read-only at construction, and
 * wraps each blob in an in-memory stream. If opening fails, the handle stays null. The keyed
 * lookups bind column, row and zoom in that order. One of them closes the handle after its query,
 * so an instance serves it once; the other keeps the handle open for repeated calls. The
 * no-argument method scans the whole table.
 */
package in_s.plyask.tca.database

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream

class MbTilesDataBase(private val pathToDataBase: String) {

    private val TABLE_TILES = "tiles"
    private val COL_TILES_ZOOM_LEVEL = "zoom_level"
    private val COL_TILES_TILE_COLUMN = "tile_column"
    private val COL_TILES_TILE_ROW = "tile_row"
    private val COL_TILES_TILE_DATA = "tile_data"

    private var database: SQLiteDatabase? = null

    init {
        try {
            // Any open failure, such as a missing file, is only printed, and database stays null.
            database = SQLiteDatabase.openDatabase(
                File(pathToDataBase).absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Looks up one tile and closes the database afterwards
    fun getTileFromDataBase(xyz: Array<out String?>): InputStream? {

        try {
            val cursor = database!!.query(
                TABLE_TILES,
                arrayOf<String?>(COL_TILES_TILE_DATA),
                "$COL_TILES_TILE_COLUMN=? and $COL_TILES_TILE_ROW=? and $COL_TILES_ZOOM_LEVEL=?",
                xyz, null, null, null
            )
            cursor.columnNames
            val result: InputStream?
            if (cursor.count > 0) {
                cursor.moveToFirst()
                result = ByteArrayInputStream(cursor.getBlob(0))
                cursor.moveToNext()
            } else result = null
            cursor.close()
            // Closes the shared handle, so later lookups on this instance fail inside query and
            // return null.
            database!!.close()
            // On a miss, result is null, so the !! throws and the catch returns null.
            return result!!
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    // Looks up one tile and keeps the database open
    fun getTileFromDataBaseAsset(xyz: Array<String>): InputStream? {

        try {
            val cursor = database!!.query(
                TABLE_TILES,
                arrayOf<String?>(COL_TILES_TILE_DATA),
                "$COL_TILES_TILE_COLUMN=? and $COL_TILES_TILE_ROW=? and $COL_TILES_ZOOM_LEVEL=?",
                xyz, null, null, null
            )
            cursor.columnNames
            val result: InputStream?
            if (cursor.count > 0) {
                cursor.moveToFirst()
                result = ByteArrayInputStream(cursor.getBlob(0))
                cursor.moveToNext()
            } else result = null
            cursor.close()
            // A miss returns null the same way, through the thrown exception and the catch, and
            // the handle stays open for the next call.
            return result!!
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Walks every tile and keeps the last one read; an empty table gives null.
     */
    fun getTileFromDataBase(): InputStream? {

        var data: InputStream? = null
        // Columns come in table order and are read as zoom, column, row and data. There is no
        // catch here, so a null handle throws.
        val cursor = database!!.query(TABLE_TILES, null, null, null, null, null, null)
        cursor.columnNames

        if (cursor.count != 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                Log.d(
                    "MainFragment", cursor.getString(0) + " - " + cursor.getString(1) +
                            " - " + cursor.getString(2)
                )
                // Each row overwrites data, so with three rows only the third blob is returned.
                data = ByteArrayInputStream(cursor.getBlob(3))
                cursor.moveToNext()
            }
        }
        cursor.close()

        return data
    }
}
