package in_s.plyask.tca.openapi

import java.util.UUID

/**
 * The reply to createConnection: the UUID that Emit and closeConnection name the connection by.
 */
data class ResponseConnect(
    val uuid: UUID
)
