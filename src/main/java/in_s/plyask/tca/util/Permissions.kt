package in_s.plyask.tca.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/**
 * Runtime permissions the app needs on this SDK. Background location cannot be asked for together
 * with the foreground one, so only the full list (checked) holds it; the user grants it in the
 * settings. All-files access and battery optimisation are special accesses, never in these lists.
 */
private fun runtimePermissions(withBackground: Boolean): Array<String> = listOfNotNull(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    if (withBackground) Manifest.permission.ACCESS_BACKGROUND_LOCATION else null,
    Manifest.permission.READ_SMS,
    Manifest.permission.SEND_SMS,
    Manifest.permission.RECEIVE_SMS,
    Manifest.permission.READ_CONTACTS,
    if (VersionApiUtil.lessApiR()) Manifest.permission.READ_EXTERNAL_STORAGE else null,
    if (VersionApiUtil.lessApiR()) Manifest.permission.WRITE_EXTERNAL_STORAGE else null,
    if (VersionApiUtil.moreEqualApiS()) Manifest.permission.BLUETOOTH_CONNECT else null,
    if (VersionApiUtil.moreEqualApiTIRAMISU()) Manifest.permission.POST_NOTIFICATIONS else null
).toTypedArray()

// What must be granted before the app goes on.
val permissionListAllVersion: Array<String>
    /**
     * JvmName is needed because the default getter name would clash with
     * getPermissionListAllVersion below.
     */
    @JvmName("permissionListAllVersion") get() = runtimePermissions(true)

// What the system permission dialog is asked for.
val permissionListVersion: Array<String>
    @JvmName("permissionListVersion") get() = runtimePermissions(false)

/**
 * Each call builds a new array for the current SDK.
 */
fun getPermissionListAllVersion(): Array<String> = permissionListAllVersion

fun getPermissionListVersion(): Array<String> = permissionListVersion

fun permissionCheck(permission: String, context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * An empty array counts as all granted.
 */
fun checkAllPermissions(context: Context, permissions: Array<String>): Boolean =
    permissions.all { permissionCheck(it, context) }

/**
 * True when the app holds the battery optimisation exemption, a special access no runtime request
 * grants.
 */
fun checkIgnoringOptimizationPermission(context: Context): Boolean =
    (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .isIgnoringBatteryOptimizations(context.packageName)

/**
 * Whether location is switched on in settings, apart from any permission.
 */
fun isLocationEnabled(context: Context): Boolean =
    LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
