package in_s.plyask.tca.openapi

/**
 * Holds the acknowledgement reply as a single raw string, leaving any parsing to the caller.
 */
data class EmitWithAckResult(
    val data: String
)
