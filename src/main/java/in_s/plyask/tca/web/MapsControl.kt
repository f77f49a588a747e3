/*
 * Base for answering WebView resource requests; the default mbTilesResponse returns null for every
 * request, and subclasses can override it.
 */
package in_s.plyask.tca.web

import android.app.Activity
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

open class MapsControl(activity: Activity) {
    protected val activity = activity
    protected val mTag = "WebMapController"

    open fun mbTilesResponse(request: WebResourceRequest?): WebResourceResponse? {
        return null
    }
}
