/*
 * Deserialises a ResponseConnect from the body and passes it to closeConnection, which writes into
 * a pipe that the returned response reads from.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleCloseConnection(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    val connect = gson.fromJson(request.body, ResponseConnect::class.java)!!
    webViewInterface.closeConnection(connect, outputStream)

    // Header and status are set here rather than by closeConnection, so a returned response
    // reports 200 Ok.
    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
