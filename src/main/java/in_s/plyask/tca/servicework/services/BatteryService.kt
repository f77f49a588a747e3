package in_s.plyask.tca.servicework.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import in_s.plyask.tca.data.device.BatteryData
import in_s.plyask.tca.servicework.ServiceLifecycleObserver

/**
 * Publishes battery state into TcaApp.flowBatteryData for as long as the service exists.
 */
class BatteryService : DefaultService() {
    private val mTag: String = "BatteryService"

    private val batteryServiceObserver = ServiceLifecycleObserver(app.batteryServiceLifecycleState)

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // Temperature is in tenths of a degree Celsius and voltage in millivolts, as
            // BatteryManager gives them.
            app.flowBatteryData.tryEmit(
                BatteryData(
                    batteryPct = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100f /
                            intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1),
                    isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL,
                    status = status,
                    health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1),
                    plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1),
                    temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1),
                    volt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
                )
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        // ACTION_BATTERY_CHANGED is sticky, so the current state arrives at once.
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun startService() {
        lifecycle.addObserver(batteryServiceObserver)
    }

    override fun onDestroy() {
        // The receiver is removed before super.onDestroy, matching its registration in onCreate.
        unregisterReceiver(batteryReceiver)
        super.onDestroy()
    }
}
