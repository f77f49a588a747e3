/*
 * Builds OrientationSettings from the request body and passes them to
 * WebViewInterface.setOrientationApp along with a pipe. The text that call writes into the pipe is
 * returned to the caller as a UTF-8 JSON stream.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

fun handleSetOrientationApp(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val orientationSetting = gson.fromJson(request.body,OrientationSettings::class.java)
    // If Gson gets a null or empty body it returns null, so this !! throws and setOrientationApp
    // is not called.
    webViewInterface.setOrientationApp(orientationSetting!!,pipedOutputStream)
    val webResourceResponse = WebResourceResponse(
        "application/json",
        "utf-8",
        pipedInputStream
    )
    // The status is 200 here regardless of what setOrientationApp reported.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")
    return webResourceResponse
}
