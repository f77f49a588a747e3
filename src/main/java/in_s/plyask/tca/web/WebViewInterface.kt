package in_s.plyask.tca.web

import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import in_s.plyask.tca.BuildConfig
import in_s.plyask.tca.MainFragmentBase
import in_s.plyask.tca.R
import in_s.plyask.tca.connection.TcpClientManager
import in_s.plyask.tca.data.OpenOperationAttributeEnum
import in_s.plyask.tca.data.StatusDownloadDataPackageEnum
import in_s.plyask.tca.data.webview.MapSettings.MapConfigFlawor
import in_s.plyask.tca.openapi.ArchiveOperationData
import in_s.plyask.tca.openapi.BrightnessData
import in_s.plyask.tca.openapi.Connect
import in_s.plyask.tca.openapi.DataLight
import in_s.plyask.tca.openapi.DataPackageDownloadsID
import in_s.plyask.tca.openapi.DataPackageLink
import in_s.plyask.tca.openapi.DataSMS
import in_s.plyask.tca.openapi.Emit
import in_s.plyask.tca.openapi.InfoOpenAPI
import in_s.plyask.tca.openapi.MapSettings
import in_s.plyask.tca.openapi.NotificationBuildData
import in_s.plyask.tca.openapi.NotificationChannelInfo
import in_s.plyask.tca.openapi.OrientationSettings
import in_s.plyask.tca.openapi.ReadOperationData
import in_s.plyask.tca.openapi.ResponseConnect
import in_s.plyask.tca.openapi.StatusDownloadDataPackage
import in_s.plyask.tca.openapi.StatusOperation
import in_s.plyask.tca.openapi.StorageFile
import in_s.plyask.tca.openapi.WriteAppendOperationData
import in_s.plyask.tca.util.Constants
import in_s.plyask.tca.util.FileUtils
import in_s.plyask.tca.util.SharedPreferencesHandler
import in_s.plyask.tca.util.filesoperation.MoveHandler
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The page's native API. Each pipe method returns at once and writes its JSON reply into the
 * handler's pipe from another thread, then closes it (a reply over the pipe's 1 KiB buffer would
 * deadlock a synchronous write). The @JavascriptInterface members are what the page calls through
 * window.<INTERFACE_NAME>.
 */
class WebViewInterface(val mainFragment: MainFragmentBase) {
    private val mTag = "WebViewInterface"
    private val gson = Gson()
    private val context = mainFragment.requireContext()
    /**
     * Work launched on this scope is cancelled with the fragment's lifecycle.
     */
    private val scope = mainFragment.lifecycleScope
    private val tcpClientManager = TcpClientManager(scope)

    companion object {
        /** A script that reads the blob as a data URL and hands it to getBase64FromBlobData. */
        fun getBase64StringFromBlobUrl(url: String, mimeType: String): String? =
            "javascript: var xhr = new XMLHttpRequest(); xhr.open('GET', '$url', true);" +
                    " xhr.setRequestHeader('Content-type', '$mimeType'); xhr.responseType = 'blob';" +
                    " xhr.onload = function(e) { if (this.status == 200) { var reader = new FileReader();" +
                    " reader.onloadend = function() { ${Constants.getResourceString(R.string.INTERFACE_NAME)}" +
                    ".getBase64FromBlobData(reader.result); }; reader.readAsDataURL(this.response); } }; xhr.send();"
    }

    @JavascriptInterface
    fun getBase64FromBlobData(base64Data: String) {
        // The saved file is always named as a PDF, whatever the blob's type was.
        val saved = FileUtils.saveFileFromBase64(base64Data, "application/pdf", "pdf")
        // Interface methods run on a WebView background thread, and a Toast needs the UI thread.
        // Nothing is shown when saving fails.
        if (saved) mainFragment.requireActivity().runOnUiThread { Toast.makeText(context, "FILE DOWNLOADED!", Toast.LENGTH_SHORT).show() }
    }

    /**
     * A String result is sent as it is, and anything else goes through Gson, so a null result
     * sends "null". Work runs on IO unless onMain is true.
     */
    private fun reply(operation: String, outputStream: OutputStream, onMain: Boolean = false, work: () -> Any?) {
        scope.launch(Dispatchers.IO) {
            val json = try {
                val result = if (onMain) withContext(Dispatchers.Main) { work() } else work()
                result as? String ?: gson.toJson(result)
            } catch (e: Exception) {
                Log.d(mTag, "$operation: $e")
                gson.toJson(StatusOperation(operation, false, e.toString()))
            }
            try {
                // use closes the pipe even when the write fails; closing is what ends the page's
                // response body.
                outputStream.use { it.write(json.toByteArray()); it.flush() }
            } catch (e: IOException) {
                Log.d(mTag, "$operation: $e")
            }
        }
    }

    fun version(outputStream: OutputStream) = reply("version", outputStream) { InfoOpenAPI() }

    fun writeFile(data: WriteAppendOperationData, outputStream: OutputStream) = reply("writeFile", outputStream) {
        mainFragment.getManagerFileHandler().writeFile(data, OpenOperationAttributeEnum.W)
    }

