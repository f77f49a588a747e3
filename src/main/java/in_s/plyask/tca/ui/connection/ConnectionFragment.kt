/*
 * Lists the phone's bonded Bluetooth devices and hands a tapped device to the server service. Each
 * onResume checks the Bluetooth permission. If it is missing, the fragment asks for it, and the
 * grant callback reruns the listing. If it is present, the bonded set is copied into a list and
 * submitted to the adapter. Choosing a row adds that device to the collection returned by
 * ServerService.getBdToConnect().
 */
package in_s.plyask.tca.ui.connection

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import in_s.plyask.tca.databinding.FragmentConnectionBinding
import in_s.plyask.tca.serial.server.ServerService
import in_s.plyask.tca.util.VersionApiUtil

/**
 * A fragment representing a list of Items.
 */
class ConnectionFragment : Fragment() {

    /**
     * Throws if read before onCreateView has set _binding.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentConnectionBinding? = null

    /**
     * BLUETOOTH_CONNECT is used when moreEqualApiS() holds, otherwise the older BLUETOOTH
     * permission, and both the check and the request use this value.
     */
    val bluetoothPermission = if (VersionApiUtil.moreEqualApiS())
        Manifest.permission.BLUETOOTH_CONNECT else Manifest.permission.BLUETOOTH

    /**
     * Resolved on first use through the attached activity, and null when the device has no
     * Bluetooth adapter.
     */
    private val mBluetoothAdapter: BluetoothAdapter? by lazy {
        (requireActivity().getSystemService(Context.BLUETOOTH_SERVICE)
                as BluetoothManager).adapter
    }
    private lateinit var viewModel: ConnectionViewModel

    private lateinit var requestBtPermissionLauncher: ActivityResultLauncher<String>

    private fun showBtDevices() {
        val mBluetoothAdapter = this.mBluetoothAdapter

        val checkRes: Int =
            ActivityCompat.checkSelfPermission(requireContext(), bluetoothPermission)

        // Without the permission, the launcher asks for it and this call ends; the grant callback
        // set up in onCreate calls back here to fill the list.
        if (checkRes != PackageManager.PERMISSION_GRANTED) {
            requestBtPermissionLauncher.launch(bluetoothPermission)
        } else {
            val list = ArrayList<BluetoothDevice>()
            // With no adapter nothing is submitted, so the list keeps whatever it showed before.
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.bondedDevices.forEach { device ->
                    list.add(device)
                }

                // The cast holds because onCreateView installs a ConnectionBtRecyclerViewAdapter
                // on binding.list.
                val devicesAdapter = binding.list.adapter as ConnectionBtRecyclerViewAdapter

                devicesAdapter.submitList(list)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate because activity result launchers must be registered before the
        // fragment is started; a denial leaves the list unchanged.
        requestBtPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    showBtDevices()
                }
            }

        viewModel =
            ViewModelProvider(this).get(ConnectionViewModel::class.java)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentConnectionBinding.inflate(inflater, container, false)
        val view = binding.root

        // Set the adapter
        with(binding.list) {
            layoutManager = LinearLayoutManager(context)
            adapter = ConnectionBtRecyclerViewAdapter { device ->
                ServerService.getBdToConnect().add(device)
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on the main thread: the permission request and the list submit touch the UI.
        showBtDevices()

    }

    companion object {
        fun newInstance(): ConnectionFragment {
            return ConnectionFragment()
        }
    }
}
