package in_s.plyask.tca.openapi

/**
 * The id of a data package (DataPackageLink.id).
 */
data class DataPackageDownloadsID(
    val id: String
)
