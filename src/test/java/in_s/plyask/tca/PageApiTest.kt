package in_s.plyask.tca

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.view.WindowManager
import android.webkit.WebResourceResponse
import androidx.navigation.findNavController
import com.google.gson.Gson
import in_s.plyask.tca.data.webview.MapSettings.MapConfigFlawor
import in_s.plyask.tca.database.entity.LoadMapEntity
import in_s.plyask.tca.openapi.ArchiveOperationData
import in_s.plyask.tca.openapi.BrightnessData
import in_s.plyask.tca.openapi.DataPackageDownloadsID
import in_s.plyask.tca.openapi.DataPackageLink
import in_s.plyask.tca.openapi.InfoOpenAPI
import in_s.plyask.tca.openapi.MapSettings
import in_s.plyask.tca.openapi.ModeWebView
import in_s.plyask.tca.openapi.NotificationBuildData
import in_s.plyask.tca.openapi.NotificationChannelInfo
import in_s.plyask.tca.openapi.OrientationSettings
import in_s.plyask.tca.openapi.ReadOperationData
import in_s.plyask.tca.openapi.StatusDownloadDataPackage
import in_s.plyask.tca.openapi.StatusOperation
import in_s.plyask.tca.openapi.StorageFile
import in_s.plyask.tca.openapi.WriteAppendOperationData
import in_s.plyask.tca.util.FileUtils
import in_s.plyask.tca.util.SharedPreferencesHandler
import in_s.plyask.tca.web.WebDownloadListener
import in_s.plyask.tca.web.WebViewInterface
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The page's native API, requested through WebMapController.shouldInterceptRequest on the app's own main screen. */
@RunWith(RobolectricTestRunner::class)
class PageApiTest {
    private val gson = Gson()
    private val app = Host.app
    private val threads = Executors.newCachedThreadPool()
    private lateinit var activity: MainActivity
    private lateinit var fragment: MainFragmentBase
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun mainScreen() {
        Host.grantAll()
        Host.phone()
        fragment = launch()
        activity = fragment.requireActivity() as MainActivity
    }

    private fun launch(): MainFragmentBase {
        controller = Host.launch()
        // The main screen must be shown before its fragment is looked up.
        assertEquals(R.id.mainFragment, controller.get().findNavController(R.id.nav_host_fragment_content_main).currentDestination!!.id)
        Host.idle()
        return Host.mainFragment(controller.get())
    }

    /** What the page does: GET /android/<route>?body=<json>. */
    private fun request(route: String, body: Any? = null): WebResourceResponse? {
        // A String body goes through as is, so malformed JSON reaches the app; anything else is
        // sent as JSON.
        val query = if (body == null) "" else "?body=" + Uri.encode(body as? String ?: gson.toJson(body))
        val url = Uri.parse("http://127.0.0.1:8080/android/$route$query")
        return Host.request(fragment.getWebView(), url)
    }

    /** Reads the reply on another thread, as the WebView does, while the main looper runs. */
    private fun call(route: String, body: Any? = null): Pair<Int, String> {
        val response = request(route, body)!!
        val text = threads.submit<String> { response.data.bufferedReader().readText() }
        // Up to 100 rounds of 100 ms of looper time, about 10 s, while the worker reads the pipe;
        // then at most 1 s more.
        for (i in 0 until 100) if (!text.isDone) Host.idle()
        return response.statusCode to text.get(1, TimeUnit.SECONDS)
    }

    private inline fun <reified T> reply(route: String, body: Any? = null): T = gson.fromJson(call(route, body).second, T::class.java)

    private fun <T> io(work: () -> T): T = threads.submit<T> { work() }.get(5, TimeUnit.SECONDS)

    /**
     * The interface as the page sees it under the name Android.
     */
    private val webViewInterface get() = shadowOf(fragment.getWebView()).getJavascriptInterface("Android") as WebViewInterface

    @Test
    fun versionAnswersInfoOpenAPI() {
        val info = InfoOpenAPI()
        val (code, json) = call("version")
        assertEquals(200, code)
        assertEquals(mapOf("TITLE" to info.TITLE, "VERSION" to info.VERSION, "OPENAPI" to info.OPENAPI), gson.fromJson(json, Map::class.java))
    }

