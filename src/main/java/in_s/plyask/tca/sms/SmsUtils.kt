package in_s.plyask.tca.sms

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.provider.Telephony
import android.telephony.SmsManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import in_s.plyask.tca.R
import in_s.plyask.tca.TcaApp
import in_s.plyask.tca.openapi.DataSMS
import in_s.plyask.tca.openapi.SmsMessage
import in_s.plyask.tca.openapi.StatusSMS
import in_s.plyask.tca.util.Constants
import in_s.plyask.tca.util.TcaFilter
import in_s.plyask.tca.util.registerReceiverWithVersion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SmsUtils {
    private val smsPermissions = arrayOf(
        Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS
    )

    private var smsStatusSendReceiver: SmsStatusSendReceiver? = null

    /**
     * context must be the activity: the missing SMS permissions are requested from it.
     */
    fun requirePermissionToSendSMS(context: Context) {
        // All three are requested together if any one is missing. Request code 0, and the result
        // is not awaited.
        if (smsPermissions.any { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED })
            ActivityCompat.requestPermissions(context as Activity, smsPermissions, 0)
    }

    /**
     * Sends dataSMS; its sent status comes back through SmsStatusSendReceiver (action
     * RECEIVER_ACTION_SMS, extra "id"), registered on the first send, into TcaApp.flowSmsStatus.
     */
    fun sendSms(context: Context, dataSMS: DataSMS) {
        val app = TcaApp.instance
        val action = Constants.getResourceString(R.string.RECEIVER_ACTION_SMS)
        // Registered once, on the application context, so it outlives the calling activity.
        if (smsStatusSendReceiver == null) {
            smsStatusSendReceiver = SmsStatusSendReceiver().apply {
                setIStatusSMS(object : IStatusSMS {
                    override fun statusSMS(id: String, status: Boolean) {
                        // statusSMS is not a suspend function, so the emit runs in a new
                        // coroutine.
                        CoroutineScope(Dispatchers.Default).launch { app.flowSmsStatus.emit(StatusSMS(id, status)) }
                    }
                })
            }
            // Not exported. The sent intent names the package, so the broadcast still reaches it.
            registerReceiverWithVersion(app, smsStatusSendReceiver!!, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        }
        // One request code per id, so the pending intents of messages sent together stay apart.
        val sentIntent = PendingIntent.getBroadcast(
            context, dataSMS.id.hashCode(),
            Intent(action).setPackage(context.packageName).putExtra("id", dataSMS.id),
            PendingIntent.FLAG_IMMUTABLE
        )
        // The delivery intent is null, so only the sent status is reported.
        SmsManager.getDefault().sendTextMessage(dataSMS.number, null, dataSMS.text, sentIntent, null)
    }

    /**
     * The app's messages (TcaFilter) in the inbox received after since (epoch milliseconds).
     */
    fun readSms(context: Context, since: Long = 0): ArrayList<SmsMessage> {
        val list = ArrayList<SmsMessage>()
        // The whole inbox is read and filtered below. A null cursor gives an empty list.
        context.contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null)?.use {
            while (it.moveToNext()) {
                val message = SmsMessage(
                    it.getString(it.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)),
                    it.getString(it.getColumnIndexOrThrow(Telephony.Sms.DATE)),
                    it.getString(it.getColumnIndexOrThrow(Telephony.Sms.BODY)),
                    it.getString(it.getColumnIndexOrThrow(Telephony.Sms.TYPE))
                )
                // DATE holds epoch milliseconds as text. since is exclusive: a message dated
                // exactly since is left out.
                if (TcaFilter.isTcaMessage(message.body) && message.date.toLong() > since) list.add(message)
            }
        }
        return list
    }
}
