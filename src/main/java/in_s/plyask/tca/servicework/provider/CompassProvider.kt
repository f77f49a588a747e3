package in_s.plyask.tca.servicework.provider

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/**
 * Magnetic azimuth in degrees (0..360) from the accelerometer and the magnetic field sensor into
 * TcaApp.flowAzimuth.
 */
class CompassProvider(context: Context, scope: CoroutineScope) : DefaultProvider(context, scope) {
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Only the two sensors are registered, so any other event is magnetic. values is
            // cloned because the system may reuse the event's array.
            if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) gravity = event.values.clone()
            else geomagnetic = event.values.clone()
            val rotation = FloatArray(9)
            // No azimuth until both readings have arrived, or while getRotationMatrix fails, e.g.
            // in free fall.
            if (gravity != null && geomagnetic != null &&
                SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
                // getOrientation gives azimuth in radians, -π..π. Adding 360 and taking the
                // remainder maps -90° to 270°.
                app.flowAzimuth.tryEmit((Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    override fun initProvider() {
        for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) {
            // A missing sensor is skipped, and then nothing is emitted.
            sensorManager.getDefaultSensor(type)?.let {
                sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI)
            }
        }
        scope.coroutineContext.job.invokeOnCompletion { sensorManager.unregisterListener(listener) }
    }
}
