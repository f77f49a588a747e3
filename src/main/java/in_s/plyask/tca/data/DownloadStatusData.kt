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

}
