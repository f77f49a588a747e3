/*
 * Room access to stored Bluetooth device rows. Inserts return the new row ids, updates return the
 * changed row count, and deletes work by entity or by a list of ids.
 */
package in_s.plyask.tca.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import in_s.plyask.tca.database.entity.CurrentBlDeviceEntity

@Dao
interface CurrentBlDeviceDAO {

    @Insert
    fun insertAll(vararg btDevices: CurrentBlDeviceEntity): List<Long>

    @Delete
    fun delete(btDevice: CurrentBlDeviceEntity)

    @Update
    fun update(vararg btDevices: CurrentBlDeviceEntity): Int

    /**
     * Deletes the rows of all the given ids.
     */
    @Query("DELETE FROM current_bl_device WHERE id IN ( :id )")
    fun deleteById(vararg id: Long)

    /**
     * Without ORDER BY, rows come back in no guaranteed order.
     */
    @Query("SELECT * FROM current_bl_device")
    fun loadAll(): List<CurrentBlDeviceEntity?>

    @Query("SELECT * FROM current_bl_device WHERE id = (:btDeviceId)")
    fun loadById(btDeviceId: Long): CurrentBlDeviceEntity?
}
