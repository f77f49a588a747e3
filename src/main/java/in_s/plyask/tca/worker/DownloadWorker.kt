/*
 * Downloads one data package as a WorkManager background job, then moves the finished file from
 * the public Downloads directory to a path under a given root. The download runs on a thread-pool
 * download manager; `_doWork` polls it and, once it stops, keeps the worker in the foreground
 * until the `DownloadListener` callbacks report that the move finished or failed. The listener and
 * the coroutine share two pieces of state: the `moved` flag and a `SuccessFilepath` holder.
 * Notification ids come from each worker's position in a shared companion list. Targets on a
 * secondary SD card below API R are written through the Storage Access Framework, using a tree URI
 * kept in `SharedPreferencesHandler`.
 */
package in_s.plyask.tca.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.coolerfall.download.DownloadCallback
import com.coolerfall.download.DownloadManager
import com.coolerfall.download.DownloadRequest
import com.coolerfall.download.OkHttpDownloader
import com.coolerfall.download.Priority
import com.google.gson.Gson
import in_s.plyask.tca.R
import in_s.plyask.tca.openapi.DataPackageLink
import in_s.plyask.tca.util.FileUtils
import in_s.plyask.tca.util.SharedPreferencesHandler
import in_s.plyask.tca.util.VersionApiUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient

/**
 * Runs one download per worker; the input data must hold a Gson-encoded DataPackageLink under
 * KEY_DATAPACKAGELINK, and the root directory under KEY_ROOT.
 */
