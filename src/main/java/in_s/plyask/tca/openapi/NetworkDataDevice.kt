/*
 * Groups four device identifier strings, all required and non-null.
 */
package in_s.plyask.tca.openapi

data class NetworkDataDevice (
	val idWifi: String,
	val idTelephony: String,
	val idSerialNo: String,
	val idApp: String
)
