package in_s.plyask.tca

import android.app.Activity
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Telephony
import android.telephony.SmsManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import in_s.plyask.tca.servicework.services.BatteryService
import in_s.plyask.tca.servicework.services.CompassService
import in_s.plyask.tca.servicework.services.LocationService
import in_s.plyask.tca.web.WebViewInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.Executors

/** Location, compass, battery, SMS and contacts reach the page; Robolectric's shadows play the phone. */
@RunWith(RobolectricTestRunner::class)
class SensorsSmsTest {
    private val app get() = Host.app
    private lateinit var fragment: MainFragmentBase
    private val lastJs get() = shadowOf(fragment.webView).lastEvaluatedJavascript
    private val page get() = shadowOf(fragment.webView).getJavascriptInterface(app.getString(R.string.INTERFACE_NAME)) as WebViewInterface
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    /** What the content providers "sms" and "com.android.contacts" answer: columns and rows by authority. */
    class FakeProvider : ContentProvider() {
        override fun onCreate() = true
        // Rows are looked up by the URI's authority, so getValue throws for an authority no test
        // has filled. Each call builds a new cursor, so repeated queries see every row again.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            rows.getValue(uri.authority!!).let { (columns, data) -> MatrixCursor(columns).apply { data.forEach { addRow(it) } } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        // This map is shared by every provider instance. Robolectric creates the provider itself,
        // so each test fills its authority here before calling setupContentProvider.
        companion object { val rows = HashMap<String, Pair<Array<String>, List<Array<Any?>>>>() }
    }

    private fun idle(rounds: Int = 8) = repeat(rounds) { Host.idle(40) }

    /** The main screen as the app reaches it by itself on a phone whose user granted every permission. */
    @Before
    fun mainScreen() {
        Host.grantAll()
        Host.phone()
        // The phone's sensors, present before the compass starts.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        fragment = Host.mainFragment(Host.launch().get())
    }

    /** Runs the three services the main screen started, from the intents it started them with. */
    private fun startServices() = generateSequence { shadowOf(app).nextStartedService }.toList()
        .associateBy { it.component!!.className }.let { started ->
            listOf(LocationService::class.java, BatteryService::class.java, CompassService::class.java)
                .map { Robolectric.buildService(it, started.getValue(it.name)).create().startCommand(0, 1) }
        }

