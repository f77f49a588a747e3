package in_s.plyask.tca.openapi

/**
 * A package can nest further packages through maps; tiles is untyped, so callers must check its
 * type themselves.
 */
data class DataPackageLink(
    val id: String,
    val map: String,
    val region: String? = null,
    val type: String,
    val name: String,
    val minzoom: Int,
    val maxzoom: Int,
    val bounds: List<Float>,
    val size: Long,
    val download: String,
    val upload: String,
    val tiles: Any? = null,
    val base: List<String>? = null,
    val style: String? = null,
    val maps: List<DataPackageLink>? = null
)
