/*
 * Reads a BrightnessData from the request body and hands it, with a pipe's write end, to
 * changeScreenBrightness. The pipe's read end becomes the JSON response.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleChangeScreenBrightness(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    // The input stream must exist before the output stream, because the output constructor
    // connects to it.
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    val brightness = gson.fromJson(request.body, BrightnessData::class.java)!!
    webViewInterface.changeScreenBrightness(brightness, outputStream)

    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
