/*
 * Parses a StorageFile from the body and passes it to WebViewInterface.sentIntentFile together
 * with the write end of a pipe. The response streams back whatever that call writes into the pipe,
 * labelled as UTF-8 JSON.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

fun handleSentIntentFile(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val storageFile =  gson.fromJson(request.body,StorageFile::class.java)
    // When the body is null or empty, fromJson returns null and this !! throws before
    // sentIntentFile runs.
    webViewInterface.sentIntentFile(storageFile!!,pipedOutputStream)
    val webResourceResponse = WebResourceResponse(
        "application/json",
        "utf-8",
        pipedInputStream
    )
    // The status is always 200 at this point, whatever sentIntentFile wrote.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")
    return webResourceResponse
}
