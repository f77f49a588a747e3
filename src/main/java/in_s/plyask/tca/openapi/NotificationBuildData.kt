/*
 * Carries all the required, non-null values for building one notification.
 */
package in_s.plyask.tca.openapi

data class NotificationBuildData (
	val notificationId: Int,
	val channelId: String,
	val contentTitle: String,
	val contentText: String,
	val onGoing: Boolean,
	val autoCancel: Boolean,
	val vibrate: Boolean
)
