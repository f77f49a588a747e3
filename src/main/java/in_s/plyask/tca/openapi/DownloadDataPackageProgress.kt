package in_s.plyask.tca.openapi

/**
 * The percent range is not enforced here, and the package link may be absent.
 */
data class DownloadDataPackageProgress(
    val percent: Int,
    val dataPackageLink: DataPackageLink? = null
)
