package in_s.plyask.tca.data.permission

/**
 * One row of the permission screen: the permission (or special access) and whether it is granted.
 */
data class PermissionCheck(val permission: String, val granted: Boolean)
