package in_s.plyask.tca.servicework.provider

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Location updates of the platform's LocationManager into TcaApp.flowLocation.
 */
open class GpsProvider(context: Context, scope: CoroutineScope) : DefaultProvider(context, scope) {
    protected open val provider: String = LocationManager.GPS_PROVIDER

    private val locationManager = context.getSystemService(LocationManager::class.java)

    private val listener = LocationListener { location ->
        scope.launch { app.flowLocation.emit(location) }
    }

    /**
     * Location permission is not checked here. Without it, requestLocationUpdates throws
     * SecurityException.
     */
    @SuppressLint("MissingPermission")
    override fun initProvider() {
        // At most one update a second, with no minimum distance, delivered on the main looper.
        locationManager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
        scope.coroutineContext.job.invokeOnCompletion { locationManager.removeUpdates(listener) }
    }
}
