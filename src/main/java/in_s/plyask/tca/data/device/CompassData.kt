/*
 * Wraps one Float azimuth, giving value equality and copy through data class.
 */
package in_s.plyask.tca.data.device

data class CompassData(
    val azimuth: Float
)
