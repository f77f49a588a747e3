package in_s.plyask.tca.openapi

/**
 * Outcome of an operation that has no data of its own to answer with, and the error reply of any
 * route (status false, message the error). message carries the file's path for file operations.
 */
data class StatusOperation(
    val operation: String,
    val status: Boolean,
    val message: String? = null
)
