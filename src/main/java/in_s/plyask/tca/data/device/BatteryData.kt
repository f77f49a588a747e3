/*
 * Groups battery readings: Float percentage, charging flag, and five Int values.
 */
package in_s.plyask.tca.data.device

data class BatteryData(
    val batteryPct: Float,
    val isCharging: Boolean,
    val status: Int,
    val health: Int,
    val plugged: Int,
    val temperature: Int,
    val volt: Int
)
