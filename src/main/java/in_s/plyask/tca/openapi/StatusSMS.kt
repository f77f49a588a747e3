package in_s.plyask.tca.openapi

/**
 * The sent status of the page's SMS with this id, as IStatusSMS.statusSMS gives it.
 */
data class StatusSMS(
    val id: String,
    val status: Boolean
)
