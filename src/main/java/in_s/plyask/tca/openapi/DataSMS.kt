package in_s.plyask.tca.openapi

/**
 * Every field defaults to null, so an instance may carry no data at all.
 */
data class DataSMS(
    val id: String? = null,
    val number: String? = null,
    val text: String? = null
)
