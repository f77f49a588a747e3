/*
 * Records debug and error events in memory and passes each one to an ISystemLog listener.
 * setSystemLog must run before any send call.
 */
package in_s.plyask.tca.util

import android.app.Application
import com.google.gson.Gson

object SystemLog : Application() {
    private lateinit var iSystemLog: ISystemLog
    private val listLog = mutableListOf<LogEvent>()


    fun setSystemLog(iSystemLog: ISystemLog) {
        this.iSystemLog = iSystemLog
    }

    fun sendEvent(logEvent: LogEvent.LogDebug) {
        // The event is added before the listener call, so it still appears in sendReport if that
        // call throws.
        listLog.add(logEvent)
        iSystemLog.getEvent(logEvent)
    }

    fun sendError(logEvent: LogEvent.LogError) {
        listLog.add(logEvent)
        this.iSystemLog.getError(logEvent)
    }

    fun sendReport(): String {
        return Gson().toJson(listLog)
    }

}
