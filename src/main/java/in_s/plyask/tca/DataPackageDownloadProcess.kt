package in_s.plyask.tca

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import in_s.plyask.tca.openapi.DataPackageLink
import java.io.File

/**
 * One data package downloaded by the system's DownloadManager for DataPackageDownloadRegistry: download
 * enqueues it into the app's Downloads folder and keeps the id the completion broadcast carries; rootFile
 * is the map folder the registry moves it to.
 */
class DataPackageDownloadProcess(
    private val context: Context,
    private val link: DataPackageLink,
) {
    /**
     * Stays -1 until download is called. The registry matches the completion broadcast's id
     * against this value.
     */
    var downloadId: Long = -1
        private set
    lateinit var rootFile: File

    fun download(): Long {
        val request = DownloadManager.Request(Uri.parse(link.download))
            .setTitle(link.name)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, File(link.upload).name)
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadId = manager.enqueue(request)
        return downloadId
    }
}
