/*
 * Registers a broadcast receiver, passing status as the flags argument only when
 * VersionApiUtil.moreEqualApiTIRAMISU() is true; otherwise the two-argument call is used and
 * status is ignored. The Activity, Context and extension forms all take this same branch.
 */
package in_s.plyask.tca.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

/**
 * Kept separate from the Context overload even though an Activity is a Context; both overloads
 * branch identically.
 */
fun registerReceiverWithVersion(
    activity: Activity,
    receiver: BroadcastReceiver,
    intentFilter: IntentFilter,
    status: Int
) {
    if (VersionApiUtil.moreEqualApiTIRAMISU()) {
        activity.registerReceiver(receiver, intentFilter, status)
    } else {
        activity.registerReceiver(receiver, intentFilter)
    }
}

fun registerReceiverWithVersion(
    context: Context,
    receiver: BroadcastReceiver,
    intentFilter: IntentFilter,
    status: Int
) {
    if (VersionApiUtil.moreEqualApiTIRAMISU()) {
        context.registerReceiver(receiver, intentFilter, status)
    } else {
        context.registerReceiver(receiver, intentFilter)
    }
}

/**
 * The same as an extension of the Context that registers.
 */
@JvmName("registerReceiverWithVersionOn")
fun Context.registerReceiverWithVersion(
    receiver: BroadcastReceiver,
    intentFilter: IntentFilter,
    status: Int
) = registerReceiverWithVersion(this, receiver, intentFilter, status)
