/*
 * Keeps the app on a permissions screen until everything in getPermissionListAllVersion is
 * granted, then moves to the start fragment. On each start it refreshes the list of permission
 * rows and launches the runtime request. After the view is created it also polls once a second in
 * the background, redrawing the list until all are granted. The permission button walks through
 * the battery optimisation exemption, then all-files access, then the app settings page, one step
 * per click. Each navigation is guarded by the current destination, since several of these paths
 * can reach it.
 */
package in_s.plyask.tca

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import in_s.plyask.tca.data.permission.PermissionCheck
import in_s.plyask.tca.databinding.FragmentPermissionLaunchBinding
import in_s.plyask.tca.placeholder.PermissionAdapterRecyclerView
import in_s.plyask.tca.util.VersionApiUtil
import in_s.plyask.tca.util.checkAllPermissions
import in_s.plyask.tca.util.checkIgnoringOptimizationPermission
import in_s.plyask.tca.util.getPermissionListAllVersion
import in_s.plyask.tca.util.getPermissionListVersion
import in_s.plyask.tca.util.permissionCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PermissionLaunchFragment : Fragment() {

    private var _binding: FragmentPermissionLaunchBinding? = null
    private val mTag: String = "PermLaunchFragment"
    /**
     * Cleared once everything is granted and never set back to true, so a later view of the same
     * instance starts no new polling loop.
     */
    private var isPolling = true

    /**
     * Valid only between onCreateView and onDestroyView, where _binding is cleared; access outside
     * that span throws.
     */
    private val binding: FragmentPermissionLaunchBinding
        get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPermissionLaunchBinding.inflate(inflater, container, false)
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each click does one step: while the app is still battery-optimised it opens the system
        // exemption request, and only once exempt does it go on to permissionHandle.
        binding.permButton.setOnClickListener {
            /** Запрос на разрешение для игнорирование оптимизации батареи.
             * Проверят версию так как интент для запроса разрешения IGNORE_BATTERY_OPTIMIZATIONS
             * действует только с api 23.
             */
            if (VersionApiUtil.moreEqualApiM()) {
                val pkg = requireContext().packageName //получаем имя пакета
                val powerManager =
                    requireContext().getSystemService(Context.POWER_SERVICE) as PowerManager

                if (!powerManager.isIgnoringBatteryOptimizations(pkg)) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.data = Uri.parse("package:$pkg")
                    requireContext().startActivity(intent)
                } else {
                    permissionHandle()
                }
            } else {
                permissionHandle()
            }
        }

        binding.exitButton.setOnClickListener {
            // Ends this process at once, with no activity or fragment lifecycle callbacks.
            Process.killProcess(Process.myPid())
        }
        // вызываем запрос на разрешение если что-то не разрешено.
        // Иначе переходим на следующий фрагмент
        if (!checkAllPermissions(requireContext(), getPermissionListAllVersion())) {
            updatePermissions()
        } else {
            // Переходим, только если текущий экран - этот фрагмент
            if (findNavController().currentDestination!!.id == R.id.permissionLaunchFragment) {
                // navigate with an action that the current destination does not own throws, so the
                // guard skips this when onStart or the polling loop has already left the screen.
                findNavController().navigate(R.id.action_permissionLaunchFragment_to_startFragment)
            }
        }
    }

    private fun updatePermissions() {
        // Scoped to the view's lifecycle, so the loop is cancelled at delay once the view is
        // destroyed; UI work goes to the main thread through runOnUiThread.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { // Проверяем разрешения в фоновом потоке
            while (isPolling) {
                Log.d(mTag, "Цикл")
                if (!checkAllPermissions(requireContext(), getPermissionListAllVersion())) {
                    requireActivity().runOnUiThread {
                        updateListPermissions()
                    }
                    // One check per second: while, say, two permissions are still missing, the
                    // list is rebuilt every second until the user grants them.
                    delay(1000)
                } else {
                    requireActivity().runOnUiThread {
                        if (findNavController().currentDestination!!.id == R.id.permissionLaunchFragment) {
                            findNavController()
                                .navigate(R.id.action_permissionLaunchFragment_to_startFragment)
                        }
                    }
                    // Navigation is only posted, so this flag is what ends the loop, before the
                    // posted block runs.
                    isPolling = false
                    break
                }

            }
        }


    }

    /**
     * From API 30 it opens the all-files access screen while that access is missing and otherwise
     * the app details page; below API 30 it always opens the app details page.
     */
    private fun permissionHandle() {
        // All-files access is asked for from API R, where the list below shows it.
        if (VersionApiUtil.moreEqualApiR()) {
            // For Android 11 (API 30) and above
            if (!Environment.isExternalStorageManager()) { // check permission
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                val uri: Uri = Uri.fromParts("package", activity?.packageName, null)
                intent.data = uri
                startActivity(intent)
            } else {
                openAppSettings()
            }
        } else {
            openAppSettings()
        }

    }

    /**
     * Created as a property so it is registered before the fragment starts, as
     * registerForActivityResult requires; the result callback is empty because onStart and the
     * polling loop read the new state.
     */
    private val requestMultiplePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including the return from a settings screen, so the list and the
        // runtime request are refreshed each time.
        startCarousel()
    }

    /**
     * Builds one row per entry of getPermissionListAllVersion, then adds all-files access from API
     * 30 and the battery exemption from API 23; on an API 30 device with two listed permissions
     * that makes 2 + 1 + 1 = 4 rows. A new adapter is set on every call.
     */
    private fun updateListPermissions() {
        try {
            val permissionChecks = mutableListOf<PermissionCheck>()

            for (permission in getPermissionListAllVersion()) {
                val granted: Boolean =
                    permissionCheck(
                        permission,
                        requireContext()
                    )
                permissionChecks.add(PermissionCheck(permission, granted))
            }

            // проверяем разрешение для всех файлов на устройстве.
            if (VersionApiUtil.moreEqualApiR()) { // for api R
                val granted: Boolean = Environment.isExternalStorageManager()
                permissionChecks.add(
                    PermissionCheck(
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                        granted
                    )
                )
            }

            // Проверка разрешает ли система само игнорировать оптимизацию батареи
            if (VersionApiUtil.moreEqualApiM()) {
                val granted: Boolean =
                    checkIgnoringOptimizationPermission(requireContext())
                permissionChecks.add(
                    PermissionCheck(
                        Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        granted
                    )
                )
            }

            val list = binding.listView
            // Set the LayoutManager that this RecyclerView will use.
            list.layoutManager = LinearLayoutManager(list.context)
            // adapter instance for the RecyclerView
            list.adapter =
                PermissionAdapterRecyclerView(requireContext(), this)
            // send data to list
            (binding.listView.adapter as PermissionAdapterRecyclerView).submitList(permissionChecks)
            (binding.listView.adapter as PermissionAdapterRecyclerView).notifyDataSetChanged()
        } catch (ex: java.lang.Exception) {
            // Failures such as binding or requireContext being used after the view is gone are
            // only printed.
            ex.printStackTrace()
        }
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) // Переходим на страницу настройки приложения
        // The package URI points the details screen at this app.
        val uri: Uri = Uri.fromParts("package", activity?.packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    private fun startCarousel() {
        if (!checkAllPermissions(requireContext(), getPermissionListAllVersion())) {
            updateListPermissions()
            // The request uses getPermissionListVersion while the check above uses
            // getPermissionListAllVersion.
            requestMultiplePermissions.launch(getPermissionListVersion())
        } else {
            // Only from this fragment, which owns the action (as in the two guards above).
            if (findNavController().currentDestination!!.id == R.id.permissionLaunchFragment) {
                findNavController().navigate(R.id.action_permissionLaunchFragment_to_startFragment)
            }
        }

    }

    // Переход к указанному назначению навигации
    fun showDialogPermission(destinationId: Int) {
        // destinationId is an action or destination id, used as given, for the permission list's
        // dialogs.
        findNavController().navigate(destinationId)
    }

}
