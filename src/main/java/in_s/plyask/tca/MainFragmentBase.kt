/*
 * Runs the main map screen. It inflates the layout, configures a WebView map page with a
 * JavaScript bridge and a server-sent-event manager, starts the location, battery and compass
 * services, and binds to a data-package download service whose status events are relayed to the
 * page, a progress bar and alerts. All setup runs from onCreateView through initFunc, which must
 * finish before ManagerFileSystem is built because that constructor takes managerSSE. Incoming SMS
 * reach this fragment through a static field on SmsReceiver, and contact, SMS and GPS calls pass
 * straight to MainFragmentViewModel. Teardown is split: onDestroyView unbinds the download service
 * and drops the binding, and onDestroy releases the file manager, clears the SMS hook and cancels
 * queued move work.
 */
package in_s.plyask.tca

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.work.WorkManager

import com.google.gson.Gson

import in_s.plyask.tca.data.DownloadStatusData
import in_s.plyask.tca.data.device.Contact
import in_s.plyask.tca.data.webview.MapSettings
import in_s.plyask.tca.data.webview.WebViewError
import in_s.plyask.tca.databinding.FragmentMainBinding
import in_s.plyask.tca.openapi.DataPackageLink
import in_s.plyask.tca.openapi.DataSMS
import in_s.plyask.tca.openapi.StatusDownloadDataPackage
import in_s.plyask.tca.servicework.services.BatteryService
import in_s.plyask.tca.servicework.services.CompassService
import in_s.plyask.tca.servicework.services.DataPackageDownloadManagerService
import in_s.plyask.tca.servicework.services.LocationService
import in_s.plyask.tca.sms.SmsReceiver
import in_s.plyask.tca.sms.SmsUtils
import in_s.plyask.tca.util.checkAllPermissions
import in_s.plyask.tca.util.Constants
import in_s.plyask.tca.util.FileUtils
import in_s.plyask.tca.util.getPathFromUri
import in_s.plyask.tca.util.isLocationEnabled
import in_s.plyask.tca.util.LogEvent
import in_s.plyask.tca.util.permissionListAllVersion
import in_s.plyask.tca.util.permissionListVersion
import in_s.plyask.tca.util.SharedPreferencesHandler
import in_s.plyask.tca.util.SystemLog
import in_s.plyask.tca.util.filesoperation.ManagerFileSystem
import in_s.plyask.tca.viewmodel.MainFragmentViewModel
import in_s.plyask.tca.web.ManagerNotification
import in_s.plyask.tca.web.ManagerSSE
import in_s.plyask.tca.web.WebDownloadListener
import in_s.plyask.tca.web.WebFunctionToJS
import in_s.plyask.tca.web.WebMapController
import in_s.plyask.tca.web.WebViewStateListener

import java.io.OutputStream
import java.util.ArrayList
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Restricts use to API 29 and above, so lint flags callers that may run on older platforms.
 */
@RequiresApi(Build.VERSION_CODES.Q)
open class MainFragmentBase : Fragment() {
    /**
     * Holds a value only between onCreateView and onDestroyView; binding below throws
     * NullPointerException when read outside that window, for example from a coroutine that
     * outlives the view.
     */
    private var _binding: FragmentMainBinding? = null
    protected val binding get() = _binding!!
    /**
     * The view model is scoped to the fragment rather than to its view, so it survives view
     * recreation while the binding does not.
     */
    protected val viewModel by viewModels<MainFragmentViewModel>()


    /**
     * Assigned in startWebMap on both of its branches; reading it before initFunc has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var managerSSE: ManagerSSE
        private set
    /**
     * Assigned only when a map config is stored; on the no-config path it stays uninitialized.
     */
    private lateinit var webMapController: WebMapController
    internal val mTag = "MainFragment"

    internal val app: TcaApp = TcaApp.getInstance()


