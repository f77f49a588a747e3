/*
 * Decodes an ArchiveOperationData from the request body and asks archiveFile to write its result
 * into a pipe. The pipe's other end is streamed back as JSON.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleArchiveFile(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    // An empty or JSON null body makes Gson return null, so the assertion throws before
    // archiveFile runs.
    val archiveData = gson.fromJson(request.body, ArchiveOperationData::class.java)!!
    webViewInterface.archiveFile(archiveData, outputStream)

    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
