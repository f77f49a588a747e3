/*
 * Decodes the body into DataLight and hands it to WebViewInterface.setScreenMode with the output
 * side of a pipe. The input side is returned as the response, so the client reads whatever
 * setScreenMode writes, as JSON.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

fun handleSetScreenMode(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val lightingData = gson.fromJson(request.body,DataLight::class.java)
    // A null or empty body yields null from fromJson, and !! throws before setScreenMode is
    // reached.
    webViewInterface.setScreenMode(lightingData!!,pipedOutputStream)
    val webResourceResponse = WebResourceResponse(
        "application/json",
        "utf-8",
        pipedInputStream
    )
    // This 200 status is fixed and ignores the result written above.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")
    return webResourceResponse
}
