package in_s.plyask.tca.openapi

/**
 * An open file: path and the attribute it is open with (OpenOperationAttributeEnum's "r", "w", "a").
 */
data class OpenOperationData(
    val path: String,
    val attribute: String
)
