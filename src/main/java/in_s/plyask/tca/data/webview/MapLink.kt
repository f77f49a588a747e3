/*
 * Sealed hierarchy of link shapes, so a when over MapLink can list its subclasses without an else
 * branch.
 */
package in_s.plyask.tca.data.webview

sealed class MapLink {

    data class Link(
        val id: String,
        val map: String,
        val region: String,
        val type: String,
        val name: String,
        val minzoom: Int,
        val maxzoom: Int,
        val bounds: List<Float>,
        val size: Int,
        val download: String,
        val upload: String
    ): MapLink()

    /**
     * Shape holding only download and upload strings, without the metadata that Link carries.
     */
    data class LinkOld(
        val download: String,
        val upload: String
    ): MapLink()

}
