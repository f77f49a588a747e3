/*
 * Turns the request body into NotificationChannelInfo and asks
 * WebViewInterface.readNotificationChannel to write its answer into a pipe. The other end of the
 * pipe is returned unread as the response stream, typed as UTF-8 JSON.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

fun handleReadNotificationChannel(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val notificationChannelInfo = gson.fromJson(request.body,NotificationChannelInfo::class.java)
    // If the body is null or empty, Gson produces null and !! throws NullPointerException here.
    webViewInterface.readNotificationChannel(notificationChannelInfo!!,pipedOutputStream)
    // Nothing reads this stream until the WebView consumes the response, which happens after this
    // function returns.
    val webResourceResponse = WebResourceResponse(
        "application/json",
        "utf-8",
        pipedInputStream
    )
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")
    return webResourceResponse
}
