/*
 * Immutable value holder for one SMS, with every field kept as a string.
 */
package in_s.plyask.tca.sms

data class SmsMessageTCA(
    val address: String,
    val date: String,
    val body: String,
    val type: String
)
