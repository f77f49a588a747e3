/*
 * Moves one file, given by the input data, from its source path to rootFilePath joined with
 * linkUpload, as a WorkManager job. Below Android 11 a target on emulated storage is moved with
 * Files.move, while a target on the SD card is handled through the Storage Access Framework:
 * folders are created under a stored tree URI, bytes are copied into a new document, and then the
 * source is deleted. From Android 11 on, Files.move is used for every target. An exception caught
 * along the way ends the work with a failure result.
 */
package in_s.plyask.tca.worker

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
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

/**
 * Runs synchronously on the WorkManager background thread and returns the Result from
 * moveFromDownloads.
 */
class EventsMoveFilesWorker (
    private val context : Context,
    private val params : WorkerParameters) : Worker (context, params) {

    /**
     * Set in doWork before moveFromDownloads runs, and read by getPath and createFolderSAF, so
     * neither may be called earlier.
     */
    private lateinit var linkUpload : String

    private val mTag = "DataPackageDownloadProcess"
    /**
     * 1048576 is 1024 * 1024, so the SAF copy reads 1 MiB at a time.
     */
    private val DEFAULT_BUFFER_MOVE_SIZE = 1048576


    override fun doWork(): Result {

        return try {

            // A missing key makes !! throw a NullPointerException, which the catch below turns
            // into Result.failure().
            linkUpload = params.inputData.getString("linkUpload")!!
            val rootFilePath = params.inputData.getString("rootFilePath")!!
            moveFromDownloads(File(rootFilePath))

        } catch (error: Exception) {
            Result.failure()
        }

    }


    private fun getDownloadPath(): File {
        // A missing sourcePath key throws outside the IOException handler of moveFromDownloads, so
        // it reaches the catch in doWork.
        return File(params.inputData.getString("sourcePath"))
    }

    private fun getPath(root: File): File {
        // With root /storage/emulated/0 and linkUpload /a/b.zip, the result is
        // /storage/emulated/0/a/b.zip.
        return File(root, linkUpload)
    }

    private fun moveFromDownloads(root: File): Result {
        try {

            val sourcePath = getDownloadPath()
            val targetPath = getPath(root)
            // Creates the parent folders so Files.move has a destination directory; if that fails
            // on the SD card, the SAF branch creates the folders itself.
            targetPath.parent?.let { File(it).mkdirs() }

            if (VersionApiUtil.lessApiR()) {
                // Decided by substring match on the absolute path, not by asking which volume
                // holds the file.
                if (targetPath.absolutePath.contains(FileUtils.getStorageDirectoryEmulated(context))) {
                    Log.d(mTag, "передаём как обычно ${Paths.get(sourcePath.toURI())}  -  ${Paths.get(targetPath.toURI())}")

                    Files.move(
                        Paths.get(sourcePath.toURI()),
                        Paths.get(targetPath.toURI()),
                        StandardCopyOption.REPLACE_EXISTING
                    )

                    return Result.success()

                } else if (FileUtils.getSizeStorageDirectories(context)  > 1) {
                    if (targetPath.absolutePath.contains(FileUtils.getStorageDirectorySD(context))) {
                        Log.d(mTag, "Передаём по SAF")
                        // The order matters: folders must exist for getFileOutputStreamSync to
                        // find them, and the source is deleted only after moveFileSAF returns
                        // without throwing.
                        createFolderSAF(linkUpload)
                        moveFileSAF(sourcePath, targetPath)
                        deleteRecursive(sourcePath)
                        return Result.success()
                    }else {
                        return Result.failure()
                    }
                }else{
                    return Result.failure()
                }
            } else {
                Log.d(mTag, "передаём как обычно ${Paths.get(sourcePath.toURI())}  -  ${Paths.get(targetPath.toURI())}")
                Files.move(
                    Paths.get(sourcePath.toURI()),
                    Paths.get(targetPath.toURI()),
                    StandardCopyOption.REPLACE_EXISTING
                )
                Log.d(mTag, "Успеж как обычно")
                return Result.success()
            }
        } catch (e: IOException) {
            Log.d(mTag, "Что ошибка или чо ${e.printStackTrace()}")
            e.printStackTrace()
            return Result.failure()
        }

    }

    private fun moveFileSAF(sourcePath: File, targetPath: File) {
        // Both streams are closed when the copy ends or fails, so the target is complete before
        // the source is deleted.
        getFileOutputStreamSync(
            sourcePath.absolutePath,
            targetPath.absolutePath
        ).use { out ->
            FileInputStream(sourcePath).use { inp ->
                val buffer = ByteArray(DEFAULT_BUFFER_MOVE_SIZE)
                // read returns -1 at end of stream; a return of 0 still loops and writes nothing.
                var i = inp.read(buffer)
                while (i >= 0) {
                    out.write(buffer, 0, i)
                    i = inp.read(buffer)
                }
            }
        }


    }

    private fun getFileOutputStreamSync(originPath: String, destPath: String): OutputStream {
        // Uses SAF only below Android 11 and only when the destination lies under the stored SD
        // path; otherwise it returns a plain FileOutputStream.
        if (VersionApiUtil.lessApiR() && destPath.contains(SharedPreferencesHandler.sharedSdLoadPath)) { // Android ниже 11 (SAF)
            // OutputStream вернём из ContentResolver
            if (File(destPath).exists())
                // Removes an existing document first, so createFile below makes the file fresh
                // under the same name.
                deleteFileSAF(destPath) // удаляем старый (если существует)
            val sdUri = SharedPreferencesHandler.sharedSdLoadURI
            var currentDocumentFile: DocumentFile? = DocumentFile.fromTreeUri(context, Uri.parse(sdUri))
            val safPath = destPath
                .replace("${SharedPreferencesHandler.sharedSdLoadPath}/", "")
            val pathSegments =
                safPath.split("/").filter { it.isNotEmpty() } // пустые значения тоже фильтруем
            // For /sd/kpo/a/b.zip with SD path /sd, the segments are kpo, a and b.zip; only kpo
            // and a are walked, and b.zip is created.
            for (directoryName in pathSegments.dropLast(1))
                currentDocumentFile = currentDocumentFile?.findFile(directoryName)
            currentDocumentFile =
                currentDocumentFile!!.createFile(
                    originPath.replaceBeforeLast(".", ""), // извлечём расширение
                    pathSegments.last() // имя
                )

            // Mode "wt" opens the new document for writing with truncation.
            return context.contentResolver.openOutputStream(currentDocumentFile!!.uri, "wt")!!
        } else { // обычный файл Android 11 или внутреннее хранилище
            return FileOutputStream(File(destPath))
        }
    }

    private fun deleteFileSAF(path: String) {
        val safPath = path
            .replace("${SharedPreferencesHandler.sharedSdLoadPath}/", "")
        val sdUri = SharedPreferencesHandler.sharedSdLoadURI
        var currentDocumentFile: DocumentFile? = DocumentFile.fromTreeUri(context, Uri.parse(sdUri))
        val pathSegments =
            safPath.split("/").filter { it.isNotEmpty() } // пустые значения тоже фильтруем
        for (directoryName in pathSegments)
            // Walks every segment, file name included; a segment that is not found leaves null,
            // and the !! below then throws.
            currentDocumentFile = currentDocumentFile?.findFile(directoryName)
        currentDocumentFile!!.delete()
    }


    private fun deleteRecursive(fileOrDirectory: File) {
        // Deletes children first, because a directory is only removed once it is empty.
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles()) deleteRecursive(child)
        fileOrDirectory.delete()
    }

    private fun createFolderSAF(uploadPath: String) {
        // For uploadPath /a/b.zip the tree path is /kpo/a/b.zip, so folders kpo and a are ensured
        // and the last segment is skipped.
        val treePath = "/kpo" + uploadPath
        Log.d(mTag, "PATHER $treePath")
        val sdUri = SharedPreferencesHandler.sharedSdLoadURI
        var currentDocumentFile = DocumentFile.fromTreeUri(
            applicationContext,
            Uri.parse(sdUri))
        val pathSegments = treePath.split("/").filter { it.isNotEmpty() }
        var cumulPath: String=""
        for (directoryName in pathSegments.dropLast(1)) {

            val testPath = SharedPreferencesHandler.sharedSdLoadPath+"$cumulPath/$directoryName"
            // Existence is checked through the plain file path; cumulPath keeps that path in step
            // with the DocumentFile being walked.
            if (File(testPath).exists()){
                currentDocumentFile = currentDocumentFile?.findFile(directoryName)
                cumulPath += "/$directoryName"
            }
            else {
                // Creates the missing folder and then looks it up again, so currentDocumentFile
                // points inside it for the next segment.
                currentDocumentFile!!.createDirectory(directoryName)
                currentDocumentFile = currentDocumentFile.findFile(directoryName)
                cumulPath += "/$directoryName"
            }
        }
    }


}
