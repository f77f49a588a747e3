package in_s.plyask.tca.worker

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import in_s.plyask.tca.R
import in_s.plyask.tca.data.webview.StatusMoveEnum
import in_s.plyask.tca.openapi.StatusMoveOperation
import in_s.plyask.tca.util.FileUtils
import in_s.plyask.tca.util.InMemoryWebApp
import in_s.plyask.tca.util.SharedPreferencesHandler
import in_s.plyask.tca.util.VersionApiUtil
import in_s.plyask.tca.web.ManagerSSE
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves the map store (<volume>/<store_default>) to the other storage, as MoveHandler has checked and
 * enqueued it: input R.string.WORKER_MOVE_MODE true means from the device's own storage to the SD card,
 * false back. Reports WORK, then SUCCESS or FAIL to the page; on success the map folder preference
 * points at the new place. Below API 30 the SD card is written through the tree MoveHandler had granted.
 */
class MoveFolderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    private val mTag = "MoveFolderWorker"

    companion object {
        /**
         * Statuses go nowhere until setManagerSSE is called.
         */
        private var managerSSE: ManagerSSE? = null

        fun setManagerSSE(managerSSE: ManagerSSE) {
            this.managerSSE = managerSSE
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        sendStatus(StatusMoveEnum.WORK)
        // A missing mode defaults to true, which means moving to the SD card.
        val toSD = inputData.getBoolean(applicationContext.getString(R.string.WORKER_MOVE_MODE), true)
        val folder = applicationContext.getString(R.string.store_default)
        try {
            val emulated = FileUtils.getStorageDirectoryEmulated(applicationContext)
            val sd = FileUtils.getStorageDirectorySD(applicationContext)
            val source = File(if (toSD) emulated else sd, folder)
            val target = File(if (toSD) sd else emulated, folder)
            // Below API 30 the copy to the SD card goes through the granted tree. A null directory
            // fails the !!, and the move is reported as FAIL.
            if (toSD && VersionApiUtil.lessApiR()) copySAF(source, sdTree().createDirectory(folder)!!)
            else source.copyRecursively(target)
            // The preference moves to the target before the old store is deleted, so the source is
            // removed only after it is no longer in use.
            SharedPreferencesHandler.setMapsFolder(target.path)
            InMemoryWebApp.createFileZip()
            // The copy is complete and in use, so the old store goes.
            if (!toSD && VersionApiUtil.lessApiR()) sdTree().findFile(folder)?.delete()
            else source.deleteRecursively()
            sendStatus(StatusMoveEnum.SUCCESS)
            Result.success()
        } catch (e: Exception) {
            Log.d(mTag, "move failed: $e")
            sendStatus(StatusMoveEnum.FAIL)
            Result.failure()
        }
    }

    private fun sendStatus(status: StatusMoveEnum) {
        managerSSE?.sendStatusMoveOperation(StatusMoveOperation(status.name))
    }

    private fun sdTree(): DocumentFile =
        DocumentFile.fromTreeUri(applicationContext, Uri.parse(SharedPreferencesHandler.sharedSdLoadURI))!!

    private fun copySAF(source: File, target: DocumentFile) {
        // listFiles() returns null for an unreadable directory; the !! then throws and the move is
        // reported as FAIL.
        for (file in source.listFiles()!!) {
            if (file.isDirectory) {
                copySAF(file, target.createDirectory(file.name)!!)
            } else {
                // Every file is created as octet-stream; only the name carries its type.
                val document = target.createFile("application/octet-stream", file.name)!!
                applicationContext.contentResolver.openOutputStream(document.uri)!!.use { out ->
                    file.inputStream().use { it.copyTo(out) }
                }
            }
        }
    }
}
