/*
 * Builds a Connect from the request JSON and hands it to createConnection along with a pipe. The
 * pipe's readable end is returned as the response.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleCreateConnection(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)
    val connect = gson.fromJson(request.body, Connect::class.java)!!
    // The WebView reads the body only from inputStream, so the reply has to be written to this
    // output stream.
    webViewInterface.createConnection(connect, outputStream)

    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
