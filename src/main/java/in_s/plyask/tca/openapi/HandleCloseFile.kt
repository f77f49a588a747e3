/*
 * Parses the body as a StorageFile and calls closeFile with a pipe's write end. The read end is
 * returned as a JSON body decoded as UTF-8.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleCloseFile(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    // Gson returns null for an empty body, which the assertion turns into a NullPointerException.
    val file = gson.fromJson(request.body, StorageFile::class.java)!!
    webViewInterface.closeFile(file, outputStream)

    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
