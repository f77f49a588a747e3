/*
 * Room access to the files table. Rows are keyed by id but can also be found by path for deletion,
 * lookup and in-place updates of size and modification value.
 */
package in_s.plyask.tca.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import in_s.plyask.tca.database.entity.StorageFileEntity

@Dao
interface StorageFileDAO {

    @Insert
    fun insertAll(vararg files: StorageFileEntity): List<Long>

    @Delete
    fun delete(file: StorageFileEntity)

    @Update
    fun update(vararg files: StorageFileEntity): Int

    @Query("DELETE FROM files WHERE id = ( :fileId )")
    fun deleteById(fileId: Long)

    @Query("DELETE FROM files WHERE path = ( :path )")
    fun deleteByPath(path: String)
    /**
     * Updates every row with the given path and leaves size untouched; a path with no row changes
     * nothing.
     */
    @Query("UPDATE files SET modif = ( :modif ) where path = ( :path )")
    fun updateModifByPath(path: String, modif: String)
    /**
     * Sets size and modif in one statement on all rows with that path.
     */
    @Query("UPDATE files SET size = ( :size ), modif = ( :modif ) where path = ( :path )")
    fun updateSizeByPath(path: String, size: Long, modif: String)

    @Query("SELECT * FROM files")
    fun loadAll(): List<StorageFileEntity>

    @Query("SELECT * FROM files WHERE id = (:fileId)")
    fun loadById(fileId: Long): StorageFileEntity?

    /**
     * A path that is absent gives null.
     */
    @Query("SELECT * FROM files WHERE path = (:path)")
    fun loadByPath(path: String): StorageFileEntity?
}
