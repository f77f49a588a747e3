/*
 * Application class that builds the process-wide shared objects and installs a crash handler. The
 * singleton instance, resources, shared preferences and log sink are set in onCreate, so code that
 * uses them depends on that having run. The database, HTTP client and repository are built lazily
 * on first use and then reused. Shared flows and LiveData holders carry azimuth, battery, location
 * and SMS values, and service lifecycle states, between components. An uncaught exception on any
 * thread becomes a report string that is handed to the crash screen before the process is killed.
 */
package in_s.plyask.tca

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.room.Room

import in_s.plyask.tca.data.device.BatteryData
import in_s.plyask.tca.database.DataBase
import in_s.plyask.tca.openapi.SmsMessage
import in_s.plyask.tca.openapi.StatusSMS
import in_s.plyask.tca.util.Constants
import in_s.plyask.tca.util.ISystemLog
import in_s.plyask.tca.util.LogEvent
import in_s.plyask.tca.util.SharedPreferencesHandler
import in_s.plyask.tca.util.SystemLog

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class TcaApp : Application() {
    companion object {
        /**
         * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var instance: TcaApp
            @JvmName("instance") get
            private set

        fun getInstance(): TcaApp {
            return instance
        }
    }

    val locationServiceLifecycleState: MutableLiveData<Lifecycle.State> by lazy {
        MutableLiveData<Lifecycle.State>()
    }
    val batteryServiceLifecycleState: MutableLiveData<Lifecycle.State> by lazy {
        MutableLiveData<Lifecycle.State>()
    }
    val compassServiceLifecycleState: MutableLiveData<Lifecycle.State> by lazy {
        MutableLiveData<Lifecycle.State>()
    }

    /**
     * replay = 1 gives each new collector the latest azimuth. DROP_OLDEST means an emit never
     * suspends and a newer value replaces an unread one.
     */
    val flowAzimuth = MutableSharedFlow<Float>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val flowBatteryData = MutableSharedFlow<BatteryData>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * With SUSPEND, emit waits while a subscriber has not yet taken the replayed value; with no
     * subscribers it just replaces the replayed value.
     */
    val flowLocation = MutableSharedFlow<Location>(
        replay = 1,
        onBufferOverflow = BufferOverflow.SUSPEND
    )
    val flowSmsMessage = MutableSharedFlow<SmsMessage>(
        replay = 1,
        onBufferOverflow = BufferOverflow.SUSPEND
    )
    val flowSmsStatus = MutableSharedFlow<StatusSMS>(
        replay = 1,
        onBufferOverflow = BufferOverflow.SUSPEND
    )

    /**
     * Built on first access under the name "TcaDB". The destructive fallback drops and recreates
     * tables when the schema version changes without a migration, so stored rows are lost.
     */
    private val mDataBase by lazy {
        Room.databaseBuilder(
            this,
            DataBase::class.java, "TcaDB"
        )
            .fallbackToDestructiveMigration()
            .build()
    }

    private val mHttpClient by lazy {
        HttpClient(CIO)
    }

    /**
     * The repository is created over the same lazy database, so all callers share one DataBase.
     */
    private val mRepository by lazy {
        Repository(mDataBase)
    }

    fun getHttpClient() = mHttpClient
    fun getDataBase() = mDataBase

    fun getRepository() = mRepository
    /**
     * Same object as getRepository(); the JvmName gives Java callers the plain name repository().
     */
    val repository: Repository @JvmName("repository") get() = mRepository

    override fun onCreate() {
        super.onCreate()
        // Installed before anything else in onCreate, so failures in the setup steps below are
        // also reported.
        Thread.setDefaultUncaughtExceptionHandler(handleUncaughtException)
        instance = this
        // Every process start passes here (services and workers may run without MainActivity).
        Constants.resources = resources
        // Constants.resources must be set first, because getResourceString reads it to get the
        // preference file name, with the given default as a fallback.
        SharedPreferencesHandler.sharedPreferences = getSharedPreferences(
            Constants.getResourceString(R.string.PREFERENCE_NAME, "in_s.plyask.tca.customer"), MODE_PRIVATE)
        SystemLog.setSystemLog(object : ISystemLog {
            override fun getError(error: LogEvent.LogError) { Log.e("SystemLog", error.toString(), error.error) }
            override fun getEvent(event: LogEvent.LogDebug) { Log.d("SystemLog", event.toString()) }
        })
    }

    // Opens the crash report screen with the collected log, then ends the process, whose crashed
    // thread (often the main one) can run nothing more
    private val handleUncaughtException =
        Thread.UncaughtExceptionHandler { thread, e ->
            e.printStackTrace()
            Intent().apply {
                action = "in_s.plyask.tca.SEND_LOG"
                // The handler runs with the Application context, which has no task of its own, so
                // starting an activity needs NEW_TASK.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // This key matches the one SendLog reads in onCreate.
                putExtra("in_s.plyask.tca.thrownexception", getLogString(e))
            }.also {
                startActivity(it)
            }
            android.os.Process.killProcess(android.os.Process.myPid())
        }

    private fun getLogString(throwable: Throwable): String? {
        val packageInfo: PackageInfo? = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        // For example, manufacturer "Google" and model "Pixel 7" give "Google Pixel 7", while a
        // model that already starts with the manufacturer name is used as it is.
        val prependManufacturer = !model.startsWith(manufacturer)
        val deviceName = if (prependManufacturer) Build.MANUFACTURER + " " + model else model
        // trimIndent strips the shared leading spaces, so each header line starts with its label.
        // A missing package info shows "(null)" as the version.
        val header = try {
            """
            Android version | ${Build.VERSION.SDK_INT}
            Device | $deviceName
            App version | ${packageInfo?.versionCode ?: "(null)"}
            Exception | $throwable
            """.trimIndent()
        } catch (e: Exception) {
            e.printStackTrace()
            // If building the header throws, no report is produced and null is returned.
            return null
        }
        return header + stackTraceToString(throwable)
    }

    private fun stackTraceToString(throwable: Throwable): String {
        // Trace elements are added in the order they occur, each on its own line after the text
        // built so far. Suppressed exceptions and their frames follow, and the cause chain is
        // added last.
        var retString = "\n\nStack Trace |$throwable"
        try {
            //Get the stack trace
            val trace = throwable.stackTrace
            for (traceElement in trace) retString =
                "\n                $retString\n                $traceElement\n                "
            //Get any suppressed exceptions
            val suppressedExceptions = throwable.suppressed
            //If there are any add them to the message
            if (suppressedExceptions.isNotEmpty()) {
                retString += "\nSuppressed |"
                for (e in suppressedExceptions) {
                    retString = "\n                    $retString\n                    $e\n                    "
                    for (element in e.stackTrace) retString =
                        "\n                        $retString\n                        $element\n                        "
                }
            }
            //Get the cause of the exception if any
            if (throwable.cause != null) {
                retString += "\nCaused By:"
                // The cause is handled by recursion, so each deeper cause adds its own "Caused
                // By:" section after the previous one.
                retString += stackTraceToString(throwable.cause!!)
            }
        } catch (e: Exception) {
            // Anything thrown while building the text is printed, and the partial string built so
            // far is still returned.
            e.printStackTrace()
        }
        return retString
    }
}
