/*
 * Holds fixed strings for the API's title, version and OpenAPI specification version.
 */
package in_s.plyask.tca.openapi

class InfoOpenAPI {
    val TITLE = "DVINA TCA API"
    val VERSION = "0.0.11"
    val OPENAPI = "3.1.0"
}
