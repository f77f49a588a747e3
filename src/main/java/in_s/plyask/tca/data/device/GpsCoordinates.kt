/*
 * Holds a location as a String together with a Boolean web flag.
 */
package in_s.plyask.tca.data.device

data class GpsCoordinates(
    val location: String,
    val web: Boolean
)