    /**
     * Non-null only while the download service is bound; downloadDataPackage uses a safe call, so
     * requests made while unbound are dropped without notice.
     */
    private var downloadManager: DataPackageDownloadManagerService? = null
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast holds for the binder returned by DataPackageDownloadManagerService, and
            // collection of its status events starts only once this reference is set.
            val binder = service as DataPackageDownloadManagerService.MyBinder
            downloadManager = binder.getService()
            launchDownloadRegistry()
        }

        // Android calls this when the bound service is lost unexpectedly, not after unbindService,
        // so the reference is cleared here for that case.
        override fun onServiceDisconnected(name: ComponentName) {
            downloadManager = null
        }
    }
    lateinit var managerNotification : ManagerNotification
        private set
    private lateinit var managerFileSystem : ManagerFileSystem

    /**
     * Receives the result of the folder picker that openTree starts, matched by the shared request
     * code; cancelled picks and other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.getResourceInt(R.integer.result_code_for_sd_permission_2) && resultCode == Activity.RESULT_OK) {
            val uri: Uri? = data?.data
            try {
                if (uri != null || uri.toString() != "") {
                    // The non-null assertions throw when the result carries no Uri, and the catch
                    // below prints that exception.
                    val treeUri: Uri = data!!.data!!
                    val context = requireContext()
                    val path = getPathFromUri(context, treeUri)
                    // Accepts only the root of the SD card, i.e. the storage directory plus "/". A
                    // deeper folder such as that root plus "Download" reopens the picker, so the
                    // user is asked again until the root is chosen.
                    if (path != FileUtils.getStorageDirectorySD(context) + "/") {
                        openTree()
                    } else {
                        // listener must be set through setPermissionSDListener before a result
                        // arrives; otherwise the lateinit access throws and the catch prints it.
                        listener.setPermissionSD(treeUri, path)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun downloadDataPackage(link: DataPackageLink) {
        Log.d(mTag, link.download)
        downloadManager?.download(link)
    }

    private lateinit var listener: PermissionSDListener
    fun setPermissionSDListener(permissionSDListener: PermissionSDListener) {
        this.listener = permissionSDListener
    }

    interface PermissionSDListener {
        fun setPermissionSD(treeUri: Uri, path: String)
    }

    /**
     * Filled from the windowLight field of the stored map config by startConfig; stays false when
     * no config exists.
     */
    var screenFlag = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root view itself.
        _binding = FragmentMainBinding.inflate(inflater, container, false)
        Log.d(mTag, "On Create")

        // The activity is handed to the view model before initFunc calls viewModel.init.
        viewModel.setActivity(requireActivity())
        initFunc()
        lifecycleFunc()

        val context = requireContext()
        // managerSSE is assigned inside initFunc via startWebMap (also when the map config is
        // missing), so this must run after initFunc.
        managerFileSystem = ManagerFileSystem(
            context,
            lifecycleScope,
            managerSSE
        )
        return binding.root
    }

    open fun initFunc(){
        // Enables remote debugging of WebView contents only for debuggable builds; the setting is
        // static and applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        buttonWork()
        viewModel.init()
        startWebMap() //Запуск настройки webView
        binding.webMap.addOnAttachStateChangeListener(WebViewStateListener()) //интерфейс вызова именно webView
        // postValue delivers on a later main-loop pass, so observers and readers of value see the
        // WebView and the JavaScript bridge only after this method returns.
        viewModel.webMap.postValue(binding.webMap)
        viewModel.webFunctionToJS.postValue(
            WebFunctionToJS(
                binding.webMap,
                requireActivity()
            )
        )
        // A static reference to this fragment receives incoming messages; it stays in place until
        // it is replaced or this fragment is destroyed.
        SmsReceiver.mainFragment = this //Включение приема сообщений
        // The start action goes to the location, battery and compass services on each view
        // creation; sendCommandToService starts the download service only when it is not already
        // running.
        sendCommandToService(Constants.getResourceString(R.string.ACTION_START_SERVICE)) //команда запуска службы геоданных
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then starts
        // launchDownloadRegistry.
        requireActivity().bindService(
            Intent(requireActivity(), DataPackageDownloadManagerService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
        checkStateServices()
        checkNetwork()
        SmsUtils.requirePermissionToSendSMS(requireContext())
        // Created last, so anything started above that reaches managerNotification before initFunc
        // returns finds it uninitialized.
        managerNotification = ManagerNotification(requireContext())

    }


    private fun launchDownloadRegistry(){
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main){
            // Runs only after the download service is bound, on the main thread because the
            // handlers touch views; the collector lives in the view's lifecycleScope, as the
            // binding does, so it ends with the view (which also unbinds the service).
            downloadManager?.eventsDownloadedStatus!!.collect { event ->
                when (event) {
                    is DownloadStatusData.Error -> {
                        // Error and Status share one path: hide the bar, relay the message to the
                        // page, and raise the download alert; they differ only in passing ERROR or
                        // SUCCESS. Progress alone shows the bar with its value and raises no
                        // alert.
                        binding.progressBarDownload.visibility = View.INVISIBLE
                        Log.d(mTag, event.toString())
                        sendStatusDownloadDataPackageSSE(event.downloadId, event.message)
                        showResponseAlert(binding, mTag, Constants.ALERT_downloadFile, arrayOf(event.downloadId, Constants.ERROR))
                    }
                    is DownloadStatusData.Status -> {
                        binding.progressBarDownload.visibility = View.INVISIBLE
                        Log.d(mTag, event.toString())
                        sendStatusDownloadDataPackageSSE(event.downloadId, event.message)
                        showResponseAlert(binding, mTag, Constants.ALERT_downloadFile, arrayOf(event.downloadId, Constants.SUCCESS))
                    }
                    is DownloadStatusData.Progress -> {
                        binding.progressBarDownload.visibility = View.VISIBLE
                        binding.progressBarDownload.progress = event.progress
                        Log.d(mTag, event.toString())
                        sendStatusDownloadDataPackageSSE(event.downloadId, event.message)
                    }
                }
            }
        }
    }

    /**
     * Exceptions from the SSE send are printed and swallowed, so one failed send does not end the
     * status collector that calls this method.
     */
    internal fun sendStatusDownloadDataPackageSSE(downloadId: String, status: String){
        try {
            managerSSE.sendStatusDownloadPackage(StatusDownloadDataPackage(downloadId, status))
        } catch (e: Exception){
            e.printStackTrace()
        }

    }


    /**
     * repeatOnLifecycle runs lifecycleStartedWork each time the view reaches STARTED and cancels
     * it when the view stops, so that work restarts on every return to the screen.
     */
    private fun lifecycleFunc() {
        viewLifecycleOwner.lifecycleScope.apply {
            launch {
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    lifecycleStartedWork(this@MainFragmentBase)
                }
            }
        }
    }

    /**
     * On each start, if any permission from the full list is missing, it requests the
     * version-specific list with request code 0 and opens the permission dialog.
     */
    override fun onStart() {
        super.onStart()
        checkAllPermissions(requireContext(), permissionListAllVersion).also {
            if (!it) {
                ActivityCompat.requestPermissions(
                    context as Activity,
                    permissionListVersion,
                    0
                )
                try {
                    // Navigating only when the dialog is not already current stops repeated starts
                    // from stacking dialogs; a navigation exception is printed instead of
                    // propagated.
                    if (findNavController().currentDestination!!.id != R.id.permissionsDialog) {
                        findNavController()
                            .navigate(R.id.action_mainFragment_to_permssionsDialog)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Log.d(mTag, "Save State")
        super.onSaveInstanceState(outState)
        // The WebView's back-forward history is saved into the same bundle the fragment state goes
        // into, for the restore in onActivityCreated.
        binding.webMap.saveState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Log.d(mTag, "Restore State")
        try {
            super.onActivityCreated(savedInstanceState)
            if (savedInstanceState != null) {
                binding.webMap.restoreState(savedInstanceState)
                // If the posted WebView has not been delivered yet, value is null and the
                // assertion throws; the catch logs it so the rest of the activity restore is not
                // cut short.
                viewModel.webMap.value!!.restoreState(savedInstanceState)
            }
        } catch (e: Exception) {
            Log.d(mTag, e.toString())
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        Log.d(mTag, "onDestroyView")
        // Bound again by initFunc when the view is made again.
        requireActivity().unbindService(serviceConnection)
        super.onDestroyView()
        _binding = null
    }


    override fun onDestroy() {
        Log.d(mTag, "onDestroy")
        managerFileSystem.destroy()
        // The identity check keeps a newer fragment's registration from being cleared by an older
        // instance being destroyed.
        if (SmsReceiver.mainFragment === this) SmsReceiver.mainFragment = null

        // Cancels queued work by the unique name kept in resources, so no move job outlives this
        // fragment.
        WorkManager
            .getInstance(requireContext())
            .cancelUniqueWork(Constants.getResourceString(R.string.unique_work_name_move))
        viewModel.destroyMainFragment()
        super.onDestroy()
    }

    private fun checkStateServices() {
        viewLifecycleOwner.lifecycleScope.launch() {
            // Here repeatOnLifecycle resolves against the fragment itself, so the work follows the
            // fragment's STARTED state, while the coroutine is still cancelled when the view is
            // destroyed.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                stateServicesStartedWork(this@MainFragmentBase)
            }
        }
    }

    private fun buttonWork() {
        binding.gps.setOnClickListener() {
            // Opens the system location settings; permissionSettingsCheck shows this button only
            // while location is off.
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
        binding.sendDeveloper.setOnClickListener {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(
                    Intent.EXTRA_TEXT,
                    Gson().toJson(viewModel.request.value!!) + "\n\n Error: " + Gson().toJson(viewModel.error.value)
                )
                type = "text/plain"
            }
            val shareIntent = Intent.createChooser(sendIntent, null)
            startActivity(shareIntent)
        }
        binding.exitButton.setOnClickListener() {
            killApplication()
        }

    }


//-----------------------------------------------------------------------------------------------

    private fun startWebMap() {
        // checkConfigMap fails when the stored map string equals Constants.defaultName; then the
        // WebView is never set up, and managerSSE is made here for the screen's other users.
        if (checkConfigMap()) {
            // startConfig runs before startWebView, so screenFlag is set before the page begins
            // loading.
            startConfig()
            startWebView()
        } else {
            SystemLog.sendError(
                LogEvent.LogError(
                    Exception("Отсутствует конфиг"),
                    Date()
                )
            )
            // Without a config the WebView is left unconfigured, but managerSSE is still created
            // so ManagerFileSystem and status relays can use it.
            managerSSE = ManagerSSE(viewLifecycleOwner, app, binding.webMap)
        }
    }

    fun updateGlobalFlag() {
        Log.d(mTag, "update global")
        // Parses the stored map config into MapConfigFlawor; Gson throws on malformed JSON.
        val mapConfig = Gson().fromJson(
            SharedPreferencesHandler.sharedStringPreferenceMap,
            MapSettings.MapConfigFlawor::class.java
        )
    }

    private fun startConfig() {
        screenFlag = Gson().fromJson(
            SharedPreferencesHandler.sharedStringPreferenceMap,
            MapSettings.MapConfigFlawor::class.java
        ).windowLight
    }

    private fun startWebView() {
        // The controller receives this fragment and serves as the WebView's client, including
        // error reporting through receiverWebViewError.
        webMapController = WebMapController(this)
        binding.webMap.webViewClient = webMapController
        binding.webMap.settings.javaScriptEnabled = true
        val context = requireContext()
        binding.webMap.setDownloadListener(WebDownloadListener(context,binding.webMap))
        settingsLinkWebView()
        // managerSSE is built after the WebView is configured but before the URL loads, so it
        // exists once the page starts running.
        managerSSE = ManagerSSE(viewLifecycleOwner, app,binding.webMap)
        val url = resources.getString(R.string.web_view_url_origin)
        onLoadUrlWebView(url)
    }

    fun settingsLinkWebView() {
        try {
            // An empty WebChromeClient subclass keeps the default handling of every callback; any
            // exception is only logged.
            binding.webMap.webChromeClient = object : WebChromeClient() {}
        } catch (e: Exception) {
            Log.d("WebMapInterface", "EROR Линк " + e)
        }
    }

    protected fun onLoadUrlWebView(url: String) {
        binding.webMap.loadUrl(url)
    }

    internal fun setScreenMode(flag: Boolean) {
        (activity as MainActivity).setScreenMode(flag)
    }

    private fun checkConfigMap(): Boolean {
        return try {
            // The map is treated as configured when the stored string differs from
            // Constants.defaultName; any exception while reading counts as no config.
            SharedPreferencesHandler.sharedStringPreferenceMap != Constants.defaultName
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(mTag, "Конфига нет")
            false
        }
    }

//-----------------------------------------------------------------------------------------------

    fun loadAllGPS(outputStream: OutputStream) {
        viewModel.loadAllGPS(outputStream)
    }

    fun deleteGPS() {
        viewModel.deleteGPS()
    }

    internal fun permissionSettingsCheck() {
        try {
            val context = requireContext()
            // The GPS button is hidden while location is enabled and shown while it is off;
            // exceptions, such as calls while detached, are logged.
            if (isLocationEnabled(context)) {
                binding.gps.setVisibility(View.GONE)
            } else {
                binding.gps.setVisibility(View.VISIBLE)
            }
        } catch (e: Exception) {
            Log.d(mTag, e.toString())
            e.printStackTrace()
        }
    }
//-----------------------------------------------------------------------------------------------

    fun contactList(): ArrayList<Contact> {
        // The assertion throws if the contact list has not been loaded into the view model.
        return viewModel.contactList.value!!
    }

    fun sendContactBook(){
            viewModel.sendContactBook()
    }

    fun getContactBook():String{
        return viewModel.getContactBook()
    }

    fun sendSms(dataSMS: DataSMS) {
        viewModel.sendSms(dataSMS)
    }

    fun receiveSms(number: String, text: String) {
        // Stores the receipt time as epoch milliseconds in text form before passing the message to
        // the view model.
        SharedPreferencesHandler.lastTimeSendSMS = Date().time.toString()
        viewModel.receiveSMS(number,text)
    }
    fun getAllSMS():String{
        return viewModel.getAllSMS()
    }
    fun getNewSMS():String{
        return viewModel.getNewSMS()
    }

//-----------------------------------------------------------------------------------------------

    private fun sendCommandToService(action: String) {
        Intent(requireContext(), LocationService::class.java).apply {
            this.action = action
            requireActivity().startService(this)
        }
        Intent(requireContext(), BatteryService::class.java).apply {
            this.action = action
            requireActivity().startService(this)
        }
        Intent(requireContext(), CompassService::class.java).apply {
            this.action = action
            requireActivity().startService(this)
        }
        if (!isMyServiceRunning(DataPackageDownloadManagerService::class.java)) {
            Intent(
                requireContext(),
                DataPackageDownloadManagerService::class.java
            ).apply {
                this.action = action
                requireActivity().startService(this)
            }
        }
    }

    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager =
            requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE places no cap on the list; the match compares the fully qualified class
        // name with each running service's component class.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Same search as isMyServiceRunning, but with the caller's context, and a null service
        // list counts as not running.
        for (service in manager.getRunningServices(Int.MAX_VALUE) ?: return false) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    open fun killApplication() {
        // Sends the stop action and then calls stopService on each service. The download service
        // is unbound first, because a service bound with BIND_AUTO_CREATE does not stop while the
        // binding exists.
        viewModel.destroyMainFragment()
        sendCommandToService(Constants.getResourceString(R.string.ACTION_STOP_SERVICE))
        requireActivity().stopService(
            Intent(
                requireActivity(),
                LocationService::class.java
            )
        )
        requireActivity().stopService(
            Intent(
                requireActivity(),
                BatteryService::class.java
            )
        )
        requireActivity().stopService(
            Intent(
                requireActivity(),
                CompassService::class.java
            )
        )
        requireActivity().unbindService(serviceConnection)
        requireActivity().stopService(
            Intent(
                requireActivity(),
                DataPackageDownloadManagerService::class.java
            )
        )
        System.exit(0)
        android.os.Process.killProcess(android.os.Process.myPid())
    }


    fun sendListMap(data: String) {
        Log.d(mTag, data)
        // The assertion throws if the posted JavaScript bridge has not been delivered yet.
        viewModel.webFunctionToJS.value!!.sendListMaps(data)
    }
//-----------------------------------------------------------------------------------------------

    private fun checkNetwork() {}

    private fun isOnline(): Boolean {
        val connectivityManager =
            requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Online means the active network has a cellular, Wi-Fi or Ethernet transport. With no
        // active network the capabilities are null and the result is false, and a network with
        // only another transport also yields false.
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.run {
                return when {
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR")
                        true
                    }
                    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI")
                        true
                    }
                    hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_ETHERNET")
                        true
                    }
                    else -> false
                }
            }
        return false
    }

    /**
     * JvmName gives the property getter the JVM name webView(), which avoids a clash with the
     * getWebView() method's signature.
     */
    val webView: WebView @JvmName("webView") get() = getWebView()
    fun getWebView(): WebView {

        return binding.webMap
    }

    fun receiverWebViewError(
        request: WebResourceRequest,
        error: WebViewError
    ) {
        // Locks portrait, stores the failed request and error for the share button, and swaps the
        // map for the error frame.
        requireActivity().setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT)
        viewModel.request.postValue(request)
        viewModel.error.postValue(error)
        binding.webMap.visibility = View.GONE
        binding.errorFrame.visibility = View.VISIBLE
    }

    fun openTree() {
        // Starts the system folder picker; its result returns to onActivityResult under the same
        // request code.
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
            Constants.getResourceInt(R.integer.result_code_for_sd_permission_2)
        )
    }

    fun getManagerFileHandler(): ManagerFileSystem {
        // Assigned in onCreateView, so calls before the view exists throw
        // UninitializedPropertyAccessException.
        return managerFileSystem
    }
}
