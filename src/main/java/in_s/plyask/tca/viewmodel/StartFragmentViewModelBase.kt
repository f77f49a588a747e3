/*
 * Sets up first-run state from shared preferences: it checks whether a map config exists, writes a
 * default config as JSON, and creates a store folder with four fixed subfolders under a given
 * storage path. Folders are made with java.io.File on API 30 and up, or when SD loading is off.
 * Otherwise they are made through a DocumentFile tree whose URI comes from the SD-card JSON stored
 * in preferences. createDefaultStoreField makes the store folder first and then calls
 * createDefaultInsideDataStoreField for the subfolders. getIntegrityFolder checks the same
 * subfolder list.
 */
package in_s.plyask.tca.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import com.google.gson.Gson
import in_s.plyask.tca.R
import in_s.plyask.tca.data.SdCardData
import in_s.plyask.tca.data.webview.MapSettings
import in_s.plyask.tca.util.Constants
import in_s.plyask.tca.util.Constants.getResourceString
import in_s.plyask.tca.util.SharedPreferencesHandler.setLastTimeSendSMS
import in_s.plyask.tca.util.SharedPreferencesHandler.setMapPreference
import in_s.plyask.tca.util.SharedPreferencesHandler.setMapsFolder
import in_s.plyask.tca.util.SharedPreferencesHandler.sharedMapLoadPreference
import in_s.plyask.tca.util.SharedPreferencesHandler.sharedSdLoad
import in_s.plyask.tca.util.SharedPreferencesHandler.sharedStringPreferenceMap
import in_s.plyask.tca.util.VersionApiUtil.moreEqualApiR
import java.io.File

