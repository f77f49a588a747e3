/*
 * Models a location reading as one of two closed variants, so a `when` over MyLocation needs no
 * else branch.
 */
package in_s.plyask.tca.servicework

import in_s.plyask.tca.data.device.BatteryData

sealed class MyLocation {
  /**
   * Adds azimuth and a required battery snapshot to the GPS fields; all other fields are nullable.
   */
  data class MyLocationAll(
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val bearing: Float?,
    val accuracy: Float?,
    val speed: Float?,
    val time: Long?,
    val bearingAccuracyDegrees: Float?,
    val provider: String?,
    val speedAccuracyMetersPerSecond: Float?,
    val verticalAccuracyMeters: Float?,
    val azimuth: Float?,
    val stateBattery: BatteryData
  ) : MyLocation()

  /**
   * Same fields as MyLocationAll minus azimuth and battery.
   */
  data class MyLocationGps(
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val bearing: Float?,
    val accuracy: Float?,
    val speed: Float?,
    val time: Long?,
    val bearingAccuracyDegrees: Float?,
    val provider: String?,
    val speedAccuracyMetersPerSecond: Float?,
    val verticalAccuracyMeters: Float?
  ) : MyLocation()
}
