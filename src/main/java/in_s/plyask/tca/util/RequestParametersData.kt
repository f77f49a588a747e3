/*
 * Typed holders for query parameters read from intercepted web requests, one subclass per kind of
 * request, so callers can branch on the sealed type. Nullable fields stand for optional parameters
 * that may be absent from the URL. RequestUtils fills most of these from a request's query string.
 */
package in_s.plyask.tca.util

sealed class RequestParametersData{
    /**
     * Coordinates are non-null doubles, so the parser has already converted and required them.
     */
    data class RequestOnePoint(
        val type: String?,
        val lat: Double,
        val lon: Double
    ): RequestParametersData()
    /**
     * ll keeps the raw parameter text; no splitting into points happens here.
     */
    data class RequestMultiplyPoint(
        val type: String?,
        val ll: String
    ): RequestParametersData()
  /**
   * type is a var, so it can be replaced after parsing; xyz holds tile x, y and z strings in that
   * order. Being an array, xyz is compared by reference in the generated equals.
   */
  data class RequestMaps(
      var type: String?,
      val dir: String?,
      val name: String?,
      val xyz: Array<String>?
  ) : RequestParametersData()

    data class RequestDem(
        val type: String?,
        val xyz: Array<String>?
    ) : RequestParametersData()

    data class RequestAll(
        val type: String?,
        val reg: String?,
        val name: String?,
        val xyz: Array<String>?,
        val config: String?,
        val style: String?,
        val lat: String,
        val lon: String,
        val ll: String
    ) : RequestParametersData()

    data class RequestChoice(
        val type: String?,
        val config: String?,
        val style: String?,
        val icon: String?,
        val font: String?
    ) : RequestParametersData()

    data class RequestIcon(
        val icon: String?
    ) : RequestParametersData()

    data class RequestFont(
        val font: String?,
        val range: String?
    ) : RequestParametersData()

    data class RequestConfig(
        val config: String?
    ) : RequestParametersData()
}
