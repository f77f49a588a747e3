/*
 * Holds a type and version string alongside a list of MapLink.Link entries.
 */
package in_s.plyask.tca.data.webview

import java.util.ArrayList

data class MapDownloads(
    val type: String,
    val version: String,
    val maps: ArrayList<MapLink.Link>
)
