package in_s.plyask.tca.openapi

/**
 * All fields are required non-null strings, and time is kept as text rather than parsed.
 */
data class DeviceInformation(
    val model: String,
    val manufacture: String,
    val hardware: String,
    val buildId: String,
    val brand: String,
    val host: String,
    val display: String,
    val fingerprint: String,
    val product: String,
    val device: String,
    val time: String
)
