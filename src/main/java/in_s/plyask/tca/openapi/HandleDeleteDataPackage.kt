/*
 * Reads a DataPackageDownloadsID from the request body and passes it to deleteDataPackage. Its
 * output travels through a pipe into the returned JSON response.
 */
package in_s.plyask.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface
import java.io.PipedInputStream
import java.io.PipedOutputStream

internal fun handleDeleteDataPackage(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    // Malformed text makes Gson throw JsonSyntaxException before deleteDataPackage runs.
    val packageID = gson.fromJson(request.body, DataPackageDownloadsID::class.java)!!
    webViewInterface.deleteDataPackage(packageID, outputStream)

    return WebResourceResponse("application/json", "utf-8", inputStream).apply {
        setStatusCodeAndReasonPhrase(200, "Ok")
    }
}
