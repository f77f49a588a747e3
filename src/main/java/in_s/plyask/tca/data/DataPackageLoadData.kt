/*
 * Pairs a package link with progress counters that can be updated in place.
 */
package in_s.plyask.tca.data

import in_s.plyask.tca.openapi.DataPackageLink

data class DataPackageLoadData(
    val dataPackageLink: DataPackageLink,
    var downloadCurrent: Long,
    var totalSize: Long
)
