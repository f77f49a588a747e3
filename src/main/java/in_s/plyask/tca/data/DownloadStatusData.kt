package in_s.plyask.tca.data

import in_s.plyask.tca.openapi.DataPackageLink

/**
 * Closed set of download events, so a `when` over this type must handle every subclass listed
 * here. Most events carry an Int downloadId, while DownloadStatusCancel carries a String one.
 */
sealed class DownloadStatusData {
    data class DownloadStatusStart(
        val downloadId:Int,
        val downloadDataPackage:String,
        val totalBytes:Long,
    ) : DownloadStatusData()

    data class DownloadStatusProgress(
        val downloadId:Int,
        val percent:Long,
        val dataPackageLink: DataPackageLink,

        ) : DownloadStatusData()


    data class DownloadStatusRetry(
        val downloadId:Int,
        val downloadDataPackage:String,
    ) : DownloadStatusData()

    data class DownloadStatusSuccess(
        val downloadId:Int,
        val filePath: String,
        val linkUpload: String,
    ) : DownloadStatusData()

    data class DownloadStatusFailure(
        val downloadId:Int,
        val downloadDataPackage:String,
        val statusCode: Int,
        val errMsg: String?

    ) : DownloadStatusData()

    /**
     * Every field except downloadId is nullable, so readers must handle each being absent.
     */
    data class DownloadStatus(
        val downloadId:Int,
        val statusCode: Int?,
        val errMsg: String?,
        val bytesWritten: Long?,
        val totalBytes: Long?,
        val filePath: String?,
    ) : DownloadStatusData()

    /**
     * downloadId is a String here, unlike the Int in every other event, so it cannot be compared
     * with them directly.
     */
    data class DownloadStatusCancel(
        val downloadId:String,
    ) : DownloadStatusData()



    data class DownloadStatusMoved(
        val downloadId: Int,
        val link: DataPackageLink,
    ) : DownloadStatusData()

    data class DownloadStatusMovedError(
        val downloadId:Int,
        val downloadDataPackage:String,
    ) : DownloadStatusData()

    /**
     * What the page is told of an event (MainFragmentBase's collector): downloadId is the link's id,
     * message a StatusDownloadDataPackageEnum name, progress in percent. Progress while the download
     * runs, Status when it ended well (the file is in the map folder), Error when it ended badly.
     */
    sealed class PageEvent
    data class Error(val downloadId: String, val message: String) : PageEvent()
    data class Status(val downloadId: String, val message: String) : PageEvent()
    data class Progress(val downloadId: String, val message: String, val progress: Int) : PageEvent()

    /** This event as the page hears of it, or null for the steps it is not told of. */
    fun toPageEvent(): PageEvent? = when (this) {
        is DownloadStatusStart -> Progress(downloadDataPackage, StatusDownloadDataPackageEnum.START_DOWNLOAD.name, 0)
        is DownloadStatusProgress ->
            Progress(dataPackageLink.id, StatusDownloadDataPackageEnum.START_DOWNLOAD.name, percent.toInt())
        is DownloadStatusRetry -> Progress(downloadDataPackage, StatusDownloadDataPackageEnum.RETRY_DOWNLOAD.name, 0)
        is DownloadStatusFailure -> Error(downloadDataPackage, StatusDownloadDataPackageEnum.ERROR_DOWNLOAD.name)
        is DownloadStatusCancel -> Error(downloadId, StatusDownloadDataPackageEnum.CANCEL_DOWNLOAD.name)
        is DownloadStatusMoved -> Status(link.id, StatusDownloadDataPackageEnum.DOWNLOAD.name)
        is DownloadStatusMovedError -> Error(downloadDataPackage, StatusDownloadDataPackageEnum.ERROR_MOVED.name)
        is DownloadStatusSuccess, is DownloadStatus -> null
    }
}
