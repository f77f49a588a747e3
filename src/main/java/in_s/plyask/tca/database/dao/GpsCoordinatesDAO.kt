/*
 * Room access to the gps table of stored locations, with insert, update and delete by entity, plus
 * a way to empty the table.
 */
package in_s.plyask.tca.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import in_s.plyask.tca.database.entity.GpsCoordinatesEntity

@Dao
interface GpsCoordinatesDAO {

    @Insert
    fun insertAll(vararg markers: GpsCoordinatesEntity): List<Long>

    @Delete
    fun delete(marker: GpsCoordinatesEntity)

    @Update
    fun update(vararg markers: GpsCoordinatesEntity): Int

    /**
     * WHERE 1 = 1 matches every row, so this empties the table.
     */
    @Query("DELETE FROM gps WHERE 1 = 1")
    fun deleteAll()

    @Query("SELECT * FROM gps")
    fun loadAll(): List<GpsCoordinatesEntity>

    @Query("SELECT * FROM gps WHERE id = (:gpsId)")
    fun loadById(gpsId: Long): GpsCoordinatesEntity
}
