/*
 * Streams the output of WebViewInterface.version back to the client as a 200 UTF-8 JSON response
 * through a connected pipe. Unlike the other handlers, it decodes no request body.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

fun handleVersion(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    // version writes into the output end, and those bytes are read from the input end passed to
    // the response below.
    webViewInterface.version(pipedOutputStream)
    val webResourceResponse = WebResourceResponse(
        "application/json",
        "utf-8",
        pipedInputStream
    )
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")
    return webResourceResponse
}
