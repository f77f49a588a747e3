/*
 * Decodes a DataPackageLink from the request body and calls downloadDataPackage with a pipe's
 * write end. The pipe's read end is the returned JSON body.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleDownloadDataPackage(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    val packageLink = gson.fromJson(request.body, DataPackageLink::class.java)!!
    webViewInterface.downloadDataPackage(packageLink, outputStream)

    // The 200 status does not depend on what downloadDataPackage writes into the pipe.
    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
