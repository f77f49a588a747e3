/*
 * Base class for the app's services, turning start and stop intent actions into hooks that
 * subclasses override. On the start action, startForegroundService runs before startService, so a
 * subclass can post its notification before its work begins. createNotificationChannel assigns
 * notificationManager, which subclasses then use. START_STICKY lets the system recreate a killed
 * service. It then usually passes a null intent, so neither hook runs.
 */
package in_s.plyask.tca.servicework.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService

import in_s.plyask.tca.R
import in_s.plyask.tca.TcaApp
import in_s.plyask.tca.util.Constants
import in_s.plyask.tca.util.VersionApiUtil

open class DefaultService : LifecycleService() {

    /**
     * Set during base construction, so subclass field initializers that read app fields see it
     * already assigned.
     */
    protected  val app: TcaApp = TcaApp.instance
    /**
     * Both lateinit fields throw if read before a subclass or createNotificationChannel assigns
     * them.
     */
    protected lateinit var notificationManager: NotificationManager
    protected lateinit var notificationBuilder: NotificationCompat.Builder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (intent != null) {
            when (intent.action) {
                // Action names are read from resources on each call. Any other action falls
                // through and does nothing.
                Constants.getResourceString(R.string.ACTION_START_SERVICE) -> {
                    startForegroundService()
                    startService()
                }
                Constants.getResourceString(R.string.ACTION_STOP_SERVICE) -> {
                    stopService()
                }
            }
        }

        return START_STICKY
    }

    open fun startService() {}
    open fun stopService() {}
    open fun startForegroundService() {
    }

    open fun createNotificationChannel(channelId: String): String {
       notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
       // Below API O, the id is returned with no channel created.
       if( VersionApiUtil.moreEqualApiO() ){
           val channelName = getString(R.string.app_name)
           val channelDescription = getString(R.string.app_name)
           // Low importance means notifications on this channel make no sound.
           val channelImportance = NotificationManager.IMPORTANCE_LOW
          val notificationChannel =
               NotificationChannel(channelId, channelName, channelImportance)
           notificationChannel.description = channelDescription


               notificationManager.createNotificationChannel(notificationChannel)

       }
        // Returns the given id on every API level, so callers can always pass it to
        // NotificationCompat.Builder.
        return channelId

    }
}
