/*
 * Two timestamped log records: a debug message or a caught exception.
 */
package in_s.plyask.tca.util

import java.util.Date

sealed class LogEvent {

    data class LogDebug(val information: String, val date: Date) : LogEvent()

    data class LogError(val error: Exception, val date: Date) : LogEvent()

}
