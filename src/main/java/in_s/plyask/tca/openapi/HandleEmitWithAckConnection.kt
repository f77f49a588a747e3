/*
 * Follows the plain emit handler's flow, except that the Emit parsed from the body goes to
 * emitWithAckConnection. That call writes its reply into a pipe returned as the JSON body.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleEmitWithAckConnection(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    val emit = gson.fromJson(request.body, Emit::class.java)!!
    // Whatever emitWithAckConnection writes to outputStream is what the WebView reads as the
    // response body.
    webViewInterface.emitWithAckConnection(emit, outputStream)

    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
