package in_s.plyask.tca.placeholder

import android.Manifest
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import in_s.plyask.tca.PermissionLaunchFragment
import in_s.plyask.tca.R
import in_s.plyask.tca.data.permission.PermissionCheck

/**
 * Rows of the permission screen (layout permission_item). A tap on a row that has an explanation
 * dialog opens it through the fragment.
 */
class PermissionAdapterRecyclerView(
    private val context: Context,
    private val fragment: PermissionLaunchFragment
) : ListAdapter<PermissionCheck, PermissionAdapterRecyclerView.ViewHolder>(DiffItem) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image_perm)
        val text: TextView = view.findViewById(R.id.text_permission)
        val description: TextView = view.findViewById(R.id.description_perm)
        val status: ImageView = view.findViewById(R.id.status_permission)
    }

    /**
     * Rows are the same row when the permission name matches. Contents compare the whole
     * PermissionCheck, so a change of granted alone rebinds the row.
     */
    object DiffItem : DiffUtil.ItemCallback<PermissionCheck>() {
        override fun areItemsTheSame(oldItem: PermissionCheck, newItem: PermissionCheck) =
            oldItem.permission == newItem.permission

        override fun areContentsTheSame(oldItem: PermissionCheck, newItem: PermissionCheck) =
            oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.permission_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // icon, label, explanation (0 = none) and explanation dialog (0 = none) of the row
        val (icon, label, description, dialog) = when (item.permission) {
            // The three location permissions share one look and open the geo dialog.
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> listOf(R.drawable.geo_location_item,
                R.string.geo_item, R.string.perm_geo, R.id.action_permissionLaunchFragment_to_geoPermissionDialog)
            Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS ->
                listOf(R.drawable.read_write_sms_item, R.string.sms_item, R.string.perm_sms, 0)
            Manifest.permission.READ_CONTACTS ->
                listOf(R.drawable.contacts_item, R.string.contacts_item, R.string.perm_contacts, 0)
            // All-files access opens the memory dialog. The older storage permissions below show
            // the same row without one.
            Manifest.permission.MANAGE_EXTERNAL_STORAGE -> listOf(R.drawable.memory_item,
                R.string.memory_item, R.string.perm_files, R.id.action_permissionLaunchFragment_to_memoryPermissionDialog)
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE ->
                listOf(R.drawable.memory_item, R.string.memory_item, R.string.perm_files, 0)
            Manifest.permission.BLUETOOTH_CONNECT ->
                listOf(R.drawable.nearby_devices_item, R.string.nearby_item, R.string.perm_nearby, 0)
            // Battery optimisation has no explanation text, only the activity mode dialog.
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS -> listOf(R.drawable.control_item,
                R.string.control_item, 0, R.id.action_permissionLaunchFragment_to_activityModeDialog)
            else -> listOf(R.drawable.control_item, R.string.notification_item, 0, 0)
        }
        holder.image.setImageResource(icon)
        holder.text.setText(label)
        // A 0 id leaves the text empty, because getString(0) would throw
        // Resources.NotFoundException.
        holder.description.text = if (description != 0) context.getString(description) else ""
        holder.status.setImageResource(if (item.granted) R.drawable.checkbox else R.drawable.uncheck)
        // The listener is set on every bind, so a recycled row never keeps the previous item's
        // dialog. A row with dialog 0 ignores taps.
        holder.itemView.setOnClickListener {
            if (dialog != 0) fragment.showDialogPermission(dialog)
        }
    }
}
