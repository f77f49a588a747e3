package in_s.plyask.tca

import android.Manifest.permission as P
import android.app.AppOpsManager
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import in_s.plyask.tca.data.ChoiceDialogData
import in_s.plyask.tca.data.DownloadStatusData
import in_s.plyask.tca.dialogs.ChoiceDialog
import in_s.plyask.tca.placeholder.PermissionAdapterRecyclerView
import in_s.plyask.tca.util.LogEvent
import in_s.plyask.tca.util.SharedPreferencesHandler
import in_s.plyask.tca.util.SystemLog
import in_s.plyask.tca.util.permissionListAllVersion
import in_s.plyask.tca.web.WebMapController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app get() = Host.app
    private lateinit var c: ActivityController<MainActivity>

    /**
     * This only adds grants. On a fresh app, grant(X) leaves X ungranted, but it never takes back
     * an earlier grant; that needs denyPermissions.
     */
    private fun grant(vararg except: String) =
        shadowOf(app).grantPermissions(*permissionListAllVersion.filter { it !in except }.toTypedArray())
    /**
     * All-files access is read from this app op, not from a runtime grant.
     */
    private fun allFiles(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)

    /**
     * Up to 50 rounds, 100 ms apart (about 5 s). It never fails by itself on timeout, so the
     * caller asserts afterwards. With no condition it stops after one round.
     */
    private fun idle(until: () -> Boolean = { true }) {
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(100) }
    }

    private fun launch() {
        c = Host.launch { true }
        idle()
    }

    private val nav get() = c.get().findNavController(R.id.nav_host_fragment_content_main)
    private fun dest() = nav.currentDestination!!.id
    private fun <T : View> v(id: Int) = c.get().findViewById<T>(id)
    private fun rows() = v<RecyclerView>(R.id.listView).adapter as PermissionAdapterRecyclerView
    private fun started(): Intent = shadowOf(app).nextStartedActivity
    /**
     * Sharing goes through a chooser, whose EXTRA_INTENT holds the text. This consumes the next
     * started activity.
     */
    private fun sharedText() = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!

    @Test
    fun launchGoesOnOnlyWithAllPermissions() {
        grant(P.READ_CONTACTS)
        Host.phone()
        launch()
        assertEquals(R.style.Theme_TCA, shadowOf(c.get()).callGetThemeResId())
        assertEquals(R.id.permissionLaunchFragment, dest())
        // The list also holds rows for settings-based items, so only runtime permissions are
        // counted here.
        val runtime = rows().currentList.filter { it.permission in permissionListAllVersion }
        assertEquals(permissionListAllVersion.size, runtime.size)
        assertEquals(listOf(P.READ_CONTACTS), runtime.filter { !it.granted }.map { it.permission })
        grant() // in the settings meanwhile: the screen goes on by itself
        idle { dest() == R.id.mainFragment }
        assertEquals(R.id.mainFragment, dest())
        // Throws if startFragment is not on the back stack beneath the main screen.
        nav.getBackStackEntry(R.id.startFragment)
        c.pause().stop().destroy()

        shadowOf(app).denyPermissions(P.READ_CONTACTS)
        launch()
        v<View>(R.id.exit_button).performClick()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun permissionScreenStepsThroughSettingsAndExplains() {
        allFiles(AppOpsManager.MODE_ERRORED)
        grant(P.READ_CONTACTS)
        Host.phone()
        launch()
        val button = v<View>(R.id.perm_button)
        // Each click opens the settings for the first unmet item: battery optimisation, then
        // all-files access, then the app details for runtime permissions.
        button.performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().action)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        button.performClick()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started().action)
        allFiles(AppOpsManager.MODE_ALLOWED)
        button.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().action)

        for ((permission, dialog) in listOf(P.ACCESS_FINE_LOCATION to R.id.geoPermissionDialog,
            P.MANAGE_EXTERNAL_STORAGE to R.id.memoryPermissionDialog,
            P.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to R.id.activityModeDialog)) {
            // The row is built and bound by hand as the list would do, with view type 0, at the
            // index of that permission.
            val row = rows().createViewHolder(v(R.id.listView), 0)
            rows().bindViewHolder(row, rows().currentList.indexOfFirst { it.permission == permission })
            row.itemView.performClick()
            idle()
            assertEquals(dialog, dest())
            // The last dialog is left showing for the onStart check below.
            if (dialog != R.id.activityModeDialog) { nav.popBackStack(); idle() }
        }
        // all granted while a dialog shows: onStart leaves it (no action from the dialog)
        grant()
        // The restart runs onStart again with everything granted.
        c.pause().stop().restart().resume()
        idle()
        assertEquals(R.id.activityModeDialog, dest())
    }

    @Test
    fun storageIsMadeOnFirstRunAndFoundOrRepairedLater() {
        Host.grantAll()
        Host.phone()
        val store = File(Environment.getExternalStorageDirectory(), app.getString(R.string.store_default))
        launch()
        assertEquals(R.id.mainFragment, dest())
        assertEquals(store.path, SharedPreferencesHandler.sharedMapLoadPreference)
        // The first run makes these four folders inside the store.
        assertTrue(listOf("d", "hgt", "s", "v").all { File(store, it).isDirectory })
        assertTrue(SharedPreferencesHandler.sharedStringPreferenceMap.contains("\"WindowLight\""))
        // next runs: straight on; a deleted store is made again
        for (deleted in listOf(false, true)) {
            c.pause().stop().destroy()
            if (deleted) store.deleteRecursively()
            launch()
            assertEquals(R.id.mainFragment, dest())
            assertNull(c.get().supportFragmentManager.findFragmentByTag(app.getString(R.string.choice_dialog)))
            assertTrue(File(store, "v").isDirectory)
        }

        val answers = mutableListOf<String>()
        val listener = object : ChoiceDialog.NoticeDialogListener {
            override fun onDialogPositiveClick(code: Int) { answers += "+$code" }
            override fun onDialogNegativeClick(code: Int) { answers += "-$code" }
        }
        // Each code is handed back unchanged: the device button answers positive and the SD button
        // negative.
        for (code in listOf(0, 1, 3, 4)) for (button in listOf(R.id.choice_storage, R.id.choice_SD)) {
            val dialog = ChoiceDialog(ChoiceDialogData("q", "device", "SD"), listener, code)
            dialog.show(c.get().supportFragmentManager, "choice")
            idle()
            dialog.requireView().findViewById<View>(button).performClick()
        }
        assertEquals(listOf("+0", "-0", "+1", "-1", "+3", "-3", "+4", "-4"), answers)
    }

    @Test
    fun storageQuestionIsAnsweredAfterARotation() {
        Host.grantAll()
        Host.phone()
        // an SD card that already holds the store: the first run asks where to load from
        val sd = RuntimeEnvironment.getTempDirectory().create("sd").toFile()
        File(sd, app.getString(R.string.store_default)).mkdirs()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("sd", sd, "SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build())
        // and a second slot whose card was taken out: its volume has no directory
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(StorageVolumeBuilder("sd2",
            File(sd.parentFile, "sd2"), "SD", Process.myUserHandle(), Environment.MEDIA_REMOVED).setIsRemovable(true).build())
        launch()
        // The activity is recreated before the answer, so the question has to survive as exactly
        // one dialog, not two.
        c.recreate()
        idle()
        val dialogs = c.get().supportFragmentManager.fragments.filterIsInstance<ChoiceDialog>()
        assertEquals(1, dialogs.size)
        dialogs[0].requireView().findViewById<View>(R.id.choice_storage).performClick()
        idle { dest() == R.id.mainFragment }
        assertEquals(R.id.mainFragment, dest())
        val store = File(Environment.getExternalStorageDirectory(), app.getString(R.string.store_default))
        assertEquals(store.path, SharedPreferencesHandler.sharedMapLoadPreference)
    }

    /**
     * A bare request carrying just enough for onReceivedError.
     */
    private class Request(val link: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(link)
        override fun isForMainFrame() = true; override fun isRedirect() = false; override fun hasGesture() = false
        override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun mainScreenShowsThePageAndReacts() {
        Host.grantAll()
        // Events emitted on this object's _eventsDownloadStatus are what the main screen's views
        // follow.
        val downloads = Host.phone().get()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(false)
        launch()
        val web = v<WebView>(R.id.webMap)
        assertTrue(shadowOf(web).webViewClient is WebMapController)
        assertNotNull(shadowOf(web).getJavascriptInterface(app.getString(R.string.INTERFACE_NAME)))
        assertEquals(app.getString(R.string.web_view_url_origin), shadowOf(web).lastLoadedUrl)
        val services = shadowOf(app).allStartedServices.map { it.component!!.className }
        for (s in listOf("Location", "Battery", "Compass", "DataPackageDownloadManager"))
            assertTrue(s, "in_s.plyask.tca.servicework.services.${s}Service" in services)

        // the location switch button follows the setting
        assertEquals(View.VISIBLE, v<View>(R.id.gps).visibility)
        locations.setLocationEnabled(true)
        app.locationServiceLifecycleState.postValue(Lifecycle.State.RESUMED)
        idle()
        assertEquals(View.GONE, v<View>(R.id.gps).visibility)

        // download events reach the views, on the main thread
        val bar = v<View>(R.id.progressBarDownload)
        for ((event, shown) in listOf(DownloadStatusData.DownloadStatusRetry(1, "pkg1") to View.VISIBLE,
            DownloadStatusData.DownloadStatusFailure(1, "pkg1", 404, null) to View.INVISIBLE)) {
            // The event is emitted from an IO thread; idle waits until the main thread has applied
            // it to the bar.
            CoroutineScope(Dispatchers.IO).launch { downloads._eventsDownloadStatus.emit(event) }
            idle { bar.visibility == shown }
            assertEquals(shown, bar.visibility)
        }
        assertEquals(View.VISIBLE, v<View>(R.id.notifLayout).visibility)
        assertTrue(v<TextView>(R.id.message).text.contains("pkg1 ERROR"))

        // The error is for a URL other than the page's origin. The report must carry both that URL
        // and the description.
        shadowOf(web).webViewClient.onReceivedError(web, Request("http://127.0.0.1:8080/x"), object : WebResourceError() {
            override fun getErrorCode() = -6
            override fun getDescription() = "refused"
        })
        idle()
        assertEquals(View.GONE, web.visibility)
        assertEquals(View.VISIBLE, v<View>(R.id.error_frame).visibility)
        v<View>(R.id.send_developer).performClick()
        val text = sharedText()
        assertTrue(text, text.contains("127.0.0.1:8080/x") && text.contains("refused"))

        // a permission taken away: the dialog shows until it is back
        shadowOf(app).denyPermissions(P.READ_SMS)
        c.pause().stop().restart().resume()
        idle()
        assertEquals(R.id.permissionsDialog, dest())
        grant()
        // Once the permission is back, a pause and resume are enough to leave the dialog.
        c.pause().resume()
        idle()
        assertEquals(R.id.mainFragment, dest())

        // made again with its map config gone, the screen still opens; the download service stays
        // bound only while a main screen's view lives
        SharedPreferencesHandler.sharedPreferences.edit().remove(app.getString(R.string.PREFERENCE_MAP)).commit()
        c.recreate()
        idle()
        assertEquals(R.id.mainFragment, dest())
        // While the main screen's view lives there is one binding; after destroy there must be
        // none.
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        c.pause().stop().destroy()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun crashOpensTheReportScreen() {
        // This event is logged before the crash, and the full report below must include it.
        SystemLog.sendEvent(LogEvent.LogDebug("event-x", Date()))
        // The default handler is called directly: it kills the process and starts the report
        // screen.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom-x"))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val intent = started()
        assertEquals("in_s.plyask.tca.SEND_LOG", intent.action)
        assertEquals(SendLog::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val log = Robolectric.buildActivity(SendLog::class.java, intent).setup().get()
        assertTrue(log.findViewById<TextView>(R.id.errorMessage).text.startsWith("---- BEGIN CRASH ----"))
        log.findViewById<View>(R.id.send).performClick()
        assertTrue(sharedText().contains("boom-x"))
        log.findViewById<View>(R.id.sendReport).performClick()
        assertTrue(sharedText().contains("event-x"))
    }
}
