package in_s.plyask.tca.openapi

/**
 * Where the page's connection goes: on this device the box is reached through the app's loopback
 * bridges (127.0.0.1 and ServerService's port, or SerialSocket's 9090).
 */
data class Connect(
    val host: String,
    val port: Int
)