open class StartFragmentViewModelBase(
    application: Application
) : AndroidViewModel(application) {

    private val application = application

    /**
     * Must be set before any SD-card folder creation, or the lateinit access throws.
     */
    lateinit var context: Context

    private val mTag = "StartFragmentViewModel"

    /**
     * Subfolder names used both when creating the store contents and when checking them in
     * getIntegrityFolder, so editing this list changes both.
     */
    private val listDefaultFolders = arrayListOf("d", "hgt", "s", "v")

    fun rewritePathStart(path: String) {
        Log.d(mTag, path)
        setMapsFolder(path)
    }

    /**
     * True only when neither the map preference nor the map load preference equals
     * Constants.defaultName; if reading either one throws, the error is logged and false is
     * returned.
     */
    fun checkConfigMap(): Boolean {
        var returnRes = false
        try {
            returnRes = sharedStringPreferenceMap != Constants.defaultName && sharedMapLoadPreference != Constants.defaultName
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(mTag, "Конфига нет")
        }
        return returnRes
    }

    /**
     * The last SMS send time is reset to "0" along with the default config.
     */
    fun createDefaultConfig() {
        setLastTimeSendSMS("0")
        setMapPreference(formingDefaultConfig())
    }

    fun getSaveFolder(path: String): Boolean {
        val file = File(path)
        return file.exists()
    }

    /**
     * Returns true only if path exists and every listed subfolder exists under it; for path "/x",
     * the folders "/x/d", "/x/hgt", "/x/s" and "/x/v" must all exist, and the check stops at the
     * first missing one.
     */
    fun getIntegrityFolder(path: String): Boolean {
        val folder = File(path)
        if (folder.exists()) {
            for (folderName in listDefaultFolders) {
                val pathToCheck = "$path/$folderName"
                if (!File(pathToCheck).exists()) {
                    return false
                }
            }
        } else return false
        return true
    }

    fun createDefaultStoreField(loadStorage: String, sdLoad: Boolean) {
        try {
            // The SD branch is taken only below API 30 with sdLoad true; in every other case the
            // store folder is made directly from the file path.
            if (checkVersionApi30() || !sdLoad) {
                File("$loadStorage/${getResourceString(R.string.store_default)}").mkdir()
            } else {

                val pathSdLoad = getSharedSdLoadUri()

                // When the saved URI is empty or the default name, no store folder is created, but
                // the subfolder step below still runs.
                if (pathSdLoad != Constants.defaultName && pathSdLoad != "") {
                    val treeRoot = DocumentFile.fromTreeUri(context, Uri.parse(pathSdLoad))
                    // A null tree makes the !! throw; the catch below then only prints it, and the
                    // subfolder step is skipped.
                    treeRoot!!.createDirectory(getResourceString(R.string.store_default))
                }
            }
            // Subfolders are created after the store folder so that they have a parent.
            createDefaultInsideDataStoreField(loadStorage, sdLoad)
        } catch (e: Exception) {
            // Any failure here, including one in the subfolder step, is printed and swallowed, and
            // the caller isn't told.
            e.printStackTrace()
        }
    }

    /**
     * Creates each missing subfolder inside the store folder and leaves existing ones untouched.
     */
    fun createDefaultInsideDataStoreField(loadStorage: String, sdLoad: Boolean) {

        val defaultStoreFile = "$loadStorage/${getResourceString(R.string.store_default)}"
        val defaultFontFile = File("$defaultStoreFile/_fonts.zip").exists()
        val defaultIconsFile = File("$defaultStoreFile/_icons.zip").exists()

        if (checkVersionApi30() || !sdLoad) {
            for (folderName in listDefaultFolders) {
                if (!File("$loadStorage/${getResourceString(R.string.store_default)}/$folderName").exists())
                    File("$loadStorage/${getResourceString(R.string.store_default)}/$folderName").mkdir()
            }
        } else {
            // On the SD card, folders are created through the granted document tree
            val pathSdLoad = getSharedSdLoadUri()

            if (pathSdLoad != Constants.defaultName && pathSdLoad != "") {
                for (folderName in listDefaultFolders) {
                    // The tree and store folder are looked up again on each pass; a missing store
                    // folder makes storeFolder null and the !! throws.
                    val treeRoot = DocumentFile.fromTreeUri(context, Uri.parse(pathSdLoad))!!
                    val storeFolder = treeRoot.findFile(getResourceString(R.string.store_default))
                    // Existence is tested through the loadStorage file path, while creation goes
                    // through the document tree.
                    if (!File("$loadStorage/${getResourceString(R.string.store_default)}/$folderName").exists())
                        storeFolder!!.createDirectory(folderName)
                }
            }
        }
    }

    //Разбить на методы создание папок!

    private fun checkVersionApi30(): Boolean {
        return moreEqualApiR()
    }

    /**
     * Parses the SD-card preference JSON as SdCardData and returns its pathStorage. It returns an
     * empty string when the preference equals Constants.defaultName or when parsing fails.
     */
    val sharedSdLoadPath: String get() {
        var pathSdLoad = ""
        try {
            if (sharedSdLoad != Constants.defaultName) {
                pathSdLoad = Gson().fromJson(sharedSdLoad, SdCardData::class.java).pathStorage
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return pathSdLoad
    }

    /**
     * Same rule as sharedSdLoadPath, but returns the tree URI used for DocumentFile access.
     */
    private fun getSharedSdLoadUri(): String {
        var pathSdLoad = ""
        try {
            if (sharedSdLoad != Constants.defaultName) {
                pathSdLoad = Gson().fromJson(sharedSdLoad, SdCardData::class.java).sdUri
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return pathSdLoad
    }

    /**
     * Fills the map settings with fixed default values plus the current map load preference, then
     * serializes them to JSON with Gson.
     */
    private fun formingDefaultConfig(): String {
        val mapConfigFlawor = MapSettings.MapConfigFlawor(
            "horizontal", true, false, true,
            false, false, false, "", 2.0,
            listOf(0.0, 0.0),
            0.0, 0.0, false, sharedMapLoadPreference
        )
        return Gson().toJson(mapConfigFlawor)
    }

    fun createInsideFolder() {
    }
}
