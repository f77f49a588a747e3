package in_s.plyask.tca.openapi

/**
 * A file of the file API. path is relative to the storage root (FileUtils.getFile). size and modif
 * (last modification, epoch ms) are filled in replies, as the files table keeps them.
 */
data class StorageFile(
    val path: String,
    val size: Long? = null,
    val modif: String? = null
)
