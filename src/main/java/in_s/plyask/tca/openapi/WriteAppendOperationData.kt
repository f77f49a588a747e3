package in_s.plyask.tca.openapi

/**
 * Text to write or append to path; also the reply of readFile (the text read, "" at end of file).
 */
data class WriteAppendOperationData(
    val path: String,
    val data: String
)
