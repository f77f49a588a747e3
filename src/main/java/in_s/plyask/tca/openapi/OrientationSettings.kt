package in_s.plyask.tca.openapi

/**
 * "horizontal" or "vertical", as MapSettings' orientation; any other value lets the device decide.
 */
data class OrientationSettings(
    val orientation: String
)
