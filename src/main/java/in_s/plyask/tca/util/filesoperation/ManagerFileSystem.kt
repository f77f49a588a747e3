package in_s.plyask.tca.util.filesoperation

import android.content.Context
import in_s.plyask.tca.TcaApp
import in_s.plyask.tca.data.OpenDataFile
import in_s.plyask.tca.data.OpenOperationAttributeEnum
import in_s.plyask.tca.database.entity.StorageFileEntity
import in_s.plyask.tca.openapi.ArchiveOperationData
import in_s.plyask.tca.openapi.OpenOperationData
import in_s.plyask.tca.openapi.ReadOperationData
import in_s.plyask.tca.openapi.StatusOperation
import in_s.plyask.tca.openapi.StorageFile
import in_s.plyask.tca.openapi.WriteAppendOperationData
import in_s.plyask.tca.util.FileUtils
import in_s.plyask.tca.web.ManagerSSE
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The page's file API. A file opens on its first read, write or append and stays open for the next
 * ones in the same mode (a write after a write continues the file); it closes on closeFile, on
 * another mode, after idleTime without operations (pushed to the page as a fileEvent) and at
 * destroy. Paths are relative to the storage root; the files table follows writes and deletes.
 */
class ManagerFileSystem(context: Context, private val scope: CoroutineScope, private val managerSSE: ManagerSSE) {
    private val mTag = "ManagerFileSystem"
    private val repository = (context.applicationContext as TcaApp).repository
    /**
     * Keyed by path. Every access, the idle closer included, holds the lock on this map.
     */
    private val openFiles = HashMap<String, OpenDataFile>()
    private var idleJob: Job? = null
    private val idleTime = 60_000L

    fun writeFile(data: WriteAppendOperationData, attribute: OpenOperationAttributeEnum): StorageFile = synchronized(openFiles) {
        // attribute must not be R, which opens no output stream. A appends; any other write mode
        // truncates the file on first open.
        val fos = open(data.path, attribute).fos!!
        fos.write(data.data.toByteArray())
        fos.flush()
        val file = FileUtils.getFile(data.path)
        val modif = file.lastModified().toString()
        // The first write adds the table row; later writes update its size and modif.
        val entity: StorageFileEntity? = repository.getByPathStorageFile(data.path)
        if (entity == null) repository.addStorageFile(StorageFileEntity(null, data.path, file.length(), modif))
        else repository.updateSizeStoragePath(data.path, file.length(), modif)
        StorageFile(data.path, file.length(), modif)
    }

    fun readFile(data: ReadOperationData): WriteAppendOperationData = synchronized(openFiles) {
        val fis = open(data.path, OpenOperationAttributeEnum.R).fis!!
        // With length, a single read of at most length bytes, e.g. 100 asked with 40 left gives
        // 40. At end of file read returns -1, and maxOf turns that into "".
        val bytes = if (data.length == null) fis.readBytes() else ByteArray(data.length).let { it.copyOf(maxOf(fis.read(it), 0)) }
        WriteAppendOperationData(data.path, String(bytes))
    }

    /**
     * From the files table only; the disk is not looked at.
     */
    fun readStorageFile(path: String): StorageFile? {
        val entity: StorageFileEntity? = repository.getByPathStorageFile(path)
        return entity?.let { StorageFile(it.path, it.size, it.modif) }
    }

    fun closeFile(path: String): Boolean = synchronized(openFiles) {
        // True only if the path was open.
        openFiles.remove(path)?.let { close(it) } != null
    }

    fun deleteFile(path: String): Boolean = synchronized(openFiles) {
        closeFile(path)
        repository.deleteByPathStorageFile(path)
        // The result is the file deletion's; the table row is removed either way.
        FileUtils.getFile(path).delete()
    }

    fun archiveFile(data: ArchiveOperationData) {
        // archive is relative to the storage root; an existing file there is overwritten.
        ZipOutputStream(FileOutputStream(FileUtils.getFile(data.archive))).use { zip ->
            for (path in data.paths) {
                val root = FileUtils.getFile(path)
                // A missing path throws IllegalArgumentException.
                require(root.exists()) { "$path not found" }
                root.walkTopDown().filter { it.isFile }.forEach { file ->
                    zip.putNextEntry(ZipEntry(file.relativeTo(root.parentFile!!).path))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }
    }

    fun destroy() = synchronized(openFiles) {
        idleJob?.cancel()
        idleJob = null
        openFiles.values.forEach { close(it) }
        openFiles.clear()
    }

    private fun open(path: String, attribute: OpenOperationAttributeEnum): OpenDataFile {
        val opened = openFiles[path]
        // Only the same mode continues the stream. A change of mode closes and reopens it, so a
        // write after an append starts the file again.
        if (opened != null && opened.operationData.attribute == attribute.attribute) {
            opened.timeLastOperation = System.currentTimeMillis()
            return opened
        }
        opened?.let { close(it) }
        val file = FileUtils.getFile(path)
        val read = attribute == OpenOperationAttributeEnum.R
        val openFile = OpenDataFile(
            if (read) FileInputStream(file) else null,
            if (read) null else FileOutputStream(file, attribute == OpenOperationAttributeEnum.A),
            OpenOperationData(path, attribute.attribute),
            System.currentTimeMillis()
        )
        openFiles[path] = openFile
        // One idle closer at a time. It clears idleJob itself once no files remain.
        if (idleJob == null) idleJob = scope.launch(Dispatchers.IO) { closeIdleFiles() }
        return openFile
    }

    private suspend fun closeIdleFiles() {
        while (true) {
            // Checks every 15 s, so a file closes 60–75 s after its last operation.
            delay(idleTime / 4)
            val now = System.currentTimeMillis()
            var done = false
            val idle = synchronized(openFiles) {
                // filter copies the matches first, so removing from the map inside onEach does not
                // disturb the iteration.
                openFiles.values.filter { now - it.timeLastOperation > idleTime }
                    .onEach { openFiles.remove(it.operationData.path); close(it) }
                    .also { if (openFiles.isEmpty()) { idleJob = null; done = true } }
            }
            // Events are sent outside the lock, so the page push never holds up file operations.
            idle.forEach { managerSSE.sendFileEvent(StatusOperation("closeFile", true, it.operationData.path)) }
            if (done) return
        }
    }

    private fun close(openFile: OpenDataFile) {
        openFile.fis?.close()
        openFile.fos?.close()
    }
}
