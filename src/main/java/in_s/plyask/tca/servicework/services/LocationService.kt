/*
 * Runs continuous location tracking as a foreground service. On the start action it posts an
 * ongoing notification with a STOP button and registers a receiver for that button's broadcast. It
 * then picks a Google or plain GPS provider and collects app.flowLocation while the service is at
 * least STARTED. Each fix updates the notification text and is stored as JSON in the repository.
 * stopService can be reached from a stop intent or the STOP button. It cancels the notification,
 * unregisters the receiver and ends the service.
 */
package in_s.plyask.tca.servicework.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location

import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.gson.Gson

import in_s.plyask.tca.R
import in_s.plyask.tca.servicework.MyLocation
import in_s.plyask.tca.servicework.ServiceLifecycleObserver
import in_s.plyask.tca.servicework.provider.DefaultProvider
import in_s.plyask.tca.servicework.provider.GoogleGpsProvider
import in_s.plyask.tca.servicework.provider.GpsProvider
import in_s.plyask.tca.util.Constants
import in_s.plyask.tca.util.ConvertLocationToMyLocation
import in_s.plyask.tca.util.registerReceiverWithVersion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LocationService : DefaultService() {


    private val mTag: String = "LocationService"

    private val locationServiceObserver = ServiceLifecycleObserver(app.locationServiceLifecycleState)


    private var gpsProvider: DefaultProvider? = null

    /**
     * Set right after registration and cleared in stopService.
     */
    private var receiverRegistered = false


    private  val fragmentFlag = true




    /**
     * Receives the STOP button's broadcast. An "action" extra of 0 stops the service. A missing
     * extra reads as 11 and is ignored.
     */
    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getIntExtra("action",11)
            if(action == 0){
                stopService()

            }
        }

    }



    override fun startService() {
        // A start while running keeps the running provider and collector.
        if (gpsProvider != null) return
        lifecycle.addObserver(locationServiceObserver)
        // Same action string that the STOP PendingIntent targets. RECEIVER_NOT_EXPORTED is the
        // flag passed for registration.
        val filter : IntentFilter = IntentFilter(Constants.getResourceString(R.string.RECEIVER_ACTION_NOTIFICATION))
        registerReceiverWithVersion(this,actionReceiver,filter, Context.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true

        // The Google provider is used when available. Otherwise the service falls back to
        // GpsProvider. Both get the same context and scope.
        if(GoogleGpsProvider.isAvailable())
            gpsProvider = GoogleGpsProvider(applicationContext,lifecycleScope)
        else
            gpsProvider = GpsProvider(applicationContext,lifecycleScope)

        gpsProvider!!.initProvider()



        // The collector runs on the IO dispatcher. repeatOnLifecycle cancels it when the lifecycle
        // drops below STARTED and relaunches it on return. lifecycleScope ends it on destroy.
        lifecycleScope.launch(Dispatchers.IO) {
            repeatOnLifecycle(Lifecycle.State.STARTED){

                launch {
                    // Collection is sequential, so a slow database save delays handling of the
                    // next emitted location.
                    app.flowLocation.collect{ location ->
                        updateNotification(location)
                        saveCoordinatesToDataBase(ConvertLocationToMyLocation.convert(location))
                    }
                }


            }
        }


    }




    /**
     * Serializes the fix with a new Gson instance and passes the JSON together with fragmentFlag,
     * which is always true.
     */
    private suspend fun saveCoordinatesToDataBase(data: MyLocation.MyLocationGps){
        app.repository.addGpsCoordinates(Gson().toJson(data),fragmentFlag)


    }







    /**
     * Must run before startService. It sets notificationManager and notificationBuilder, which
     * updateNotification reads for every location.
     */
    override fun startForegroundService() {
        val id = createNotificationChannel(Constants.getResourceString(R.string.NOTIFICATION_CHANNEL_NAME))
        // Broadcast intent carrying action=0, the value actionReceiver treats as stop.
        // FLAG_IMMUTABLE keeps its extras fixed.
        val actionPendingIntent = PendingIntent.getBroadcast(applicationContext,7,
            Intent(Constants.getResourceString(R.string.RECEIVER_ACTION_NOTIFICATION)).putExtra("action",0),
            PendingIntent.FLAG_IMMUTABLE)
         notificationBuilder = NotificationCompat.Builder(this,id)
            .setContentTitle("Tracking")
            .setContentText("Traking your current position")
            .setSmallIcon(R.drawable.ic_launcher_background)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .addAction(R.drawable.ic_baseline_stop_circle_24,"STOP",actionPendingIntent)
             .setOngoing(true)



        // Promotes the service to the foreground, then posts the same notification id again
        // through the manager.
        startForeground(Constants.getResourceInt(R.integer.NOTIFICATION_ID),notificationBuilder.build())
        notificationManager.notify(Constants.getResourceInt(R.integer.NOTIFICATION_ID),notificationBuilder.build())
    }




    override fun stopService() {
        // Fetched here because a stop intent can arrive before startForegroundService has assigned
        // it.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(Constants.getResourceInt(R.integer.NOTIFICATION_ID))

        // A stop before any start, or a second stop, finds no receiver to unregister.
        if (receiverRegistered) unregisterReceiver(actionReceiver)
        receiverRegistered = false
        // Passing true also removes the foreground notification.
        stopForeground(true)
        stopSelf()
        this.notificationManager.cancel(Constants.getResourceInt(R.integer.NOTIFICATION_ID))

    }

    /**
     * Rewrites the text as latitude, longitude and altitude, for example "Location: 55.75 37.62
     * 150.0". It reposts under the same id, so the existing notification updates in place.
     */
    fun updateNotification(location: Location) {
         notificationBuilder.setContentText("Location: ${location.latitude} ${location.longitude} ${location.altitude}")
        notificationManager.notify(Constants.getResourceInt(R.integer.NOTIFICATION_ID),notificationBuilder.build())
    }




}