    @Test
    fun filesUnderTheMapFolder() {
        val dir = FileUtils.getRelativePath(SharedPreferencesHandler.sharedMapLoadPreference)
        val path = "$dir/notes.txt"
        val text = "x".repeat(5000) // over the pipe's 1 KiB
        assertEquals(5000L, reply<StorageFile>("writeFile", WriteAppendOperationData(path, text)).size)
        assertEquals(10000L, reply<StorageFile>("writeFile", WriteAppendOperationData(path, text)).size) // continues the open file
        assertEquals(10003L, reply<StorageFile>("appendFile", WriteAppendOperationData(path, "end")).size)
        assertEquals(10003L, reply<StorageFile>("readStorageFile", StorageFile(path)).size)
        assertEquals("x".repeat(10), reply<WriteAppendOperationData>("readFile", ReadOperationData(path, 10)).data)
        // Reads go on from the open file's position: 10003 − 10 = 9993 characters are left.
        assertEquals("x".repeat(9990) + "end", reply<WriteAppendOperationData>("readFile", ReadOperationData(path)).data)
        assertTrue((gson.fromJson(call("readDir", StorageFile(dir)).second, List::class.java)).contains("notes.txt"))
        // The first close finds the open file; the second finds none and answers false.
        assertTrue(reply<StatusOperation>("closeFile", StorageFile(path)).status)
        assertFalse(reply<StatusOperation>("closeFile", StorageFile(path)).status)

        assertTrue(reply<StatusOperation>("archiveFile", ArchiveOperationData(listOf(path), "$dir/notes.zip")).status)
        ZipFile(FileUtils.getFile("$dir/notes.zip")).use { zip ->
            assertEquals(10003, zip.getInputStream(zip.getEntry("notes.txt")).readBytes().size)
        }

        assertTrue(reply<StatusOperation>("sentIntentFile", StorageFile(path)).status)
        // Drains the started activities and keeps the last chooser.
        val chooser = generateSequence { shadowOf(app).nextStartedActivity }.last { it.action == Intent.ACTION_CHOOSER }
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("content", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)

        assertTrue(reply<StatusOperation>("deleteFile", StorageFile(path)).status)
        assertFalse(FileUtils.getFile(path).exists())
        // A deleted file answers status false.
        assertFalse(reply<StatusOperation>("readStorageFile", StorageFile(path)).status)
    }

    @Test
    fun badRequestsAnswerErrorsNotCrashes() {
        // No body at all is a 400 with status false rather than an exception.
        val (code, json) = call("readFile") // no body
        assertEquals(400, code)
        assertFalse(gson.fromJson(json, StatusOperation::class.java).status)
        assertEquals(400, call("writeFile", "{not json").first)
        assertFalse(reply<StatusOperation>("readFile", ReadOperationData("/no/such/file.txt")).status)
        assertFalse(reply<StatusOperation>("archiveFile", ArchiveOperationData(listOf("/no/such"), "/a.zip")).status)
        assertNull(request("noSuchRoute")) // 501: the request goes on to normal loading
    }

    @Test
    fun notificationChannels() {
        val info = NotificationChannelInfo("page", "Page channel", NotificationManager.IMPORTANCE_HIGH, "Page", false)
        assertEquals(info, reply<NotificationChannelInfo>("createNotificationChannel", info))
        assertEquals(info, reply<NotificationChannelInfo>("readNotificationChannel", info))
        // A deleted or absent channel answers with the JSON literal null.
        assertEquals("null", call("deleteNotificationChannel", info).second)
        assertEquals("null", call("readNotificationChannel", info).second)

        // For the app's own first channel id, delete answers with the channel itself instead of
        // null.
        val own = info.copy(channelId = activity.resources.getStringArray(R.array.channels_id)[0])
        call("createNotificationChannel", own)
        assertEquals(own.channelId, reply<NotificationChannelInfo>("deleteNotificationChannel", own).channelId)

        call("createNotificationChannel", info)
        // Sent through the JavaScript interface instead of a route, as the page's script would
        // call it.
        webViewInterface.postNotification(gson.toJson(NotificationBuildData(7, "page", "Title", "Text", false, true, false)))
        val shown = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.single { it.id == 7 }
        assertEquals("page", shown.notification.channelId)
    }

