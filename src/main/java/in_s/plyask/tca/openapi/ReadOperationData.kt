package in_s.plyask.tca.openapi

/**
 * Reads the next length bytes (all that is left when null) of the file opened for reading.
 */
data class ReadOperationData(
    val path: String,
    val length: Int? = null
)
