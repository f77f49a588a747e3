/*
 * Hosts the navigation UI and turns attached USB devices into serial ports for the rest of the
 * app. onCreate stores resources and preferences in static holders and registers usbReceiver. It
 * then asks UsbManager for permission on the device carried by the launch intent and on every
 * attached device. Each permission result comes back as a broadcast to usbReceiver, which opens a
 * granted device on a new thread and passes it to SerialSocket.addSerialPort. onCreate also starts
 * ServerService in the foreground, and onNewIntent repeats the permission request for devices
 * delivered later.
 */
package in_s.plyask.tca

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import com.felhr.usbserial.UsbSerialDevice
import in_s.plyask.tca.databinding.ActivityMainBinding
import in_s.plyask.tca.serial.SerialSocket
import in_s.plyask.tca.serial.server.ServerService
import in_s.plyask.tca.util.Constants
import in_s.plyask.tca.util.SharedPreferencesHandler
import in_s.plyask.tca.util.VersionApiUtil
import in_s.plyask.tca.util.registerReceiverWithVersion

class MainActivity : AppCompatActivity() {
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: ActivityMainBinding
    private val permission = Manifest.permission.READ_SMS
    private val requestCode = 1
    private val mTag: String = "MainActivity"
    /**
     * Holds the serial device opened last; each granted device overwrites it, so only the latest
     * one stays referenced here.
     */
    private var usbSerialPort: UsbSerialDevice? = null
    var locationManager: LocationManager? = null
    var isGPSEnabled = false
    private var speed = 0.0
    var currentSpeed = 0.0
    var kmphSpeed = 0.0

    //========================================================================
    //  БЛОК ОБРАБОТЫ USB ПРИЕМНИКА

    private val usbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Handles each USB permission result sent through usbPermissionIntent and only logs any
        // other action. The device and the granted flag are extras that the system adds to the
        // broadcast.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (Constants.getResourceString(R.string.INTENT_ACTION_GRANT_USB, "in_s.plyask.tca.customer") == action) {
                synchronized(this) {
                    val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            Log.d(mTag, "Broadcast Receive")
                            // Opening the connection runs on a fresh thread so that USB setup does
                            // not block the main thread that delivers broadcasts.
                            Thread {
                                openUsbSerialDevice(device)
                            }.start()
                        } else {
                            Log.d(mTag, "onCreate Device is null")
                        }
                    } else {
                        Log.d(mTag, "permission denied for device $device")
                    }
                }
            } else {
                Log.d(mTag, "Don`t action")
            }
        }
    }
    //  КОНЕЦ БЛОКА ПРИЕМНИКА
    //===============================================================

    private val onBackPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            // Consumes every back press: the callback is enabled from the start and only logs, so
            // back neither pops the navigation stack nor finishes the activity.
            override fun handleOnBackPressed() {
                Log.d(mTag, "Нажатие на кнопку назад")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //получаем и заносим ресурс в статический класс
        Constants.resources = resources
        //заносим настройки приложения в статический класс
        SharedPreferencesHandler.sharedPreferences = getSharedPreferences(
            Constants.getResourceString(R.string.PREFERENCE_NAME, "in_s.plyask.tca.customer"),
            MODE_PRIVATE
        )

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)


        // The graph's start destination becomes the only top-level destination, no drawer is set,
        // and the fallback returns false so that onSupportNavigateUp hands over to super.
        val navGraph = findNavController(R.id.nav_host_fragment_content_main).graph
        appBarConfiguration = AppBarConfiguration.Builder(navGraph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                false
            }
            .build()

        // Регистрация приемника
        val filter = IntentFilter(Constants.getResourceString(R.string.INTENT_ACTION_GRANT_USB, "in_s.plyask.tca.customer"))
        // Registration comes before the permission requests below, so a result for a device found
        // during onCreate can reach usbReceiver.
        registerReceiverWithVersion(this, usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        // подключение USB
        // Covers launch by a USB-attached intent that carries the device in its extras.
        handleIntent(intent) //Пробуем вызвать интент, если USB подключен изначально при запуске
        // Requests permission for every device already attached, so devices present before launch
        // are picked up even when the launch intent carries none.
        connectUsb(null)
        // The box bridges (Bluetooth, and the USB serial ports' server on 9090) live in ServerService.
        startForegroundService(Intent(this, ServerService::class.java))
        //регистрация для обработки нажатия кнопки "назад"

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    override fun onDestroy() {
        // Unregistered before super, pairing the registration made in onCreate.
        unregisterReceiver(usbReceiver)
        super.onDestroy()
    }

    /**
     * true keeps the display on and false lets it time out again; each branch sets both the window
     * flag and the root layout's keepScreenOn.
     */
    fun setScreenMode(flag: Boolean) {
        if (flag) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            binding.appMainLayout.keepScreenOn = true
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            binding.appMainLayout.keepScreenOn = false
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_main)
        // Tries the navigation controller first and falls back to the default handling when it
        // cannot go up.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    override fun onNewIntent(intent: Intent?) {
        // A device delivered in a later intent gets its permission request before super runs.
        handleIntent(intent!!)
        super.onNewIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        if (device != null) {
            connectUsb(device)
        }
    }

    /**
     * Request code 0 and FLAG_UPDATE_CURRENT make every call yield the same broadcast
     * PendingIntent, so one intent serves all devices and the result's extras name the device.
     */
    private fun usbPermissionIntent(): PendingIntent {
        // From API 31 a mutability flag is required, and FLAG_MUTABLE lets the system add
        // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, which usbReceiver reads.
        return if (VersionApiUtil.moreEqualApiS()) { //переменная только для сборок версии 31.
            PendingIntent.getBroadcast(
                this@MainActivity,
                0,
                Intent(Constants.getResourceString(R.string.INTENT_ACTION_GRANT_USB, "in_s.plyask.tca.customer")),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getBroadcast(
                this@MainActivity,
                0,
                Intent(Constants.getResourceString(R.string.INTENT_ACTION_GRANT_USB, "in_s.plyask.tca.customer")),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    /**
     * With a device, only that device is asked for; with null, each entry in deviceList is, so
     * three attached devices give three requests.
     */
    private fun connectUsb(device: UsbDevice?) {
        val usbManager: UsbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        if (device != null) {
            usbManager.requestPermission(device, usbPermissionIntent())
        } else {
            for (attachedDevice in usbManager.deviceList.values) {
                usbManager.requestPermission(attachedDevice, usbPermissionIntent())
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun openUsbSerialDevice(device: UsbDevice) {
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        // A null connection ends the method silently, with no log.
        val usbDeviceConnection = usbManager.openDevice(device) ?: return

        try {
            // If this yields null, the !! below throws and the catch only logs, so no port is
            // added.
            usbSerialPort = UsbSerialDevice.createUsbSerialDevice(device, usbDeviceConnection)
            // Открываем подключения для обмена серийным СОМ портом
            SerialSocket.addSerialPort(usbSerialPort!!)
        } catch (e: Exception) {
            Log.d(mTag, "Error create usb device")
            Log.d(mTag, e.toString())
        }
    }
}
