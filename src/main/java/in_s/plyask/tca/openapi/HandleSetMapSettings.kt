/*
 * Converts the JSON body into MapSettings and forwards it to WebViewInterface.setMapSettings with
 * a connected pipe. The pipe's read end becomes the JSON response body, so the client sees
 * whatever that call writes.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

fun handleSetMapSettings(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val mapSettings = gson.fromJson(request.body,MapSettings::class.java)
    // A null or empty body makes Gson return null, and !! then throws NullPointerException here.
    webViewInterface.setMapSettings(mapSettings!!,pipedOutputStream)
    val webResourceResponse = WebResourceResponse(
        "application/json",
        "utf-8",
        pipedInputStream
    )
    // This sets 200 without checking the outcome written to the pipe.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")
    return webResourceResponse
}
