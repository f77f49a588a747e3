/*
 * WebView client that registers WebViewInterface on the fragment's WebView as a JavaScript
 * interface named from a string resource. Page requests whose path starts with /android/ are
 * routed to Routing, which wraps that same interface. Load errors other than unknown and
 * host-lookup failures are reported to the fragment. The interface is added during construction,
 * and Android exposes such interfaces only to pages loaded after that call.
 */
package in_s.plyask.tca.web

import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import in_s.plyask.tca.MainFragmentBase
import in_s.plyask.tca.R
import in_s.plyask.tca.data.webview.WebViewError
import in_s.plyask.tca.openapi.Routing
import in_s.plyask.tca.util.Constants

open class WebMapControllerBase(protected val mainFragment: MainFragmentBase) : WebViewClient() {
    protected val mTag = "WebMapController"
    /**
     * Properties are set up in declaration order before init runs, so routing wraps the same
     * instance that the page reaches through the JavaScript bridge.
     */
    protected val webMapInterface = WebViewInterface(mainFragment)
    protected val routing = Routing(webMapInterface)

    init {
        mainFragment.webView.addJavascriptInterface(webMapInterface, Constants.getResourceString(R.string.INTERFACE_NAME))
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        //Обработка запроса от JS
        Log.d(mTag, request?.url.toString())
        if (request!!.url.encodedPath!!.startsWith( "/android/")) {
            val resultRouting = routing.routingRequest(request)
            // A non-501 response replaces the network load. A 501 means the router had no handler,
            // so the request is loaded normally.
            if (resultRouting.statusCode != 501)
                return resultRouting
        }

        //Обработчик обычных запросов
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Left empty, so HTTP error statuses such as 404 are neither logged nor passed to the
     * fragment.
     */
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {

    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        Log.d(mTag, "Error - " + request!!.url)
        Log.d(mTag, "errorCodeOld " + error!!.errorCode + " - description " + error.description + " ")
        // Unknown errors and failed DNS lookups are logged only. Other codes, such as
        // ERROR_TIMEOUT, reach receiverWebViewError with their description.
        if ((error.errorCode != ERROR_UNKNOWN) && (error.errorCode != ERROR_HOST_LOOKUP)) {
           mainFragment.receiverWebViewError(request, WebViewError(error.errorCode, error.description.toString()))
        }
        super.onReceivedError(view, request, error)
    }
}
