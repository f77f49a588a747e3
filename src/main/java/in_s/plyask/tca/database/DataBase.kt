/*
 * Declares the Room database holding the map, Bluetooth device, GPS and file tables. Room
 * generates the implementation, and callers reach each table only through its DAO accessor.
 */
package in_s.plyask.tca.database

import androidx.room.Database
import androidx.room.RoomDatabase
import in_s.plyask.tca.database.dao.CurrentBlDeviceDAO
import in_s.plyask.tca.database.dao.GpsCoordinatesDAO
import in_s.plyask.tca.database.dao.LoadMapDAO
import in_s.plyask.tca.database.dao.StorageFileDAO
import in_s.plyask.tca.database.entity.CurrentBlDeviceEntity
import in_s.plyask.tca.database.entity.GpsCoordinatesEntity
import in_s.plyask.tca.database.entity.LoadMapEntity
import in_s.plyask.tca.database.entity.StorageFileEntity

/**
 * Any change to an entity's columns needs this version raised, since Room checks the stored schema
 * against it when opening.
 */
@Database(entities = [LoadMapEntity::class, CurrentBlDeviceEntity::class, GpsCoordinatesEntity::class, StorageFileEntity::class], version = 1, exportSchema = false)
@Suppress("unused")
abstract class DataBase : RoomDatabase() {
    abstract fun loadMapEntityDAO(): LoadMapDAO
    abstract fun currentBlDeviceDAO(): CurrentBlDeviceDAO
    abstract fun gpsCoordinatesDAO(): GpsCoordinatesDAO
    abstract fun storageFileDAO(): StorageFileDAO
}