    fun appendFile(data: WriteAppendOperationData, outputStream: OutputStream) = reply("appendFile", outputStream) {
        mainFragment.getManagerFileHandler().writeFile(data, OpenOperationAttributeEnum.A)
    }

    fun readFile(data: ReadOperationData, outputStream: OutputStream) = reply("readFile", outputStream) {
        mainFragment.getManagerFileHandler().readFile(data)
    }

    fun readDir(storageFile: StorageFile, outputStream: OutputStream) = reply("readDir", outputStream) {
        FileUtils.getListFilesFromPath(FileUtils.getFile(storageFile.path).path)
    }

    fun readStorageFile(storageFile: StorageFile, outputStream: OutputStream) = reply("readStorageFile", outputStream) {
        // A null result is answered as a failed status that carries the path.
        mainFragment.getManagerFileHandler().readStorageFile(storageFile.path) ?: StatusOperation("readStorageFile", false, storageFile.path)
    }

    fun closeFile(storageFile: StorageFile, outputStream: OutputStream) = reply("closeFile", outputStream) {
        StatusOperation("closeFile", mainFragment.getManagerFileHandler().closeFile(storageFile.path), storageFile.path)
    }

    fun deleteFile(storageFile: StorageFile, outputStream: OutputStream) = reply("deleteFile", outputStream) {
        StatusOperation("deleteFile", mainFragment.getManagerFileHandler().deleteFile(storageFile.path), storageFile.path)
    }

    fun archiveFile(data: ArchiveOperationData, outputStream: OutputStream) = reply("archiveFile", outputStream) {
        // archiveFile's return value is not read: success is reported unless it throws, and an
        // exception is answered as false by reply.
        mainFragment.getManagerFileHandler().archiveFile(data)
        StatusOperation("archiveFile", true, data.archive)
    }

    /**
     * This runs on the main thread because it starts an activity.
     */
    fun sentIntentFile(storageFile: StorageFile, outputStream: OutputStream) = reply("sentIntentFile", outputStream, true) {
        val file = FileUtils.getFile(storageFile.path)
        // The authority has to match the FileProvider declared for the package, APPLICATION_ID +
        // ".provider".
        val uri = FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".provider", file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "*/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        mainFragment.startActivity(Intent.createChooser(intent, null))
        StatusOperation("sentIntentFile", true, storageFile.path)
    }

    fun createNotificationChannel(info: NotificationChannelInfo, outputStream: OutputStream) = reply("createNotificationChannel", outputStream) {
        mainFragment.managerNotification.createNotificationChannel(info)
        // An empty answer becomes the JSON literal "null", not an empty body.
        mainFragment.managerNotification.readNotificationChannel(info).ifEmpty { "null" }
    }

    fun readNotificationChannel(info: NotificationChannelInfo, outputStream: OutputStream) = reply("readNotificationChannel", outputStream) {
        mainFragment.managerNotification.readNotificationChannel(info).ifEmpty { "null" }
    }

    /** Answers the channel as it is afterwards: null once deleted, still there for the app's own channels. */
    fun deleteNotificationChannel(info: NotificationChannelInfo, outputStream: OutputStream) = reply("deleteNotificationChannel", outputStream) {
        mainFragment.managerNotification.deleteNotificationChannel(info)
        mainFragment.managerNotification.readNotificationChannel(info).ifEmpty { "null" }
    }

    fun setScreenMode(data: DataLight, outputStream: OutputStream) = reply("setScreenMode", outputStream, true) {
        // A missing mode throws here, and reply answers it as a failed status.
        mainFragment.setScreenMode(data.mode!!)
        data
    }

    fun changeScreenBrightness(data: BrightnessData, outputStream: OutputStream) = reply("changeScreenBrightness", outputStream, true) {
        val window = mainFragment.requireActivity().window
        // Assigning attributes back is what makes the window apply the change. The answer is the
        // value the window now holds.
        window.attributes = window.attributes.apply { screenBrightness = data.brightness }
        BrightnessData(window.attributes.screenBrightness)
    }

