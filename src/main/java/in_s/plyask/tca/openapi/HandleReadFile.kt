/*
 * Parses the JSON body as ReadOperationData and forwards it to WebViewInterface.readFile with a
 * connected pipe. Whatever readFile writes into the pipe is streamed back as a UTF-8 JSON
 * response.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

fun handleReadFile(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val readOperationData = gson.fromJson(request.body,ReadOperationData::class.java)
    // When the body is null or empty, fromJson yields null and this !! throws, so readFile is
    // never reached.
    webViewInterface.readFile(readOperationData!!,pipedOutputStream)
    val webResourceResponse = WebResourceResponse(
        "application/json",
        "utf-8",
        pipedInputStream
    )
    // The status is set to 200 here without looking at what readFile wrote to the pipe.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")
    return webResourceResponse
}
