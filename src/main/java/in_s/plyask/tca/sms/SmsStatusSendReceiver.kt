/*
 * Broadcast receiver that turns an SMS send result into a true or false status for the registered
 * IStatusSMS listener. It keys that status by the intent's "id" extra.
 */
package in_s.plyask.tca.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager

class SmsStatusSendReceiver : BroadcastReceiver() {
    private val mTag = "SmsStatusSendReceiver"
    private var iStatusSMS: IStatusSMS? = null

    /**
     * Call this before any broadcast arrives, because onReceive dereferences the listener with !!.
     */
    fun setIStatusSMS(iStatusSMS: IStatusSMS) {
        this.iStatusSMS = iStatusSMS
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val id = intent!!.getStringExtra("id")
        // Only RESULT_OK reports true, and every listed SmsManager error and any other code
        // reports false.
        when (resultCode) {
            Activity.RESULT_OK -> iStatusSMS!!.statusSMS(id!!, true)
            SmsManager.RESULT_ERROR_GENERIC_FAILURE -> iStatusSMS!!.statusSMS(id!!, false)
            SmsManager.RESULT_ERROR_NO_SERVICE -> iStatusSMS!!.statusSMS(id!!, false)
            SmsManager.RESULT_ERROR_NULL_PDU -> iStatusSMS!!.statusSMS(id!!, false)
            SmsManager.RESULT_ERROR_RADIO_OFF -> iStatusSMS!!.statusSMS(id!!, false)
            else -> iStatusSMS!!.statusSMS(id!!, false)
        }
    }
}
