package in_s.plyask.tca.util

import android.location.Location

import in_s.plyask.tca.data.device.BatteryData
import in_s.plyask.tca.servicework.MyLocation

/**
 * The accuracy fields a fix does not carry (hasX() false) become null.
 */
object ConvertLocationToMyLocation {
    /**
     * Arguments are positional. Several neighbours share a type, so reordering MyLocationGps
     * fields would still compile and silently swap values.
     */
    fun convert(location: Location): MyLocation.MyLocationGps = with(location) {
        MyLocation.MyLocationGps(
            latitude, longitude, altitude, bearing, accuracy, speed, time,
            if (hasBearingAccuracy()) bearingAccuracyDegrees else null,
            provider,
            if (hasSpeedAccuracy()) speedAccuracyMetersPerSecond else null,
            if (hasVerticalAccuracy()) verticalAccuracyMeters else null
        )
    }

    /**
     * Built on the first convert, so the same null rules apply; azimuth and batteryData are added.
     */
    fun convert(location: Location, azimuth: Float, batteryData: BatteryData): MyLocation.MyLocationAll =
        with(convert(location)) {
            MyLocation.MyLocationAll(
                latitude, longitude, altitude, bearing, accuracy, speed, time, bearingAccuracyDegrees,
                provider, speedAccuracyMetersPerSecond, verticalAccuracyMeters, azimuth, batteryData
            )
        }
}
