package in_s.plyask.tca.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

import in_s.plyask.tca.MainFragmentBase
import in_s.plyask.tca.util.TcaFilter

/**
 * Declared in the manifest for SMS_RECEIVED. The parts of a message are joined per sender, and
 * only the app's own messages (TcaFilter) are handed to the main screen, if one is set.
 */
class SmsReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Set by the main screen. While it is null, messages that pass the filter are dropped.
         */
        var mainFragment: MainFragmentBase? = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A long SMS arrives as several parts in one intent. They are joined per sender, in order,
        // so the filter sees the whole text.
        Telephony.Sms.Intents.getMessagesFromIntent(intent).groupBy { it.originatingAddress }
            .forEach { (number, parts) ->
                val text = parts.joinToString("") { it.messageBody }
                if (number != null && TcaFilter.isTcaMessage(text)) mainFragment?.receiveSms(number, text)
            }
    }
}
