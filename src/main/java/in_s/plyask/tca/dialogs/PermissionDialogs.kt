package in_s.plyask.tca.dialogs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View

import androidx.fragment.app.DialogFragment

import in_s.plyask.tca.R
import in_s.plyask.tca.util.checkAllPermissions
import in_s.plyask.tca.util.permissionListAllVersion

/**
 * Dialog destinations of the nav graph: each explains a permission and its settings_button opens
 * the system screen where the user grants it.
 */
open class PermissionSettingsDialog(layout: Int, private val settingsAction: String) : DialogFragment(layout) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.settings_button).setOnClickListener {
            // The package URI points the settings screen at this app rather than at a list of all
            // apps.
            startActivity(Intent(settingsAction, Uri.fromParts("package", requireContext().packageName, null)))
        }
    }
}

/**
 * Shown over the start and main screens while a runtime permission is missing; the screen below
 * stays started, so this dialog checks again on every return and closes itself once all are granted.
 */
class PermissionsDialog : PermissionSettingsDialog(R.layout.fragment_permissions_dialog, Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {
    init {
        isCancelable = false
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so coming back from settings with everything granted closes the
        // dialog.
        if (checkAllPermissions(requireContext(), permissionListAllVersion)) dismiss()
    }
}

// Location "allow all the time" is only granted in the app's settings.
class GeoPermissionDialog : PermissionSettingsDialog(R.layout.fragment_geo_permission_dialog, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)

/**
 * This settings action also takes this app's package URI.
 */
class MemoryPermissionDialog : PermissionSettingsDialog(R.layout.fragment_memory_permission_dialog, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)

class ActivityModeDialog : PermissionSettingsDialog(R.layout.fragment_activity_permission_dialog, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