    @Test
    fun screenModeBrightnessOrientation() {
        // Reads the window flags fresh at each call.
        val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        call("setScreenMode", ModeWebView(true))
        assertTrue(flags() != 0)
        call("setScreenMode", ModeWebView(false))
        assertEquals(0, flags())
        assertEquals(0.3f, reply<BrightnessData>("changeScreenBrightness", BrightnessData(0.3f)).brightness, 0.001f)
        assertEquals(0.3f, activity.window.attributes.screenBrightness, 0.001f)
        call("setOrientationApp", OrientationSettings("vertical"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        call("setOrientationApp", OrientationSettings("horizontal"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun mapSettingsAreReadAtNextStartAndLocationsDeleted() {
        // Off before any settings are stored.
        assertFalse(fragment.screenFlag)
        call("setMapSettings", MapSettings(windowLight = true, zoom = 7.0))
        val stored = gson.fromJson(SharedPreferencesHandler.sharedStringPreferenceMap, MapConfigFlawor::class.java)
        assertEquals(7.0, stored.zoom, 0.0)
        assertEquals("horizontal", stored.orientation) // what the page did not send is kept
        // A new launch reads the stored settings; windowLight set above turns screenFlag on.
        assertTrue(launch().screenFlag)

        io { app.repository.addGpsCoordinates("{}", true) }
        assertTrue(reply<StatusOperation>("deleteAllLocation").status)
        assertTrue(io { app.repository.getAllGpsCoordinates() }.isEmpty())
    }

    @Test
    fun deleteDataPackageRemovesFileAndRecord() {
        val link = DataPackageLink("p1", "m", null, "v", "p1", 0, 5, listOf(), 1, "http://127.0.0.1/p1", "/v/p1.map")
        val file = File(SharedPreferencesHandler.sharedMapLoadPreference, link.upload).apply { parentFile!!.mkdirs(); writeText("x") }
        io { app.repository.addMap(LoadMapEntity(null, link.id, gson.toJson(link), "0")) }
        assertEquals(StatusDownloadDataPackage("p1", "DELETE_PACKAGE"), reply<StatusDownloadDataPackage>("deleteDataPackage", DataPackageDownloadsID("p1")))
        assertFalse(file.exists())
        assertTrue(io { app.repository.getMapIdList(listOf("p1")) }.isEmpty())
        // The record is already gone, so a second delete is not found.
        assertEquals("NOT_FOUND_PACKAGE", reply<StatusDownloadDataPackage>("deleteDataPackage", DataPackageDownloadsID("p1")).status)
    }

    @Test
    fun eventStreamCarriesPushesWhileStarted() {
        val response = request("events")!!
        assertEquals("text/event-stream", response.mimeType)
        val lines = response.data.bufferedReader()
        // Pushed after the stream is open, so it reaches this reader.
        fragment.managerSSE.sendStatusDownloadPackage(StatusDownloadDataPackage("42", "DOWNLOAD"))
        // One SSE frame: an event line, a data line, and a blank line that ends it.
        assertEquals(listOf("event: statusDownloadPackage", "data: {\"downloadId\":\"42\",\"status\":\"DOWNLOAD\"}", ""),
            threads.submit<List<String>> { List(3) { lines.readLine() } }.get(5, TimeUnit.SECONDS))
        controller.pause().stop() // a stopped view ends the stream
        Host.idle()
        // null marks the end of the stream.
        assertNull(threads.submit<String?> { lines.readLine() }.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun pageDownloadsAreSaved() {
        // Page downloads land in the public Downloads folder on the shadowed storage.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val webView = fragment.getWebView()
        val png = byteArrayOf(1, 2, 3)
        WebDownloadListener(activity, webView)
            .onDownloadStart("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), null, null, "image/png", 3)
        assertArrayEquals(png, downloads.listFiles()!!.single { it.extension == "png" }.readBytes())

        WebDownloadListener(activity, webView).onDownloadStart("blob:http://127.0.0.1:8080/1", null, null, "application/pdf", 0)
        // A blob URL cannot be read natively; script loaded into the page passes its contents back
        // through the Android interface.
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("Android.getBase64FromBlobData(reader.result)"))
        val pdf = "%PDF-1.4".toByteArray()
        webViewInterface.getBase64FromBlobData("data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP))
        assertArrayEquals(pdf, downloads.listFiles()!!.single { it.extension == "pdf" }.readBytes())
    }
}
