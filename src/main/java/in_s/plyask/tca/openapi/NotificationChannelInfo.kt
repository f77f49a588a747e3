/*
 * Describes a notification channel. Only channelName is optional and defaults to null.
 */
package in_s.plyask.tca.openapi

data class NotificationChannelInfo (
	val channelId: String,
	val description: String,
	val importance: Int,
	val channelName: String? = null,
	val vibrate: Boolean
)
