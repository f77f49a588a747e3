/*
 * ViewModel holding a mutable list of Bluetooth devices for the connection screen.
 */
package in_s.plyask.tca.ui.connection

import android.bluetooth.BluetoothDevice

import androidx.lifecycle.ViewModel

class ConnectionViewModel : ViewModel() {
    var bluetoothDevices: MutableList<BluetoothDevice> = ArrayList()

    fun setDeviceList(devices: List<BluetoothDevice>) {

    }

}
