/*
 * Parses a StorageFile from the body and hands it to deleteFile together with a pipe, returning
 * the pipe's read end as the response body.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleDeleteFile(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    val file = gson.fromJson(request.body, StorageFile::class.java)!!

    // deleteFile owns the writing side, and the response stream yields only what it writes there.
    webViewInterface.deleteFile(file, outputStream)

    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
