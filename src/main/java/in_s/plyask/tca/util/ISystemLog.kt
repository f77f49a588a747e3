/*
 * Receives logged events: errors through getError, debug events through getEvent.
 */
package in_s.plyask.tca.util

interface ISystemLog {
	fun getError(error: LogEvent.LogError)
	fun getEvent(event: LogEvent.LogDebug)
}