class DownloadWorker(context: Context,
                     parameters: WorkerParameters): CoroutineWorker(context,parameters) {
    private val mTag = "DataPackageDownloadProcess"
    /**
     * Buffer size for the SAF copy in moveFileSAF: 1048576 bytes, or 1 MiB per read.
     */
    private val DEFAULT_BUFFER_MOVE_SIZE = 1048576

    private val notificationManager = context
        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val client = OkHttpClient.Builder().build()
    /**
     * Each worker builds its own manager on one OkHttp client; the logger sends the library's
     * messages to logcat under mTag.
     */
    private val downloadManager = DownloadManager.Builder()
            .context(context)
            .downloader(OkHttpDownloader.create(client))
            .threadPoolSize(5)
            .logger {
                Log.d(mTag, it)
            }
            .build()
    private lateinit var dataPackageLink: DataPackageLink
    /**
     * Stays true while the worker waits for the file; the success and failure callbacks set it to
     * false, which ends the second waiting loop in _doWork.
     */
    private var moved = true
    companion object {
        // Workers run on several threads at once: the lists are synchronized, and the steps that
        // read and clear them together hold notificationIds' lock.
        var notificationIds: MutableList<UUID> = Collections.synchronizedList(arrayListOf())
        var notificationIdsToRemove: MutableList<UUID> = Collections.synchronizedList(arrayListOf())
        const val KEY_DATAPACKAGELINK = "dataPackageLink"
        const val KEY_ROOT = "rootFilePath"
    }

    /**
     * The cleanup runs after every outcome of _doWork. The worker cancels its own notification
     * and, once every registered worker has finished, empties both lists so the next batch of
     * indices starts at 0 again. For example, with two workers registered, the first to finish
     * leaves the sizes at 1 and 2, and the second clears both lists.
     */
    override suspend fun doWork(): Result {
        val result = _doWork()
        synchronized(notificationIds) {
            notificationIdsToRemove.add(id)
            // The notification id is this worker's index plus 8572, so the first worker uses 8572
            // and the second 8573, matching createForegroundInfo.
            notificationManager.cancel(notificationIds.indexOf(id) + 8572)
            if (notificationIdsToRemove.size == notificationIds.size){
                notificationIds.clear()
                notificationIdsToRemove.clear()
            }
        }
        return result
    }

    suspend fun _doWork(): Result {
        // Registers the worker before anything can fail, so indexOf gives it a slot for the
        // notification id.
        notificationIds.add(id)
        val linkGson = inputData.getString(KEY_DATAPACKAGELINK) ?: return Result.failure()
        dataPackageLink = Gson().fromJson(linkGson, DataPackageLink::class.java)
        // The first progress report carries the package's identity and size, so observers can
        // label the job before any bytes arrive.
        setProgress(Data.Builder()
            .putString("id", dataPackageLink.id)
            .putString("name", dataPackageLink.name)
            .putLong("size", dataPackageLink.size)
            .build())
        // A mutable holder that the listener fills in; it stays empty unless the move succeeds.
        val successFilepath = SuccessFilepath("")
        // Returns the manager's id for the request, which the polling loop and the cancel calls
        // use to refer to it.
        val downloadId = download(dataPackageLink,successFilepath)
        var cancelled = false
        // Poll until the download stops; a cancelled worker cancels the download
        while (downloadManager.isDownloading(downloadId)) {
            try {
                // Cancelling the worker makes delay throw; the catch cancels the request, and the
                // loop ends once the manager no longer reports it as downloading.
                delay(100)
            } catch (e: CancellationException) {
                downloadManager.cancel(downloadId)
                cancelled = true
            }
        }
        delay(500)
        if (cancelled){
            return Result.success()
        }
        // A negative byte count gives an indeterminate, non-ongoing notification while the file is
        // being moved.
        val notificationForegroundInfo = createForegroundInfo(dataPackageLink,-2)
        setForeground(notificationForegroundInfo)
        // Keeps the worker alive in the foreground until onSuccess finishes the move, or
        // onFailure gives up, and clears moved. A cancellation here cancels the request and exits
        // the loop.
        while (!cancelled) {
            try {
                if (moved) {
                    delay(100)
                } else {
                    break
                }
            } catch (e: CancellationException) {
                downloadManager.cancel(downloadId)
                moved = false
                cancelled = true
            }
        }
        // successFilepath.filepath is set only once the downloaded file has been moved.
        if (!cancelled && successFilepath.filepath.isEmpty()) {
            return Result.failure()
        }
        return Result.success()
    }

    /**
     * Builds the same notification from the input data, with an indeterminate progress bar,
     * because -1 is below zero.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val linkGson = inputData.getString(KEY_DATAPACKAGELINK)
        val dataPackageLink: DataPackageLink = Gson().fromJson(linkGson, DataPackageLink::class.java)
        return createForegroundInfo(dataPackageLink,-1)
    }

    /**
     * Here bytesWritten serves as the progress value, out of a maximum of the package size. Any
     * negative value marks progress as indeterminate and makes the notification dismissible; zero
     * or more keeps it ongoing.
     */
    private fun createForegroundInfo(dataPackageLink: DataPackageLink, bytesWritten: Int): ForegroundInfo {
        val title = applicationContext.getString(R.string.downloader_notification_title)
        val cancel = applicationContext.getString(R.string.downloader_cancel_download)
        // This PendingIntent can be used to cancel the Worker.
        val intent = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)

        createChannel()

        val notification = NotificationCompat.Builder(applicationContext, applicationContext.getString(R.string.downloader_notification_channel_id))
            .setContentTitle(title)
            .setTicker(title)
            .setContentText(dataPackageLink.name)
            .setSmallIcon(R.drawable.ic_baseline_insert_drive_file_24)
            .setOngoing(bytesWritten >= 0)
            .setProgress(dataPackageLink.size.toInt(), bytesWritten, bytesWritten < 0)
            // Add the cancel action to the notification which can
            // be used to cancel the worker
            .addAction(android.R.drawable.ic_delete, cancel, intent)
            .build()

        // From Android Q the foreground service type is passed as well, declared here as data
        // sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ForegroundInfo(notificationIds.indexOf(id) + 8572, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        }else{
            return ForegroundInfo(notificationIds.indexOf(id) + 8572, notification)
        }
    }

    /**
     * Registers the channel on every notification update; registering an existing channel id again
     * leaves that channel in place.
     */
    private fun createChannel() {
        // Create a Notification channel
        val channelId = applicationContext.getString(R.string.downloader_notification_channel_id)
        val channel = NotificationChannel(channelId, "downloader", NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * The library retries up to 25 times, 5 seconds apart, and reports progress once a second. The
     * file lands in the public Downloads directory, from which moveFromDownloads later moves it.
     */
    private fun download(link: DataPackageLink, successFilepath: SuccessFilepath): Int{
        val request: DownloadRequest = DownloadRequest.Builder()
            .url(link.download)
            .downloadCallback(DownloadListener(successFilepath))
            .retryTime(25)
            .retryInterval(5, TimeUnit.SECONDS)
            .progressInterval(1, TimeUnit.SECONDS)
            .relativeDirectory(Environment.DIRECTORY_DOWNLOADS)
            .priority(Priority.NORMAL)
            .build()
        return downloadManager.add(request)
    }

    private fun getDownloadPath(): File{
        return File(inputData.getString("sourcePath"))
    }

    private fun getPath(root: File): File{
        val uploadPath = inputData.getString("linkUpload")
        return File(root,uploadPath)
    }

    /**
     * The download manager calls these callbacks from its own threads. They report to the worker
     * only through setProgressAsync, setForegroundAsync, the moved flag and the shared
     * SuccessFilepath.
     */
    private inner class DownloadListener(var successFilepath: SuccessFilepath): DownloadCallback {
        override fun onProgress(downloadId: Int, bytesWritten: Long, totalBytes: Long) {
            try {
                Log.d(mTag, "onProgress $downloadId   $bytesWritten   $totalBytes ")
                // Progress is cast to Int, so the notification bar is only accurate for sizes up
                // to Int.MAX_VALUE bytes.
                setProgressAsync(Data.Builder()
                    .putString("cb","Progress")
                    .putInt("bytesWritten", bytesWritten.toInt())
                    .build())

                val linkGson = inputData.getString(KEY_DATAPACKAGELINK)
                val dataPackageLink: DataPackageLink = Gson().fromJson(linkGson, DataPackageLink::class.java)
                setForegroundAsync(createForegroundInfo(dataPackageLink,bytesWritten.toInt()))
            } catch (e: Exception){
                e.printStackTrace()
            }
            super.onProgress(downloadId, bytesWritten, totalBytes)
        }

        override fun onSuccess(downloadId: Int, filepath: String) {
            // The path is recorded before moved is cleared, so _doWork finds it set once its
            // waiting loop ends.
            if (moveFromDownloads(filepath, dataPackageLink, inputData.getString(KEY_ROOT)!!)) {
                successFilepath.filepath = filepath
            }
            moved = false
            setProgressAsync(Data.Builder()
                .putString("cb","Success")
                .putString("filepath", filepath)
                .build())


            Log.d(mTag, "onSuccess $downloadId - $filepath")
            super.onSuccess(downloadId, filepath)
        }

        override fun onFailure(downloadId: Int, statusCode: Int, errMsg: String?) {
            setProgressAsync(Data.Builder()
                .putString("cb","Failure")
                .putInt("statusCode", statusCode)
                .putString("errMsg", errMsg)
                .build())
            Log.d(mTag, "onFailure $downloadId   $statusCode   $errMsg ")
            // No file will come: the waiting loop in _doWork ends and the worker fails.
            moved = false
            super.onFailure(downloadId, statusCode, errMsg)
        }

        override fun onRetry(downloadId: Int) {
            setProgressAsync(Data.Builder()
                .putString("cb","Retry")
                .build())
            Log.d(mTag, "onRetry $downloadId ")
            super.onRetry(downloadId)
        }

        override fun onStart(downloadId: Int, totalBytes: Long) {
            Log.d(mTag, "onStart $downloadId - $totalBytes")
            super.onStart(downloadId, totalBytes)
        }
    }

    /** True when the file was moved, false when the move failed. */
    private fun moveFromDownloads(downloadedPath: String, link: DataPackageLink, rootPath: String): Boolean {
        Log.d(mTag, "начинаем перенос $downloadedPath, ${File(rootPath, link.upload).absolutePath}")
        try {
            val oldPath = File(downloadedPath)
            val newPath = File(rootPath, link.upload)
            // Rejects upload paths that resolve outside the root, such as one starting with "../".
            if (!isInsideDirectory(File(rootPath, ""), newPath)) {
                throw IOException("Upload path is outside of root: ${link.upload}")
            }
            // Creates the missing parent directories of the target before either kind of move.
            newPath.parent?.also { File(it).mkdirs() }
            if (VersionApiUtil.lessApiR()) {
                if (newPath.absolutePath
                        .contains(FileUtils.getStorageDirectoryEmulated(applicationContext))){
                    val path = Paths.get(oldPath.toURI())
                    val pathDes = Paths.get(newPath.toURI())
                    Log.d(mTag, "передаём как обычно $path  -  $pathDes")
                    Files.move(
                        Paths.get(oldPath.toURI()), Paths.get(newPath.toURI()),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                } else {
                    if (FileUtils.getSizeStorageDirectories(applicationContext) > 1) {
                        if (newPath.absolutePath
                                .contains(FileUtils.getStorageDirectorySD(applicationContext))) {
                            Log.d(mTag, "Передаём по SAF")
                            // The folders are created through the tree URI first, because a plain
                            // mkdirs on the SD card is not the path used here.
                            createFolderSAF(link.upload)
                            moveFileSAF(oldPath, newPath)
                            // The source is deleted only after moveFileSAF returns, that is, after
                            // the copy has completed without throwing.
                            deleteRecursive(oldPath)
                        }
                    }
                }
            } else {
                val path = Paths.get(oldPath.toURI())
                val pathDes = Paths.get(newPath.toURI())
                Log.d(mTag, "передаём как обычно $path  -  $pathDes")
                Files.move(
                    Paths.get(oldPath.toURI()), Paths.get(newPath.toURI()),
                    StandardCopyOption.REPLACE_EXISTING
                )
                Log.d(mTag, "Успеж как обычно")
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d(mTag, "Что ошибка или чо ${Unit}")
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links. The trailing separator
     * keeps a sibling like "/data/root2" from matching the base "/data/root". For example, base
     * "/data/root" and target "/data/root/../x" give "/data/x", which fails the test.
     */
    private fun isInsideDirectory(base: File, target: File): Boolean {
        val basePath = base.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return target.canonicalPath.startsWith(prefix)
    }

    private fun moveFileSAF(sourcePath: File, targetPath: File) {
        // Both streams are closed when the copy ends or fails, so the target is complete before
        // the source is deleted.
        getFileOutputStreamSync(sourcePath.absolutePath, targetPath.absolutePath).use { targetStream ->
            FileInputStream(sourcePath).use { sourceStream ->
                val buffer = ByteArray(DEFAULT_BUFFER_MOVE_SIZE)
                var n = sourceStream.read(buffer)
                // read returns -1 at end of stream; a read of 0 bytes just writes nothing and
                // loops again.
                while (n >= 0) {
                    targetStream.write(buffer, 0, n)
                    n = sourceStream.read(buffer)
                }
            }
        }
    }

    /**
     * Below API R, for a destination under the stored SD path, the stream is opened through the
     * Storage Access Framework. For example, "<sd>/kpo/a/f.zip" walks "kpo" and "a" with findFile,
     * then creates "f.zip". Every other case gets a plain FileOutputStream.
     */
    private fun getFileOutputStreamSync(originPath: String, destPath: String): OutputStream {
        if (VersionApiUtil.lessApiR()) {
            if (destPath.contains(SharedPreferencesHandler.sharedSdLoadPath)){
                // An existing file at the destination is deleted first, so createFile makes a new
                // document under the same name.
                if (File(destPath).exists()) {
                    deleteFileSAF(destPath)
                }
                var dirs = DocumentFile.fromTreeUri(applicationContext, Uri.parse(SharedPreferencesHandler.sharedSdLoadURI))
                destPath.replace("${SharedPreferencesHandler.sharedSdLoadPath}/", "")
                    .split("/").filter{it.isNotEmpty()}.dropLast(1).forEach {
                        dirs = dirs?.findFile(it)
                    }
                // The first argument is the source path from its last dot onward, for example
                // ".zip" for "/x/f.zip", and it is passed as the MIME type. The display name is
                // the last segment of the destination.
                val document = dirs!!.createFile(originPath.replaceBeforeLast(".", ""), destPath.split("/").filter { it.isNotEmpty() }
                    .last())!!
                // Mode "wt" opens the document for writing and truncates it.
                return applicationContext.contentResolver.openOutputStream(document.uri, "wt")!!
            }
        }
        return FileOutputStream(File(destPath))
    }

    /**
     * Walks every segment, the file name included, from the tree root to the document, and deletes
     * it; the path must lie under sharedSdLoadPath.
     */
    private fun deleteFileSAF(path: String){
        var dirs = DocumentFile.fromTreeUri(applicationContext, Uri.parse(SharedPreferencesHandler.sharedSdLoadURI))
        path.replace("${SharedPreferencesHandler.sharedSdLoadPath}/", "")
            .split("/").filter{it.isNotEmpty()}.forEach {
                dirs = dirs?.findFile(it)
            }
        dirs!!.delete()
    }

    /**
     * Deletes children before their parent, because File.delete only removes empty directories.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            for (child in fileOrDirectory.listFiles()) deleteRecursive(child)
        }
        fileOrDirectory.delete()
    }

    /**
     * Makes sure each directory of "/kpo" plus uploadPath exists through the tree URI, leaving out
     * the last segment, which is the file name. For "/a/b/f.zip" it walks "kpo", "a" and "b",
     * checking each one with File.exists under sharedSdLoadPath and creating the missing ones with
     * createDirectory.
     */
    private fun createFolderSAF(uploadPath: String) {
        val treePath = "/kpo$uploadPath"
        Log.d(mTag, "PATHER $treePath")
        val treeUri = Uri.parse(SharedPreferencesHandler.sharedSdLoadURI)
        var dirs = DocumentFile.fromTreeUri(applicationContext, treeUri)
        var walkedPath = ""
        treePath.split("/").filter{it.isNotEmpty()}.dropLast(1).forEach {
            val filePath = "${SharedPreferencesHandler.sharedSdLoadPath}$walkedPath/$it"
            if (File(filePath).exists()){
                dirs = dirs?.findFile(it)
            } else {
                dirs!!.createDirectory(it)
                dirs = dirs!!.findFile(it)
            }
            // walkedPath builds up the prefix already visited, for example "/kpo" and then
            // "/kpo/a", so the next existence check names the right directory.
            walkedPath += "/$it"
        }
    }

    /**
     * A mutable box passed to the listener by reference; an empty filepath means the downloaded
     * file was not moved.
     */
    private data class SuccessFilepath(var filepath: String)
}
