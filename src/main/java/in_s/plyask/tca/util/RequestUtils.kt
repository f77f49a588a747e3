/*
 * Reads query parameters from a WebView resource request URL and packs them into the matching
 * RequestParametersData subclass. Optional values become null when absent, while tile coordinates
 * and point values are required and throw when missing. Tile requests produce an x, y, z string
 * array that convertRequestTileParameters then turns into integers plus a Y row index flipped to
 * the opposite row order. The object keeps no state, so calls can come in any order.
 */
package in_s.plyask.tca.util

import android.webkit.WebResourceRequest

object RequestUtils {
    /**
     * Converts the data received from the [request] request to the [RequestParametersData] class
     */
    fun convertRequestMap(request: WebResourceRequest): RequestParametersData.RequestMaps {
        // getQueryParameter yields the decoded first value, or null when the key is absent.
        val type = request.url.getQueryParameter("type")
        val dir = request.url.getQueryParameter("dir")
        val name = request.url.getQueryParameter("name")
        // Only the first value is used when a key repeats; a missing key gives an empty list, so
        // [0] throws IndexOutOfBoundsException.
        val x = request.url.getQueryParameters("x")[0]
        val y = request.url.getQueryParameters("y")[0]
        val z = request.url.getQueryParameters("z")[0]
        val xyz = arrayOf(x,y,z)
        return RequestParametersData.RequestMaps(type, dir, name, xyz)
    }
    fun convertRequestMapDem(request: WebResourceRequest): RequestParametersData.RequestDem {
        val type = request.url.getQueryParameter("type")
        val x = request.url.getQueryParameters("x")[0]
        val y = request.url.getQueryParameters("y")[0]
        val z = request.url.getQueryParameters("z")[0]
        val xyz = arrayOf(x,y,z)
        return RequestParametersData.RequestDem(type, xyz)
    }
    fun convertRequestMapAlt(request: WebResourceRequest)
            : RequestParametersData.RequestOnePoint {
        val type = request.url.getQueryParameter("type")
       return RequestParametersData.RequestOnePoint(type,request.url.
            getQueryParameter("lat")!!.toDouble(),
            request.url.getQueryParameter("lon")!!.toDouble())
    }

    fun convertRequestMapAltS(request: WebResourceRequest)
            : RequestParametersData.RequestMultiplyPoint {
        val type = request.url.getQueryParameter("type")
        // ll is required; its absence throws at !!.
        return RequestParametersData.RequestMultiplyPoint(type,request.url.getQueryParameter("ll")!!)
    }

    fun convertRequestChoice(request: WebResourceRequest): RequestParametersData.RequestChoice {
        val type = request.url.getQueryParameter("type")
        val config = request.url.getQueryParameter("config")
        val style = request.url.getQueryParameter("style")
        val icon = request.url.getQueryParameter("icon")
        val font = request.url.getQueryParameter("font")
        return RequestParametersData.RequestChoice(type, config, style, icon, font)
    }

    fun convertRequestIcon(request: WebResourceRequest): RequestParametersData.RequestIcon {
        val icon = request.url.getQueryParameter("icon")
        return RequestParametersData.RequestIcon(icon)
    }

    fun convertRequestFont(request: WebResourceRequest): RequestParametersData.RequestFont {
        val font = request.url.getQueryParameter("font")
        val range = request.url.getQueryParameter("range")
        return RequestParametersData.RequestFont(font, range)
    }
    // Parses the tile coordinates and also returns Y flipped to the inverted tile scheme
    fun convertRequestTileParameters(xyz: Array<String>): TileParameters {
        // Expects at least three entries in x, y, z order; non-integer text throws
        // NumberFormatException.
        val x = xyz[0].toInt()
        val y = xyz[1].toInt()
        val z = xyz[2].toInt()

        // Flips the row as 2^z - y - 1, computed as a Double, so the string keeps a decimal part:
        // z=2, y=1 gives "2.0".
        val newYInvert = (Math.pow(2.0, z.toDouble()) - y - 1).toString()

        // The same flipped row as an Int: z=2, y=1 gives 2.
        val yInvert = (Math.pow(2.0, z.toDouble()) - y - 1).toInt()
        return TileParameters(x, y, z, newYInvert, yInvert)
    }
}
