package in_s.plyask.tca.openapi

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.google.gson.Gson
import com.google.gson.JsonParseException
import in_s.plyask.tca.data.requestww.WebViewRequest
import in_s.plyask.tca.web.WebViewInterface

/**
 * Routes /android/<name> to its handler; the JSON body comes in the `body` query parameter.
 * /android/events is ManagerSSE's event stream. No match answers 501, so the callers fall through.
 */
class Routing(private val webViewInterface: WebViewInterface) {
    private val mTag = "Routing"

    /**
     * Keys are the path part after /android/. A name missing here gets a 501.
     */
    private val routes: Map<String, (WebViewRequest, WebViewInterface) -> WebResourceResponse> = mapOf(
        "appendFile" to ::handleAppendFile,
        "archiveFile" to ::handleArchiveFile,
        "changeLoadMapPath" to ::handleChangeLoadMapPath,
        "changeScreenBrightness" to ::handleChangeScreenBrightness,
        "closeConnection" to ::handleCloseConnection,
        "closeFile" to ::handleCloseFile,
        "createConnection" to ::handleCreateConnection,
        "createNotificationChannel" to ::handleCreateNotificationChannel,
        "deleteAllLocation" to ::handleDeleteAllLocation,
        "deleteDataPackage" to ::handleDeleteDataPackage,
        "deleteFile" to ::handleDeleteFile,
        "deleteNotificationChannel" to ::handleDeleteNotificationChannel,
        "downloadDataPackage" to ::handleDownloadDataPackage,
        "emitConnection" to ::handleEmitConnection,
        "emitWithAckConnection" to ::handleEmitWithAckConnection,
        "readDir" to ::handleReadDir,
        "readFile" to ::handleReadFile,
        "readNotificationChannel" to ::handleReadNotificationChannel,
        "readStorageFile" to ::handleReadStorageFile,
        "sendSMS" to ::handleSendSMS,
        "sentIntentFile" to ::handleSentIntentFile,
        "setMapSettings" to ::handleSetMapSettings,
        "setOrientationApp" to ::handleSetOrientationApp,
        "setScreenMode" to ::handleSetScreenMode,
        "version" to ::handleVersion,
        "writeFile" to ::handleWriteFile
    )

    fun routingRequest(request: WebResourceRequest): WebResourceResponse {
        // A path without the /android/ prefix stays whole, finds no route and gets a 501.
        val name = request.url.path!!.removePrefix("/android/")
        // events returns a stream rather than a handler's reply, so it is checked before the map.
        if (name == "events") return webViewInterface.mainFragment.managerSSE.openEventStream()
        val handler = routes[name] ?: return response(501, "Not Implemented", StatusOperation(name, false, "no route"))
        return try {
            // The body query parameter may be absent; WebViewRequest then gets null.
            handler(WebViewRequest(request.url.getQueryParameter("body")), webViewInterface)
        } catch (e: Exception) {
            // An empty or bad body makes the handler throw: answer it instead of crashing the app.
            Log.d(mTag, "$name: $e")
            // Malformed or missing JSON maps to 400; every other failure is 500.
            if (e is JsonParseException || e is NullPointerException) response(400, "Bad Request", StatusOperation(name, false, e.toString()))
            else response(500, "Internal Server Error", StatusOperation(name, false, e.toString()))
        }
    }

    /**
     * Every error reply is a StatusOperation in JSON, so the page parses one shape on failure.
     */
    private fun response(code: Int, reason: String, status: StatusOperation) = WebResourceResponse(
        "application/json", "utf-8", code, reason, emptyMap(), Gson().toJson(status).byteInputStream()
    )
}
