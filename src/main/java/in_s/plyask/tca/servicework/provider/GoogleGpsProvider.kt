package in_s.plyask.tca.servicework.provider

import android.content.Context
import android.location.LocationManager

import in_s.plyask.tca.TcaApp

import kotlinx.coroutines.CoroutineScope

/**
 * The fused location of the device (LocationManager's "fused" provider, no Play services).
 */
class GoogleGpsProvider(context: Context, scope: CoroutineScope) : GpsProvider(context, scope) {

    override val provider: String = LocationManager.FUSED_PROVIDER

    companion object {
        /**
         * True only when this device's LocationManager lists the fused provider, which
         * requestLocationUpdates needs.
         */
        fun isAvailable(): Boolean = TcaApp.instance.getSystemService(LocationManager::class.java)
            .allProviders.contains(LocationManager.FUSED_PROVIDER)
    }
}
