/*
 * Wraps the system NotificationManager to create, read, update, delete and open notification
 * channels described by NotificationChannelInfo, and to post notifications built from
 * NotificationBuildData. Channels are matched by channelId against the manager's current channel
 * list. Creation skips ids that are already present, while update and delete refuse ids listed in
 * the channels_id string array resource. An update deletes the channel and then goes through the
 * normal create path. readNotificationChannel turns a live channel back into
 * NotificationChannelInfo and returns it as JSON.
 */
package in_s.plyask.tca.web

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import in_s.plyask.tca.R
import in_s.plyask.tca.openapi.NotificationBuildData
import in_s.plyask.tca.openapi.NotificationChannelInfo

class ManagerNotification(context: Context) {

    private val context = context
    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val mTag = "NotificationManager"

    /**
     * Vibration is set only when requested; the pattern is a 1000 ms wait, 1000 ms of vibration,
     * then a 100 ms pause.
     */
    fun createNotificationChannel(notificationChannelInfo: NotificationChannelInfo) {
        val notificationChannelBuild =
            NotificationChannel(
                notificationChannelInfo.channelId, notificationChannelInfo.channelName,
                notificationChannelInfo.importance
            )
        notificationChannelBuild.description = notificationChannelInfo.description

        if (notificationChannelInfo.vibrate) {
            notificationChannelBuild.vibrationPattern = longArrayOf(1000, 1000, 100)
            notificationChannelBuild.enableVibration(true)
        }
        // Skipped when a channel with this id already exists, so calling create again with new
        // settings has no effect.
        if (checkChannels(notificationChannelInfo)) {
            notificationManager.createNotificationChannel(notificationChannelBuild)
        }
    }

    /**
     * Only the channelId of the argument is used. Returns the matching channel as Gson JSON, or an
     * empty string when no channel has that id.
     */
    fun readNotificationChannel(notificationChannelInfo: NotificationChannelInfo): String {
        var returnString = ""
        val returnNotificationChannelInfo: NotificationChannelInfo? =
            notificationManager.notificationChannels.lastOrNull {
                (it.id == notificationChannelInfo.channelId)
            }?.let { convertNotificationChannel(it) }
        if (returnNotificationChannelInfo != null) {
            returnString = Gson().toJson(returnNotificationChannelInfo)
        }
        return returnString
    }

    /**
     * Does nothing when no channel with the id exists or when the id is reserved.
     */
    fun updateNotificationChannel(notificationChannelInfo: NotificationChannelInfo) {
        val notificationChannelUpdate =
            notificationManager.notificationChannels.lastOrNull {
                (it.id == notificationChannelInfo.channelId)
            }
        if (notificationChannelUpdate != null)
            if (checkReservedChannels(notificationChannelInfo)) {
                // Channel settings can't be changed in place, so the channel is recreated
                notificationManager.deleteNotificationChannel(notificationChannelUpdate.id)
                createNotificationChannel(notificationChannelInfo)
            }
    }

    /**
     * Reads back id, description, importance, name and vibration; a null channel name stays null.
     */
    private fun convertNotificationChannel(notificationChannel: NotificationChannel) :
            NotificationChannelInfo {
        // Fields are passed by position, in the order of the NotificationChannelInfo constructor.
        return NotificationChannelInfo(
            notificationChannel.id,
            notificationChannel.description,
            notificationChannel.importance,
            notificationChannel.name?.toString(),
            notificationChannel.shouldVibrate()
        )
    }

    /**
     * Ids listed in channels_id are never deleted here. Any other id is passed to the manager
     * whether or not such a channel exists.
     */
    fun deleteNotificationChannel(notificationChannelInfo: NotificationChannelInfo) {
        if (checkReservedChannels(notificationChannelInfo))
            notificationManager.deleteNotificationChannel(
                notificationChannelInfo.channelId
            )
    }

    /**
     * Opens the system settings screen for this channel only if the channel exists; the package
     * extra is a fixed string.
     */
    fun openNotificationChannel(notificationChannelInfo: NotificationChannelInfo) {
        val openNotificationChannel =
            notificationManager.notificationChannels.lastOrNull {
                (it.id == notificationChannelInfo.channelId)
            }
        if (openNotificationChannel != null){
            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, "in_s.plyask.tca.customer")
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, notificationChannelInfo.channelId)
            context.startActivity(intent)
        }
    }

    /**
     * Posts on the given channel; posting again with the same notificationId replaces the earlier
     * notification. With vibration on, the pattern is a 1000 ms wait, 1000 ms on, then 1000 ms
     * off.
     */
    fun postNotification(notificationBuildData: NotificationBuildData) {
        var builder =
            NotificationCompat.Builder(
                context,
                notificationBuildData.channelId
            )
                .setContentTitle(notificationBuildData.contentTitle)
                .setContentText(notificationBuildData.contentText)
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setOngoing(notificationBuildData.onGoing)
                .setAutoCancel(notificationBuildData.autoCancel)
        if (notificationBuildData.vibrate) {
            builder.setVibrate(longArrayOf(1000, 1000, 1000))
        }
        Log.d(mTag, "${notificationBuildData.channelId} + ${notificationBuildData.notificationId}")
        NotificationManagerCompat.from(context)
            .notify(notificationBuildData.notificationId, builder.build())
    }

    /**
     * True when no existing channel has this id; the loop has no early exit, so one match is
     * enough to give false.
     */
    private fun checkChannels(notificationChannelInfo: NotificationChannelInfo): Boolean {
        val channelsList = notificationManager.notificationChannels
        var isNewChannel = true
        for (i in channelsList) {
            if (notificationChannelInfo.channelId == i.id) {
                isNewChannel = false
            }
        }
        return isNewChannel
    }

    /**
     * True when the id isn't in the channels_id array. For example, if that array holds "alerts",
     * a request with channelId "alerts" yields false, and update and delete skip it.
     */
    private fun checkReservedChannels(notificationChannelInfo: NotificationChannelInfo): Boolean {
        val channelsList = context.resources.getStringArray(R.array.channels_id)
        var notReserved = true
        for (i in channelsList) {
            if (notificationChannelInfo.channelId == i) {
                notReserved = false
            }
        }
        return notReserved
    }
}
