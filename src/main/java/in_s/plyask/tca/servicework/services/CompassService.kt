/*
 * Runs the compass provider inside a lifecycle-aware service: on the start action it registers the
 * lifecycle observer, then creates and initializes one CompassProvider.
 */
package in_s.plyask.tca.servicework.services

import androidx.lifecycle.lifecycleScope

import in_s.plyask.tca.servicework.ServiceLifecycleObserver
import in_s.plyask.tca.servicework.provider.CompassProvider

class CompassService : DefaultService() {
    private val mTag: String = "CompassService"

    private val compassServiceObserver = ServiceLifecycleObserver(app.compassServiceLifecycleState)

    private var lastAzimuth: Float = -999f

    private var compassProvider: CompassProvider? = null


    override fun onCreate() {
        super.onCreate()


    }





    override fun startService() {
        // A start while running keeps the running provider.
        if (compassProvider != null) return
        lifecycle.addObserver(compassServiceObserver)


        // The provider receives the service's lifecycleScope. That scope is cancelled when the
        // service is destroyed.
        compassProvider = CompassProvider(applicationContext,lifecycleScope)
        // Runs right after construction. The non-null assertion holds because the field was just
        // assigned on this thread.
        compassProvider!!.initProvider()

    }

}
