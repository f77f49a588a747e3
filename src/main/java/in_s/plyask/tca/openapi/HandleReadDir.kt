/*
 * Decodes the request body into a StorageFile and passes it to WebViewInterface.readDir together
 * with the write end of a pipe. The read end of the same pipe becomes the body of the JSON
 * response.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

fun handleReadDir(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    // The two ends are connected before readDir runs, so anything it writes here is the data the
    // WebView later reads as the body.
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val fileDir = gson.fromJson(request.body,StorageFile::class.java)
    // Gson returns null for a null or empty body, and then !! throws NullPointerException before
    // readDir is called.
    webViewInterface.readDir(fileDir!!,pipedOutputStream)
    val webResourceResponse = WebResourceResponse(
        "application/json",
        "utf-8",
        pipedInputStream
    )
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")
    return webResourceResponse
}
