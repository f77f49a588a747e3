/*
 * Shows Bluetooth devices in a RecyclerView, one row per device with its list index and name, and
 * passes a row tap to the onClick lambda given by the owner. Submitted lists are diffed with
 * DiffItem, so only rows that changed are rebound.
 */
package in_s.plyask.tca.ui.connection

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import in_s.plyask.tca.databinding.FragmentConnectionBtBinding

/**
 * [RecyclerView.Adapter] that can display a [BluetoothDevice].
 */
class ConnectionBtRecyclerViewAdapter(private val onClick: (BluetoothDevice) -> Unit) :
    ListAdapter<BluetoothDevice, ConnectionBtRecyclerViewAdapter.ViewHolder>(DiffItem) {

    inner class ViewHolder(binding: FragmentConnectionBtBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val idView: TextView = binding.itemNumber
        val contentView: TextView = binding.content

        override fun toString(): String {
            return super.toString() + " '" + contentView.text + "'"
        }
    }

    /**
     * Rows match by hardware address, and a matched row is redrawn only when its name changed, for
     * example the same address with a renamed device.
     */
    object DiffItem : DiffUtil.ItemCallback<BluetoothDevice>() {
        override fun areItemsTheSame(oldItem: BluetoothDevice, newItem: BluetoothDevice): Boolean {
            return oldItem.address == newItem.address
        }

        override fun areContentsTheSame(oldItem: BluetoothDevice, newItem: BluetoothDevice): Boolean {
            return oldItem.address == newItem.address && oldItem.name == newItem.name
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(
            FragmentConnectionBtBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = this.getItem(position)
        // The index column is the adapter position, so the third row shows "2" and the numbers
        // shift when the list changes.
        holder.idView.text = position.toString()
        holder.contentView.text = device.name
        // The lambda captures this row's device, so a tap passes the device bound here.
        holder.itemView.setOnClickListener {
            onClick(device)
        }

    }

}
