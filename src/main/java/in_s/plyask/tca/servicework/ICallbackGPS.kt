/*
 * Declares a single-method callback interface that receives a Location update.
 */
package in_s.plyask.tca.servicework

import android.location.Location

interface ICallbackGPS {
    fun onGPSUpdate(location: Location)
}
