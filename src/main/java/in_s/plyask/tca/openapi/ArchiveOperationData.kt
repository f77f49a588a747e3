package in_s.plyask.tca.openapi

/**
 * Files or folders (paths) to zip into the archive file.
 */
data class ArchiveOperationData(
    val paths: List<String>,
    val archive: String
)
