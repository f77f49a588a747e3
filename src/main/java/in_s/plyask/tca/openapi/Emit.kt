package in_s.plyask.tca.openapi

import java.util.UUID

/**
 * Pairs an event name with a string payload under a UUID that identifies this emit.
 */
data class Emit(
    val uuid: UUID,
    val ev: String,
    val data: String
)
