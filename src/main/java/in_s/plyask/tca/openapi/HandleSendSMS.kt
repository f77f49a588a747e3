/*
 * Decodes DataSMS from the request body and calls WebViewInterface.sendSMS with it and a piped
 * output. The reply that sendSMS writes reaches the client through the connected input stream,
 * sent as JSON.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

fun handleSendSMS(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val data = gson.fromJson(request.body,DataSMS::class.java)
    // !! throws NullPointerException when Gson returns null for a null or empty body, so sendSMS
    // is skipped.
    webViewInterface.sendSMS(data!!,pipedOutputStream)
    val webResourceResponse = WebResourceResponse(
        "application/json",
        "utf-8",
        pipedInputStream
    )
    // The 200 status here does not depend on the result of sendSMS.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")
    return webResourceResponse
}
