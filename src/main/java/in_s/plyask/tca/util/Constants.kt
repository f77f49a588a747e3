package in_s.plyask.tca.util

import android.content.res.Resources
import in_s.plyask.tca.R

/**
 * Set from MainActivity (and TcaApp) before use; nothing here reads resources while the object is
 * initialised, so the first touch may be the assignment of resources.
 */
object Constants {
    const val ALERT_downloadFile = "downloadFile"
    const val ERROR = "ERROR"
    const val SUCCESS = "SUCCESS"

    /**
     * Must be assigned before any getter runs; otherwise lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var resources: Resources

    // Stored in a preference when nothing was set; must never equal a real path or config.
    val defaultName: String
        get() = resources.getString(R.string.default_name)

    // Name of the map store folder, the same text every saved path ends with.
    val defaultFolder: String
        get() = resources.getString(R.string.store_default)

    fun getResourceString(id: Int): String = resources.getString(id)

    // Android format arguments, e.g. the application id for a "%1$s" in the string.
    fun getResourceString(id: Int, vararg formatArgs: Any): String = resources.getString(id, *formatArgs)

    /**
     * An unknown id throws Resources.NotFoundException.
     */
    fun getResourceInt(id: Int): Int = resources.getInteger(id)
}
