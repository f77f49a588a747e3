package in_s.plyask.tca.openapi

/**
 * status is a StatusDownloadDataPackageEnum name.
 */
data class StatusDownloadDataPackage(
    val downloadId: String,
    val status: String
)
