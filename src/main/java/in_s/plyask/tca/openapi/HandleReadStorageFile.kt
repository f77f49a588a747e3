/*
 * Reads a StorageFile description from the JSON body and hands it to
 * WebViewInterface.readStorageFile along with a pipe's output end. The response carries the pipe's
 * input end, so the client receives what readStorageFile writes.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

fun handleReadStorageFile(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val storageFile = gson.fromJson(request.body,StorageFile::class.java)
    // A null or empty body gives null from fromJson, and !! then throws instead of calling
    // readStorageFile.
    webViewInterface.readStorageFile(storageFile!!,pipedOutputStream)
    val webResourceResponse = WebResourceResponse(
        "application/json",
        "utf-8",
        pipedInputStream
    )
    // This fixes the status at 200 whatever the call above produced.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")
    return webResourceResponse
}
