package in_s.plyask.tca.data.device

/**
 * A data class, so FileUtils.loadContacts can tell a changed book by the list's hashCode. The
 * contacts provider may give null for either column.
 */
data class Contact(
    val name: String?,
    val phoneNumber: String?
)
