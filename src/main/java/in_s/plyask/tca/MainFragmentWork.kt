package in_s.plyask.tca

import android.util.Log
import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer

import in_s.plyask.tca.databinding.FragmentMainBinding
import in_s.plyask.tca.web.WebFunctionToJS

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the outcome of an operation (alert kind and its parameters) in the main screen's notice
 * for a few seconds. Called on the main thread.
 */
fun showResponseAlert(binding: FragmentMainBinding, tag: String, alert: String, params: Array<String>) {
    Log.d(tag, "$alert ${params.joinToString()}")
    binding.message.text = "$alert: ${params.joinToString(" ")}"
    binding.notifLayout.visibility = View.VISIBLE
    // Each call posts its own hide after 3000 ms, and earlier posts are not removed. A second
    // alert within that time is therefore hidden early by the first one's callback.
    binding.notifLayout.postDelayed({ binding.notifLayout.visibility = View.GONE }, 3000)
}

/**
 * While the main screen is started: applies the stored screen mode and hands the app's location,
 * azimuth, battery and SMS flows to the page. Runs on the main thread, as the WebView requires.
 */
suspend fun lifecycleStartedWork(fragment: MainFragmentBase) = coroutineScope {
    val app = fragment.app
    fragment.setScreenMode(fragment.screenFlag)
    val toJS = WebFunctionToJS(fragment.webView, fragment.requireActivity())
    // coroutineScope returns only after all four collectors end. Cancelling the caller stops them
    // together.
    launch {
        app.flowLocation.collect { location ->
            val azimuth = app.flowAzimuth.replayCache.lastOrNull()
            val battery = app.flowBatteryData.replayCache.lastOrNull()
            if (azimuth != null && battery != null) toJS.setCoordsGPS(location, azimuth, battery)
            else toJS.setCoordsGPS(location)
        }
    }
    launch { app.flowAzimuth.collect { toJS.sendAzimuthMagnetic(it) } }
    launch { app.flowSmsMessage.collect { toJS.receiveSms(it) } }
    launch { app.flowSmsStatus.collect { toJS.sendStatusSMS(it) } }
}

/**
 * While the main screen is started: follows the states of the location, battery and compass
 * services and refreshes the location switch button with each change.
 */
suspend fun stateServicesStartedWork(fragment: MainFragmentBase) {
    val app = fragment.app
    val states = mapOf(
        "LocationService" to app.locationServiceLifecycleState,
        "BatteryService" to app.batteryServiceLifecycleState,
        "CompassService" to app.compassServiceLifecycleState
    )
    // observeForever has no lifecycle owner, so each observer must be removed by hand in the
    // finally below.
    val observers = states.map { (name, state) ->
        Observer<Lifecycle.State> {
            Log.d(fragment.mTag, "$name $it")
            fragment.permissionSettingsCheck()
        }.also { state.observeForever(it) }
    }
    // Checks once up front as well, so the button is set even while none of the states has a value
    // yet.
    fragment.permissionSettingsCheck()
    try {
        // Suspends until the started state ends and this coroutine is cancelled. The finally then
        // unregisters the observers.
        awaitCancellation()
    } finally {
        // Pairs states with observers by position. This relies on mapOf keeping insertion order
        // for both the map and the list built from it.
        states.values.zip(observers).forEach { (state, observer) -> state.removeObserver(observer) }
    }
}