    /**
     * With a scale of 50, level 45 reads as 90% and level 10 as 20%.
     */
    private fun battery(level: Int, status: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, status))

    /** A phone lying flat; magnetic north along its y axis (top) or its x axis (right side). */
    private fun compass(northX: Float, northY: Float) {
        // Gravity lies along z only, so the phone is flat. A field of (0, 30, -40) gives azimuth
        // 0, and (30, 0, -40) gives 270.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
            sensors.getSensorList(Sensor.TYPE_ACCELEROMETER)[0], floatArrayOf(0f, 0f, 9.81f)).build())
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
            sensors.getSensorList(Sensor.TYPE_MAGNETIC_FIELD)[0], floatArrayOf(northX, northY, -40f)).build())
    }

    private fun fix(latitude: Double) =
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; longitude = 37.61; time = 1000 })

    /**
     * Idles first, since the page call is posted. Only the last evaluated script is visible, so a
     * later call hides an earlier one. The text between "name(" and ")" must parse as a single
     * JSON object.
     */
    private fun js(function: String): JsonObject {
        idle()
        assertTrue(lastJs, lastJs.startsWith("$function("))
        return JsonParser.parseString(lastJs.removePrefix("$function(").removeSuffix(")")).asJsonObject
    }

    @Test
    fun gpsFixIsStoredAndReachesThePageWithAzimuthAndBattery_stopEndsTracking() {
        val location = startServices()[0]
        battery(45, BatteryManager.BATTERY_STATUS_FULL)
        compass(0f, 30f)
        fix(55.75)
        val page = js("setGPScoords")
        assertEquals(55.75, page["latitude"].asDouble, 0.0)
        assertEquals(0f, page["azimuth"].asFloat, 0.01f)
        assertEquals(90f, page["stateBattery"].asJsonObject["batteryPct"].asFloat, 0f)
        assertTrue(page["stateBattery"].asJsonObject["isCharging"].asBoolean)
        // Polls up to 50 times, 40 ms apart (about 2 s). If nothing is stored it returns an empty
        // list, and single() fails.
        val stored = Executors.newSingleThreadExecutor().submit<List<String>> {
            repeat(50) { app.repository.getAllGpsCoordinates().let { if (it.isNotEmpty()) return@submit it.map { c -> c.location } }; Thread.sleep(40) }
            emptyList()
        }.get()
        assertEquals(55.75, JsonParser.parseString(stored.single()).asJsonObject["latitude"].asDouble, 0.0)

        // STOP in the notification: the service stops itself; once it is gone no GPS updates are asked for.
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(app.resources.getInteger(R.integer.NOTIFICATION_ID)).actions[0].actionIntent.send()
        idle()
        assertTrue(shadowOf(location.get()).isStoppedBySelf)
        // the app's exit button then sends the stop action too, also to a location service that never started
        val stop = Intent(app, LocationService::class.java).setAction(app.getString(R.string.ACTION_STOP_SERVICE))
        // startId 2 is a second command to the service that is already running.
        location.withIntent(stop).startCommand(0, 2)
        // A fresh service whose first and only command is the stop.
        Robolectric.buildService(LocationService::class.java, stop).create().startCommand(0, 1).destroy()
        location.destroy()
        idle() // the updates are removed when the service's scope completes, after its IO work is cancelled
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun compassReadingReachesThePage_batteryShowsInNextFix() {
        startServices()
        compass(30f, 0f) // north to the right: the phone's top points west
        assertEquals(270f, js("sendAzimuthMagnetic")["azimuth"].asFloat, 0.01f)
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING)
        fix(48.0)
        val state = js("setGPScoords")["stateBattery"].asJsonObject
        assertEquals(20f, state["batteryPct"].asFloat, 0f)
        assertFalse(state["isCharging"].asBoolean)
    }

    @Test
    fun pageSmsIsSent_itsStatusComesBackWithTheSameId() {
        val url = Uri.parse("http://127.0.0.1/android/sendSMS").buildUpon()
            .appendQueryParameter("body", """{"id":"7","number":"+79161234567","text":"<TC 1"}""").build()
        val response = Host.request(fragment.webView, url)!!
        idle()
        assertEquals("7", JsonParser.parseString(response.data.bufferedReader().readText()).asJsonObject["id"].asString)
        val sent = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("+79161234567", sent.destinationAddress)
        assertEquals("<TC 1", sent.text)

        // The radio's result comes back as the sent broadcast's result code.
        val sentBroadcast = shadowOf(sent.sentIntent).savedIntent
        for ((code, ok) in listOf(Activity.RESULT_OK to true, SmsManager.RESULT_ERROR_GENERIC_FAILURE to false)) {
            // The saved sent intent is replayed as an ordered broadcast, and its initial result
            // code plays the radio's answer. Both outcomes must still carry id 7.
            app.sendOrderedBroadcast(sentBroadcast, null, null, null, code, null, null)
            val status = js("sendStatusSMS")
            assertEquals("7", status["id"].asString)
            assertEquals(ok, status["status"].asBoolean)
        }
    }

    @Test
    fun incomingSmsReachesThePage_historyAnswersTheInbox() {
        // Type "1" is the inbox. Dates 1000 and 2000 lie in the past, and the third is 60 s after
        // the receive below.
        FakeProvider.rows["sms"] = arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.BODY, Telephony.Sms.TYPE) to listOf(
            arrayOf<Any?>("+7001", "1000", "<TC old", "1"),
            arrayOf<Any?>("+7002", "2000", "hello", "1"),
            arrayOf<Any?>("+7003", (System.currentTimeMillis() + 60_000).toString(), "<TC later", "1"))
        Robolectric.setupContentProvider(FakeProvider::class.java, "sms")

        // An SMS-DELIVER PDU from +79161234567, text in UCS-2.
        val text = "<TC here".toByteArray(Charsets.UTF_16BE)
        // The last header byte is text.size, so it follows the text: 8 characters give 16 bytes of
        // UTF-16BE.
        val pdu = byteArrayOf(0, 4, 11, 0x91.toByte(), 0x97.toByte(), 0x61, 0x21, 0x43, 0x65, 0xF7.toByte(), 0, 8,
            0x42, 0x21, 0x21, 0x21, 0x43, 0, 0, text.size.toByte()) + text
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
        val received = js("sendReceiveSMS")
        assertEquals("+79161234567", received["address"].asString)
        assertEquals("<TC here", received["body"].asString)

        // Only the app's messages (<TC...), and as new only those after the last receive.
        assertEquals(listOf("<TC old", "<TC later"), JsonParser.parseString(page.getAllSMS()).asJsonArray.map { it.asJsonObject["body"].asString })
        // +7003 is the only row dated after the receive above; "hello" is not an app message
        // anyway.
        assertEquals(listOf("+7003"), JsonParser.parseString(page.getNewSMS()).asJsonArray.map { it.asJsonObject["address"].asString })
    }

    @Test
    fun contactBookAnswersTheContacts() {
        FakeProvider.rows["com.android.contacts"] = arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER) to listOf(
            arrayOf<Any?>("Anna", "+7001"), arrayOf<Any?>("Boris", "+7002"))
        Robolectric.setupContentProvider(FakeProvider::class.java, "com.android.contacts")
        // Names and numbers come out in the provider's row order.
        assertEquals("""[{"name":"Anna","phoneNumber":"+7001"},{"name":"Boris","phoneNumber":"+7002"}]""", page.getContactBook())
    }
}
