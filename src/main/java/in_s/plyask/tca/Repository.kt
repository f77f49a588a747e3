/*
 * Wraps the Room database and gives one-line calls for stored files, loaded maps, GPS fixes and
 * the current Bluetooth device, each forwarding to the matching DAO. Most methods return whatever
 * the DAO call returns. The GPS and Bluetooth inserts build their entity here, stamping the
 * current time or turning the device into JSON text with Gson.
 */
package in_s.plyask.tca

import android.bluetooth.BluetoothDevice

import com.google.gson.Gson

import in_s.plyask.tca.database.DataBase
import in_s.plyask.tca.database.entity.CurrentBlDeviceEntity
import in_s.plyask.tca.database.entity.GpsCoordinatesEntity
import in_s.plyask.tca.database.entity.LoadMapEntity
import in_s.plyask.tca.database.entity.StorageFileEntity

import java.util.Date

/**
 * Holds no state of its own, so every call reads or writes the one DataBase instance passed in.
 */
class Repository(private val database: DataBase) {
    fun addStorageFile(storageFileEntity: StorageFileEntity) = database.storageFileDAO().insertAll(storageFileEntity)

    fun updateStorageFile(storageFileEntity: StorageFileEntity) = database.storageFileDAO().update(storageFileEntity)

    fun getAllStorageFile() = database.storageFileDAO().loadAll()

    fun getByIdStorageFile(id: Long) = database.storageFileDAO().loadById(id)

    fun getByPathStorageFile(path: String) = database.storageFileDAO().loadByPath(path)

    /**
     * Finds the stored file by its path rather than by id and overwrites only its modif value.
     */
    fun updateModifStoragePath(path: String, modif: String) = database.storageFileDAO().updateModifByPath(path, modif)

    /**
     * A size change also rewrites modif in the same DAO call, so the two stay consistent for that
     * path.
     */
    fun updateSizeStoragePath(path: String, size: Long, modif: String) = database.storageFileDAO().updateSizeByPath(path, size, modif)

    fun deleteStorageFile(storageFileEntity: StorageFileEntity) = database.storageFileDAO().delete(storageFileEntity)

    fun deleteByIdStorageFile(id: Long) = database.storageFileDAO().deleteById(id)

    fun deleteByPathStorageFile(path: String) = database.storageFileDAO().deleteByPath(path)

    fun addMap(mapEntity: LoadMapEntity) = database.loadMapEntityDAO().insertAll(mapEntity)

    fun getAllMaps() = database.loadMapEntityDAO().loadAll()

    /**
     * The !! throws NullPointerException if the DAO returns null, so callers get either a list or
     * an exception.
     */
    fun getMapIdList(list: List<String>): List<LoadMapEntity> = database.loadMapEntityDAO().loadByIdList(list)!!

    fun deleteMap(mapEntity: LoadMapEntity) = database.loadMapEntityDAO().delete(mapEntity)

    /**
     * No id is given, and the fix is stamped with the current time in milliseconds since the
     * epoch.
     */
    fun addGpsCoordinates(data: String, web: Boolean) =
        database.gpsCoordinatesDAO().insertAll(
            GpsCoordinatesEntity(
                id = null,
                location = data,
                date = Date().time,
                web = web
            )
        )

    fun getAllGpsCoordinates() = database.gpsCoordinatesDAO().loadAll()

    fun deleteAllGPS() = database.gpsCoordinatesDAO().deleteAll()

    /**
     * The device is stored only as its Gson JSON text, not as a live object.
     */
    fun insertBtDevice(btDevice: BluetoothDevice) =
        database.currentBlDeviceDAO().insertAll(
            CurrentBlDeviceEntity(
                id = null,
                btDevice = Gson().toJson(btDevice)
            )
        )

    /**
     * Same as insertBtDevice, but the caller picks the row id.
     */
    fun insertBtDeviceId(id: Long, btDevice: BluetoothDevice) =
        database.currentBlDeviceDAO().insertAll(
            CurrentBlDeviceEntity(
                id = id,
                btDevice = Gson().toJson(btDevice)
            )
        )

    /**
     * Always reads the row with id 1 and throws NullPointerException if it is absent, then
     * rebuilds a BluetoothDevice from the stored JSON with Gson.
     */
    fun getBtDevice(): BluetoothDevice =
        Gson().fromJson(database.currentBlDeviceDAO().loadById(btDeviceId = 1)!!.btDevice, BluetoothDevice::class.java)

    fun deleteBtDevice(btDevice: CurrentBlDeviceEntity) =
        database.currentBlDeviceDAO().delete(btDevice)

    fun deleteBtDeviceId(id: Long) =
        database.currentBlDeviceDAO().deleteById(id)
}
