/*
 * Decodes an Emit from the request body and passes it to emitConnection with a pipe whose read end
 * is returned as the JSON response.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleEmitConnection(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    // Malformed JSON makes Gson throw JsonSyntaxException, so emitConnection is not reached.
    val emit = gson.fromJson(request.body, Emit::class.java)!!
    webViewInterface.emitConnection(emit, outputStream)

    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
