/*
 * Adds map tile serving on top of the base WebView client. Requests under /android/ go first to
 * the shared router. Paths containing the local map path are served from MBTiles through
 * MapsControlV_0_0_10. A request on the remote map paths for the world vector map with no dir
 * parameter is answered from bundled assets. All other requests go to the base class. HTTP auth
 * challenges are answered only for the host of the configured page origin.
 */
package in_s.plyask.tca.web

import android.net.Uri
import android.util.Log
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import in_s.plyask.tca.MainFragmentBase
import in_s.plyask.tca.R
import in_s.plyask.tca.util.Constants

class WebMapController(mainFragment: MainFragmentBase): WebMapControllerBase(mainFragment) {
    private var mapsControl = MapsControlV_0_0_10(mainFragment.requireActivity())

    /**
     * When the router returns 501 and no map rule matches, super repeats the /android/ check and
     * calls the router again for the same request.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (request!!.url.encodedPath!!.startsWith("/android/")) {
            val resultRouting = routing.routingRequest(request)
            // 501 from the router means it had no handler, so the request moves on to the map
            // checks.
            if (resultRouting.statusCode != 501)
                return resultRouting
        }
        if (request.url.encodedPath!!.contains(Constants.getResourceString(R.string.URL_PATH_MAP_LOCAL)))
        {
            return mapsControl.mbTilesResponse(request)
        }
        if ((request.url.encodedPath!!.contains(
                Constants.getResourceString(R.string.URL_PATH_MAP_DVINA))
                    || request.url.encodedPath!!.contains(Constants.getResourceString(R.string.URL_PATH_MAP_DVINA_TILE)))) {
            // The tile-server path only adds a log line here. Both remote paths then share the
            // world-asset check below.
            if (request.url.encodedPath!!.contains(Constants.getResourceString(R.string.URL_PATH_MAP_DVINA_TILE))) {
                Log.d(mTag, "TileServer")
            }
            val typeMap = request.url.getQueryParameter("type")
            val dir = request.url.getQueryParameter("dir")
            val name = request.url.getQueryParameter("name")
            // Example: ?type=v&name=world with no dir is served from assets. Adding dir=x, or
            // changing to type=r, falls through to the base class.
            if (dir == null
                && name == "world"
                && typeMap == "v"
            ) {
                return mapsControl.mbTilesResponseFromAssets(request)
            }
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
        // the developer login is only for the map page's own server
        if (host == Uri.parse(mainFragment.requireActivity().getString(R.string.web_view_url_origin)).host)
            // The login and password come from string resources. Any other host, including a null
            // one, has its challenge cancelled rather than left pending.
            handler?.proceed(mainFragment.requireActivity().getString(R.string.login_dev_dvina), mainFragment.requireActivity().getString(R.string.password_dev_dvina))
        else handler?.cancel()
    }
}
