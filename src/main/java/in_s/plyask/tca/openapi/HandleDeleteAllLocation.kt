/*
 * Takes no input from the request. deleteAllLocation writes its outcome into a pipe, and the
 * handler returns the pipe's read end as JSON.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleDeleteAllLocation(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val inputStream = PipedInputStream()
    // Connecting here links both ends before the interface is given the output side.
    val outputStream = PipedOutputStream(inputStream)
    webViewInterface.deleteAllLocation(outputStream)
    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
