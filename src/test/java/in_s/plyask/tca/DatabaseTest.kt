package in_s.plyask.tca

import android.bluetooth.BluetoothDevice
import com.google.gson.Gson
import in_s.plyask.tca.database.entity.LoadMapEntity
import in_s.plyask.tca.database.entity.StorageFileEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

/** The four jobs of the local database, through the app's own Repository on its TcaDB file. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    // Room refuses the main thread, so each job runs on a worker as the app's services do.
    private fun <T> onRepository(block: (Repository) -> T): T {
        // The test's own Application, whose database file is fresh for each test.
        val repository = Host.app.getRepository()
        // get() rethrows a failed assertion from the worker, wrapped in ExecutionException, so the
        // test still fails.
        return Executors.newSingleThreadExecutor().submit<T> { block(repository) }.get()
    }

    @Test
    fun gpsHistoryStoresReturnsAndEmpties() = onRepository { repository ->
        repository.addGpsCoordinates("{\"lat\":55.75,\"lon\":37.61}", true)
        // single() fails on none or on more than one, so one add makes exactly one row.
        val stored = repository.getAllGpsCoordinates().single()
        assertEquals("{\"lat\":55.75,\"lon\":37.61}", stored.location)
        assertTrue(stored.web)
        repository.deleteAllGPS()
        assertTrue(repository.getAllGpsCoordinates().isEmpty())
    }

    @Test
    fun downloadedPackageIsFoundByItsLinkIdAndDeleted() = onRepository { repository ->
        // saved as DataPackageDownloadManagerService.saveLinkDataPackageToDataBase saves it
        repository.addMap(LoadMapEntity(null, "17", "{\"id\":\"17\",\"upload\":\"/v/region.map\"}", "now"))
        // A second package that must outlive the delete, so deleteMap is shown to remove only the
        // row it is given.
        repository.addMap(LoadMapEntity(null, "18", "{\"id\":\"18\"}", "now"))
        // Matched on idMap, the second constructor argument, not on the generated key.
        val found = repository.getMapIdList(listOf("17")).single()
        assertEquals("{\"id\":\"17\",\"upload\":\"/v/region.map\"}", found.map)
        repository.deleteMap(found)
        assertTrue(repository.getMapIdList(listOf("17")).isEmpty())
        assertEquals(listOf("18"), repository.getAllMaps().map { it.idMap })
    }

    @Test
    fun storageFilesByPath() = onRepository { repository ->
        repository.addStorageFile(StorageFileEntity(null, "/kpo/a.txt", 1, "t1"))
        repository.addStorageFile(StorageFileEntity(null, "/kpo/b.txt", 2, "t1"))
        repository.updateSizeStoragePath("/kpo/a.txt", 10, "t2")
        assertEquals(10L, repository.getByPathStorageFile("/kpo/a.txt")!!.size)
        repository.updateModifStoragePath("/kpo/a.txt", "t3")
        assertEquals("t3", repository.getByPathStorageFile("/kpo/a.txt")!!.modif)
        // b.txt keeps its size: the updates touch only the row with the matching path.
        assertEquals(2L, repository.getByPathStorageFile("/kpo/b.txt")!!.size)
        repository.deleteByPathStorageFile("/kpo/a.txt")
        assertEquals(listOf("/kpo/b.txt"), repository.getAllStorageFile().map { it.path })
    }

    @Test
    fun bluetoothDeviceByIdOne() = onRepository { repository ->
        // A device made by Gson, as getBtDevice makes it: a shadowed device would drag its shadow into the JSON.
        val device = Gson().fromJson("{\"mAddress\":\"00:11:22:33:44:55\"}", BluetoothDevice::class.java)
        repository.insertBtDeviceId(1, device)
        assertEquals("00:11:22:33:44:55", repository.getBtDevice().address)
        repository.deleteBtDeviceId(1)
        // After deletion loadById gives null rather than throwing.
        assertNull(Host.app.getDataBase().currentBlDeviceDAO().loadById(1))
        // the DAO's delete by id takes several ids at once
        repository.insertBtDeviceId(2, device)
        repository.insertBtDeviceId(3, device)
        // Both ids go to one call.
        Host.app.getDataBase().currentBlDeviceDAO().deleteById(2, 3)
        assertTrue(Host.app.getDataBase().currentBlDeviceDAO().loadAll().isEmpty())
    }
}
