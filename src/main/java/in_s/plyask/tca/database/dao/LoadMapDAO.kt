package in_s.plyask.tca.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import in_s.plyask.tca.database.entity.LoadMapEntity

@Dao
interface LoadMapDAO {

    @Insert
    fun insertAll(vararg maps: LoadMapEntity): List<Long>

    @Delete
    fun delete(map: LoadMapEntity)

    @Update
    fun update(vararg maps: LoadMapEntity): Int

    @Query("SELECT * FROM map")
    fun loadAll():List<LoadMapEntity>

    /**
     * An unknown id gives null.
     */
    @Query("SELECT * FROM map WHERE id = (:mapId)")
    fun loadById(mapId: Long):LoadMapEntity?

    /**
     * Matches the idMap column (the link's id) against each string in the list; an empty list
     * matches nothing.
     */
    @Query("SELECT * FROM map WHERE idMap in (:mapIdList)")
    fun loadByIdList(mapIdList: List<String>):List<LoadMapEntity>
}
