package in_s.plyask.tca

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.storage.StorageManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.startup.InitializationProvider
import in_s.plyask.tca.servicework.services.DataPackageDownloadManagerService
import in_s.plyask.tca.util.getPermissionListAllVersion
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import java.time.Duration

/**
 * The system's part that Android plays on a phone and Robolectric leaves to the caller: the user's grants in the
 * system settings, the phone's own storage volume, the app's startup provider (it starts WorkManager) and the
 * download service that the main screen starts and binds.
 */
object Host {
    /**
     * The cast fails if the test's Application is not TcaApp.
     */
    val app get() = RuntimeEnvironment.getApplication() as TcaApp

    fun grantAll() {
        shadowOf(app).grantPermissions(*getPermissionListAllVersion())
        // All-files access is an app-op rather than a runtime permission, so granting permissions
        // alone leaves it denied.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /** Returns the running download service. */
    fun phone(): ServiceController<DataPackageDownloadManagerService> {
        // At /storage/emulated/0 as on a phone (the app tells it from an SD card by "emulated" in the path), in this
        // test's own temp folder, and first in the user's external dirs (Environment.isExternalStorageManager reads it).
        val root = ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().create("storage").resolve("emulated/0").toString())
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(StorageVolumeBuilder("primary",
            root, "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build())
        // Runs the androidx.startup initializers that a phone runs before the Application starts.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val intent = Intent(app, DataPackageDownloadManagerService::class.java).setAction(app.getString(R.string.ACTION_START_SERVICE))
        // create() must come before onBind, which is called on this same instance just below.
        val service = Robolectric.buildService(DataPackageDownloadManagerService::class.java, intent).create()
        // The binder is handed over before the looper runs, so no bind waiting on it is answered with none.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DataPackageDownloadManagerService::class.java), service.get().onBind(intent)
        )
        // Delivers the start intent with flags 0 and start id 1, as the first start of a fresh
        // service.
        return service.startCommand(0, 1)
    }

    /** Starts MainActivity as the launcher does and lets the main looper run until [done] or 10 s pass. */
    fun launch(done: (MainActivity) -> Boolean = { it.findNavController(R.id.nav_host_fragment_content_main).currentDestination?.id == R.id.mainFragment }): ActivityController<MainActivity> {
        // A phone's process has one Application; Robolectric makes one per test in the same JVM, while
        // AndroidViewModelFactory keeps the first in a static: drop it so view models get this test's app.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // setup() takes the activity through create, start, resume and visible, as a launch does.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        for (i in 0 until 100) {
            if (done(controller.get())) break
            idle()
        }
        return controller
    }

    /** What the page does: GET [url] from its WebView, answered by the app's WebViewClient. */
    fun request(webView: WebView, url: Uri): WebResourceResponse? =
        webView.webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl() = url
            // A sub-resource fetch, not a page load, so the client answers it instead of loading.
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    fun idle(ms: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // idleFor only moves the looper's clock; the real sleep gives worker threads such as Room
        // and the download time to run.
        Thread.sleep(10)
    }

    /**
     * The NavHostFragment's primary navigation fragment is the screen now shown, cast to
     * MainFragmentBase.
     */
    fun mainFragment(activity: MainActivity): MainFragmentBase =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)!!
            .childFragmentManager.primaryNavigationFragment as MainFragmentBase
}
