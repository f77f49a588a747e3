/*
 * Parses WriteAppendOperationData from the JSON body and calls WebViewInterface.writeFile with it
 * and a pipe's output end. Whatever writeFile writes into the pipe is returned as the response
 * body, typed as UTF-8 JSON.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

fun handleWriteFile(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val writeOperationData =
        gson.fromJson(request.body, WriteAppendOperationData::class.java)
    // When Gson returns null for a null or empty body, this !! throws NullPointerException and
    // writeFile is skipped.
    webViewInterface.writeFile(writeOperationData!!, pipedOutputStream)
    val webResourceResponse = WebResourceResponse(
        "application/json",
        "utf-8",
        pipedInputStream
    )
    // The status is 200 no matter what writeFile wrote into the pipe.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")
    return webResourceResponse
}