    fun setOrientationApp(data: OrientationSettings, outputStream: OutputStream) = reply("setOrientationApp", outputStream, true) {
        // Any other value, null included, gives SCREEN_ORIENTATION_UNSPECIFIED, so no orientation
        // is requested.
        mainFragment.requireActivity().requestedOrientation = when (data.orientation) {
            "horizontal" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "vertical" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        data
    }

    /** Merges the given (non-null) settings into the stored map config the main screen reads at its start. */
    fun setMapSettings(data: MapSettings, outputStream: OutputStream) = reply("setMapSettings", outputStream) {
        val old = gson.fromJson(SharedPreferencesHandler.sharedStringPreferenceMap, MapConfigFlawor::class.java)
        // A field left null in the request keeps the stored value. The answer echoes the request,
        // not the merged config.
        val new = MapConfigFlawor(
            data.orientation ?: old.orientation, data.crosshover ?: old.Crosshover, data.graticule ?: old.Graticule,
            data.panelCoordinates ?: old.panel_coordinates, data.minimap ?: old.minimap, data.d3 ?: old.d3,
            data.windowLight ?: old.WindowLight, data.callsign ?: old.callsign, data.zoom ?: old.zoom,
            data.center ?: old.center, data.pitch ?: old.pitch, data.bearing ?: old.bearing,
            data.debug ?: old.debug, data.mapPath ?: old.MapPath
        )
        SharedPreferencesHandler.setMapPreference(gson.toJson(new))
        data
    }

    fun deleteAllLocation(outputStream: OutputStream) = reply("deleteAllLocation", outputStream) {
        // The status is written only after deleteGPS returns.
        mainFragment.deleteGPS()
        StatusOperation("deleteAllLocation", true)
    }

    fun sendSMS(data: DataSMS, outputStream: OutputStream) = reply("sendSMS", outputStream, true) {
        mainFragment.sendSms(data)
        data
    }

    fun downloadDataPackage(link: DataPackageLink, outputStream: OutputStream) = reply("downloadDataPackage", outputStream, true) {
        mainFragment.downloadDataPackage(link)
        // This only says the download has started; it says nothing about how it ends.
        StatusDownloadDataPackage(link.id, StatusDownloadDataPackageEnum.START_DOWNLOAD.name)
    }

    /** Removes the package's file under the map folder and its record in the map table. */
    fun deleteDataPackage(packageID: DataPackageDownloadsID, outputStream: OutputStream) = reply("deleteDataPackage", outputStream) {
        val repository = mainFragment.app.repository
        val maps = repository.getMapIdList(listOf(packageID.id))
        // An id with no map record answers NOT_FOUND_PACKAGE without touching files.
        val status = if (maps.isEmpty()) StatusDownloadDataPackageEnum.NOT_FOUND_PACKAGE else try {
            for (map in maps) {
                val link = gson.fromJson(map.map, DataPackageLink::class.java)
                val file = File(SharedPreferencesHandler.sharedMapLoadPreference, link.upload)
                // A file that is already gone is not an error, and its record is still deleted. A
                // file that cannot be deleted stops the loop, but records removed before it stay
                // removed.
                if (file.exists() && !file.delete()) throw IOException("${file.path} not deleted")
                repository.deleteMap(map)
            }
            StatusDownloadDataPackageEnum.DELETE_PACKAGE
        } catch (e: Exception) {
            Log.d(mTag, e.toString())
            StatusDownloadDataPackageEnum.ERR0R_DELETE_PACKAGE
        }
        StatusDownloadDataPackage(packageID.id, status.name)
    }

    /** MoveHandler answers through the stream itself; it may show a dialog, so it starts on the main thread. */
    fun changeLoadMapPath(outputStream: OutputStream) {
        // No reply here. MoveHandler writes to and closes the stream itself.
        scope.launch(Dispatchers.Main) { MoveHandler(mainFragment, outputStream, scope).getStatusMoveOperation() }
    }

    /**
     * TcpClientManager answers through the stream itself; these calls skip reply().
     */
    fun createConnection(connect: Connect, outputStream: OutputStream) = tcpClientManager.createConnection(connect, outputStream)

    fun emitConnection(emit: Emit, outputStream: OutputStream) = tcpClientManager.emitConnection(emit, outputStream)

    fun emitWithAckConnection(emit: Emit, outputStream: OutputStream) = tcpClientManager.emitWithAckConnection(emit, outputStream)

    fun closeConnection(responseConnect: ResponseConnect, outputStream: OutputStream) = tcpClientManager.closeConnection(responseConnect, outputStream)

    // Reached by the page only through the JavaScript interface (JSON strings in, JSON strings out).

    @JavascriptInterface
    fun updateNotificationChannel(json: String) = mainFragment.managerNotification.updateNotificationChannel(gson.fromJson(json, NotificationChannelInfo::class.java))

    @JavascriptInterface
    fun openNotificationChannel(json: String) = mainFragment.managerNotification.openNotificationChannel(gson.fromJson(json, NotificationChannelInfo::class.java))

    @JavascriptInterface
    fun postNotification(json: String) = mainFragment.managerNotification.postNotification(gson.fromJson(json, NotificationBuildData::class.java))

    @JavascriptInterface
    fun getAllSMS(): String = mainFragment.getAllSMS()

    @JavascriptInterface
    fun getNewSMS(): String = mainFragment.getNewSMS()

    /**
     * Contacts are loaded on the calling bridge thread before the JSON comes back.
     */
    @JavascriptInterface
    fun getContactBook(): String = mainFragment.getContactBook()

    @JavascriptInterface
    fun sendContactBook() = mainFragment.sendContactBook()

    @JavascriptInterface
    fun loadAllGPS(): String = PipedInputStream().also { mainFragment.loadAllGPS(PipedOutputStream(it)) }.bufferedReader().readText()

    @JavascriptInterface
    fun sendListMap(data: String) = mainFragment.sendListMap(data)

    @JavascriptInterface
    fun updateGlobalFlag() = mainFragment.updateGlobalFlag()
}
