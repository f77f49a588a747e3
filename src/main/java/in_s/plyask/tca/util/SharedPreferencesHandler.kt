/*
 * Keeps string settings in one SharedPreferences instance: folder paths, a map configuration, the
 * SD card root and the last SMS send time. Every setter goes through writeSharedString and every
 * getter through getSharedString. The SD card root is kept as a JSON string that Gson decodes into
 * SdCardData to read its path or URI. sharedPreferences must be assigned before any call, or the
 * lateinit field throws.
 */
package in_s.plyask.tca.util

import android.content.SharedPreferences
import com.google.gson.Gson
import in_s.plyask.tca.R
import in_s.plyask.tca.data.SdCardData

/**
 * Holds no state of its own until sharedPreferences is set; any read or write before that throws
 * UninitializedPropertyAccessException from the lateinit field.
 */
object SharedPreferencesHandler {
    lateinit var sharedPreferences: SharedPreferences

    fun getSharedString(name: String): String {
        sharedPreferences.getString(name, Constants.defaultName).toString()
        // getString returns the default when the key is absent, and throws ClassCastException when
        // the key holds a non-String value.
        return try {
            sharedPreferences.getString(name, Constants.defaultName).toString()
        } catch (e: Exception) {
            // Any read failure becomes a plain Exception naming the key, and the original cause is
            // dropped.
            throw Exception("$name not set")
        }
    }

    fun writeSharedString(name: String, data: String) {
        val editor = sharedPreferences.edit()
        editor.putString(name, data)
        // commit writes synchronously on the calling thread, and its success flag is not checked.
        editor.commit()
    }


    fun setMapsFolder(path: String) {
        writeSharedString(PREFERENCE_LOAD_FOLDER, path)
    }

    fun setLastTimeSendSMS(data: String) {
        writeSharedString(Constants.getResourceString(R.string.LAST_TIME_SEND_SMS), data)
    }

    fun setMapPreference(config: String) {
        writeSharedString(PREFERENCE_MAP, config)
    }

    fun setSdLoadRoot(data: String) {
        writeSharedString(Constants.getResourceString(R.string.SD_LOAD_ROOT), data)
    }

    val sharedSdLoadPath: String get() {
        // The stored JSON is parsed again on every access, and nothing is cached.
        val sdCardData = Gson().fromJson(getSharedSdLoad(), SdCardData::class.java)
        return sdCardData.pathStorage
    }

    val sharedSdLoadURI: String get() {
        val sdCardData = Gson().fromJson(getSharedSdLoad(), SdCardData::class.java)
        return sdCardData.sdUri
    }


    fun getSharedMapLoadPreference(): String = getSharedString(Constants.getResourceString(R.string.PREFERENCE_LOAD_FOLDER))

    val sharedStringPreferenceMap: String get() = getSharedString(Constants.getResourceString(R.string.PREFERENCE_MAP))

    fun getSharedSdLoad(): String = getSharedString(Constants.getResourceString(R.string.SD_LOAD_ROOT))

    fun getSharedLastTimeSendSms(): String = getSharedString(Constants.getResourceString(R.string.LAST_TIME_SEND_SMS))

    val sharedMapLoadPreference: String @JvmName("sharedMapLoadPreference") get() = getSharedMapLoadPreference()
    val sharedSdLoad: String @JvmName("sharedSdLoad") get() = getSharedSdLoad()
    var sdLoadRoot: String get() = getSharedSdLoad()
        /**
         * The default setter name setSdLoadRoot would clash with the existing function of that
         * name, so the setter gets its own JVM name.
         */
        @JvmName("sdLoadRoot") set(value) = setSdLoadRoot(value)
    var lastTimeSendSMS: String get() = getSharedLastTimeSendSms()
        @JvmName("lastTimeSendSMS") set(value) = setLastTimeSendSMS(value)

    /**
     * These two keys are literal strings, while the other keys come from string resources.
     */
    private val PREFERENCE_LOAD_FOLDER = "PREFERENCE_STORAGE_MAP"
    private val PREFERENCE_MAP = "PREFERENCE_MAP"
}
