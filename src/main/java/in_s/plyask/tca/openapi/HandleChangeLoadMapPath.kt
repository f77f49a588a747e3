/*
 * Ignores the request contents and lets changeLoadMapPath write its JSON reply into a pipe whose
 * read end forms the response body.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleChangeLoadMapPath(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)
    webViewInterface.changeLoadMapPath(outputStream)
    // The status is fixed at 200 whatever the interface writes.
    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
