/*
 * Pairs a storage path string with an SD URI string, both read-only.
 */
package in_s.plyask.tca.data

data class SdCardData(
    val pathStorage: String,
    val sdUri: String
)
