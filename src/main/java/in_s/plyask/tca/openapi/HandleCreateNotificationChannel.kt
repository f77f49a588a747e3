/*
 * Decodes a NotificationChannelInfo from the request body and calls createNotificationChannel,
 * which reports through a pipe. The pipe's read side is returned as a 200 JSON response.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleCreateNotificationChannel(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    // A missing or JSON null body fails here with a NullPointerException from the assertion.
    val channelInfo = gson.fromJson(request.body, NotificationChannelInfo::class.java)!!
    webViewInterface.createNotificationChannel(channelInfo, outputStream)

    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
