/*
 * Parses the request body as WriteAppendOperationData and passes it to appendFile with the write
 * end of a pipe. The pipe's read end is returned as the JSON response body.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleAppendFile(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    // Connecting the pipe here lets whatever appendFile writes reach the WebView as the response
    // body.
    val outputStream = PipedOutputStream(inputStream)

    val body = gson.fromJson(request.body, WriteAppendOperationData::class.java)!!
    webViewInterface.appendFile(body, outputStream)

    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
