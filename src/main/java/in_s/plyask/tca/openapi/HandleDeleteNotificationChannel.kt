/*
 * Decodes the body as NotificationChannelInfo and lets deleteNotificationChannel write its result
 * into a pipe. The pipe's read end is returned as a JSON response.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleDeleteNotificationChannel(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    // The same channel class is parsed for create and delete, so both handlers accept one JSON
    // shape.
    val channelInfo = gson.fromJson(request.body, NotificationChannelInfo::class.java)!!
    webViewInterface.deleteNotificationChannel(channelInfo, outputStream)

    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
