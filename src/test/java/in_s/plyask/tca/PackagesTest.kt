package in_s.plyask.tca

import android.app.NotificationManager
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.widget.ProgressBar
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import in_s.plyask.tca.openapi.DataPackageLink
import in_s.plyask.tca.servicework.services.DataPackageDownloadManagerService
import in_s.plyask.tca.util.SharedPreferencesHandler
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StorageVolumeBuilder

/** Data packages, from the page's request (shouldInterceptRequest) to the result, against a local HTTP server. */
@RunWith(RobolectricTestRunner::class)
class PackagesTest {
    private val app = Host.app
    /**
     * Byte values cycle 0..250; 251 is prime, so a chunk shifted or dropped at a power-of-two
     * buffer boundary changes the bytes that assertArrayEquals compares.
     */
    private val pkg = ByteArray(300_000) { (it % 251).toByte() }
    private val hits = AtomicInteger()
    private val aborted = AtomicBoolean()
    private val gate = CountDownLatch(1)
    private val events = CopyOnWriteArrayList<JsonObject>()
    private lateinit var server: HttpServer
    private lateinit var fragment: MainFragmentBase
    private lateinit var service: ServiceController<DataPackageDownloadManagerService>

    @Before
    fun mainScreen() {
        // Port 0 lets the system pick a free port; link() reads it back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The default executor runs handlers one at a time; the pool keeps a slow or gated
            // reply from holding up other requests.
            executor = Executors.newCachedThreadPool()
            createContext("/pkg/") { ex ->
                hits.incrementAndGet()
                when (ex.requestURI.path) {
                    "/pkg/world.map" -> { ex.sendResponseHeaders(200, pkg.size.toLong()); ex.responseBody.use { it.write(pkg) } }
                    "/pkg/slow.map" -> try {
                        // Declares 10,000,000 bytes and sends 1000 chunks of 10,000 every 20 ms,
                        // about 20 s, so STOP lands mid-body; the write then fails and sets
                        // aborted.
                        ex.sendResponseHeaders(200, 10_000_000)
                        ex.responseBody.use { out -> repeat(1000) { out.write(ByteArray(10_000)); out.flush(); Thread.sleep(20) } }
                    } catch (e: IOException) { aborted.set(true) }
                    "/pkg/gated.map" -> { gate.await(); ex.sendResponseHeaders(200, pkg.size.toLong()); ex.responseBody.use { it.write(pkg) } }
                    else -> { ex.sendResponseHeaders(404, -1); ex.close() }
                }
            }
            start()
        }
        Host.grantAll()
        service = Host.phone()
        fragment = Host.mainFragment(Host.launch().get())
        val stream = intercept("events", null)
        // A daemon thread, so the open stream never keeps the JVM alive; lines are collected into
        // a thread-safe list that the test thread reads.
        thread(isDaemon = true) {
            stream.bufferedReader().forEachLine {
                if (it.startsWith("data: ")) events += Gson().fromJson(it.removePrefix("data: "), JsonObject::class.java)
            }
        }
    }

    @After
    fun stop() {
        // Releases a handler still waiting on gated.map before the service and server stop, so no
        // thread stays blocked.
        gate.countDown()
        service.destroy()
        server.stop(0)
    }

    @Test
    fun downloadEndsInMapFolderAndMapTable() {
        val link = link("p1", "world.map")
        assertTrue(call("downloadDataPackage", link).contains("START_DOWNLOAD"))
        waitFor { statuses("p1").lastOrNull() == "DOWNLOAD" }
        val statuses = statuses("p1")
        // At least two progress events, then DOWNLOAD last.
        assertTrue(statuses.size >= 3 && statuses.dropLast(1).all { it == "START_DOWNLOAD" })
        assertEquals(100, fragment.requireView().findViewById<ProgressBar>(R.id.progressBarDownload).progress)
        assertArrayEquals(pkg, File(SharedPreferencesHandler.sharedMapLoadPreference, link.upload).readBytes())
        waitFor { bg { app.repository.getMapIdList(listOf("p1")) }.size == 1 }
        waitFor { notifications().getNotification(app.resources.getInteger(R.integer.NOTIFICATION_DOWNLOAD_MANAGER)) == null }
    }

    @Test
    fun notFoundPackageFailsAfterRetriesWithoutRecord() {
        call("downloadDataPackage", link("p2", "missing.map"))
        waitFor { "ERROR_DOWNLOAD" in statuses("p2") }
        // One first request and 25 retries, each a separate hit on the server, before
        // ERROR_DOWNLOAD.
        assertEquals(1 + 25, hits.get())
        assertTrue(statuses("p2").dropLast(1).all { it == "RETRY_DOWNLOAD" })
        assertTrue(bg { app.repository.getMapIdList(listOf("p2")) }.isEmpty())
        assertFalse(File(SharedPreferencesHandler.sharedMapLoadPreference, "v/p2.map").exists())
        assertNull(notifications().getNotification(app.resources.getInteger(R.integer.NOTIFICATION_DOWNLOAD_MANAGER)))
    }

    @Test
    fun failedMoveReachesPageAsErrorMoved() {
        // A file where the package's folder should be: the move into the map folder fails.
        File(SharedPreferencesHandler.sharedMapLoadPreference, "v/p5").writeText("not a folder")
        call("downloadDataPackage", link("p5", "world.map").copy(upload = "/v/p5/p5.map"))
        waitFor { "ERROR_MOVED" in statuses("p5") }
        assertTrue(bg { app.repository.getMapIdList(listOf("p5")) }.isEmpty())
    }

    @Test
    fun stopInNotificationCancelsDownloads() {
        call("downloadDataPackage", link("p3", "slow.map"))
        waitFor { "START_DOWNLOAD" in statuses("p3") }
        val id = app.resources.getInteger(R.integer.NOTIFICATION_DOWNLOAD_MANAGER)
        notifications().getNotification(id).actions.first { it.title == "STOP" }.actionIntent.send()
        waitFor { aborted.get() }
        assertNull(notifications().getNotification(id))
        // The download's temporary file is gone from the app's Downloads folder after cancel.
        assertTrue(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.listFiles()!!.isEmpty())
        assertFalse("DOWNLOAD" in statuses("p3"))
        // A download asked for after STOP still runs.
        assertTrue(call("downloadDataPackage", link("p4", "world.map")).contains("START_DOWNLOAD"))
        waitFor { statuses("p4").lastOrNull() == "DOWNLOAD" }
        // STOP while a finished download is being moved: the move's result comes for a dropped id.
        call("downloadDataPackage", link("p6", "gated.map").copy(upload = "/v/p6.map"))
        gate.countDown()
        val looper = shadowOf(android.os.Looper.getMainLooper())
        val moved = File(SharedPreferencesHandler.sharedMapLoadPreference, "v/p6.map")
        // Runs the main looper one task at a time until the file is in place, so the move's result
        // stays queued behind the STOP below; idleFor would run it first.
        while (!moved.exists()) if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        // Delivered at once, as the user's press would come before the move's result is handled.
        shadowOf(app).registeredReceivers.first { it.broadcastReceiver.javaClass.name.contains("DataPackageDownloadManagerService") }
            .broadcastReceiver.onReceive(app, android.content.Intent(app.getString(R.string.RECEIVER_ACTION_NOTIFICATION_DATA_PACKAGE_WORKER)))
        // What would end the app's process on a phone: an exception thrown on the main thread.
        val crashes = CopyOnWriteArrayList<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        repeat(20) { Host.idle() }
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun changeLoadMapPathWithoutSdCard() {
        assertEquals("{\"status\":\"NOT_FOUND_SD\"}", call("changeLoadMapPath", null))
    }

    @Test
    fun changeLoadMapPathMovesStoreToSdCard() {
        val store = File(SharedPreferencesHandler.sharedMapLoadPreference)
        File(store, "v/a.map").writeText("tiles")
        val sd = RuntimeEnvironment.getTempDirectory().create("0A0B-1C1D").toFile()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("0A0B-1C1D", sd, "SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build())
        // Gives the card's path a size and free space for the move to check.
        ShadowStatFs.registerStats(sd, 1000, 1000, 1000)
        assertEquals("{\"status\":\"START_OPERATION\"}", call("changeLoadMapPath", null))
        waitFor { moves().lastOrNull() == "SUCCESS" }
        assertEquals(listOf("WORK", "SUCCESS"), moves())
        assertEquals("tiles", File(sd, "${store.name}/v/a.map").readText())
        // The store's folder now lives on the card under the same name.
        assertEquals(File(sd, store.name).path, SharedPreferencesHandler.sharedMapLoadPreference)
        assertFalse(store.exists())
    }

    private fun link(id: String, file: String) = DataPackageLink(id, "world", null, "v", "Package $id", 0, 5,
        listOf(0f, 0f, 1f, 1f), pkg.size.toLong(), "http://127.0.0.1:${server.address.port}/pkg/$file", "/v/$id.map")

    /**
     * Events with a downloadId are per-package statuses; the rest, read by moves(), are statuses
     * of the store move.
     */
    private fun statuses(id: String) = events.filter { it.get("downloadId")?.asString == id }.map { it.get("status").asString }

    private fun moves() = events.filter { !it.has("downloadId") }.map { it.get("status").asString }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** What the page's fetch of /android/<route>?body=<json> gets, asked from another thread as the WebView does. */
    private fun intercept(route: String, body: Any?) = CompletableFuture.supplyAsync {
        val uri = Uri.parse("https://localhost/android/$route").buildUpon()
            .apply { if (body != null) appendQueryParameter("body", Gson().toJson(body)) }.build()
        Host.request(fragment.webView, uri)!!.data
    }.also { reply -> waitFor { reply.isDone } }.get()

    private fun call(route: String, body: Any?): String {
        val stream = intercept(route, body)
        // The body is read off the test thread too, while the looper keeps running.
        return CompletableFuture.supplyAsync { stream.readBytes().decodeToString() }.also { waitFor { it.isDone } }.get()
    }

    /**
     * Room refuses the main thread, so repository calls run on a pool thread.
     */
    private fun <T> bg(block: () -> T): T = CompletableFuture.supplyAsync(block).get()

    private fun waitFor(cond: () -> Boolean) {
        // 60 s of wall time for the whole wait.
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Host.idle()
        }
    }
}
