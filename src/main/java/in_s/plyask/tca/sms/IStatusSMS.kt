/*
 * Callback contract that reports whether the SMS with a given id was sent.
 */
package in_s.plyask.tca.sms

interface IStatusSMS {
    fun statusSMS(id: String, status: Boolean)
}
