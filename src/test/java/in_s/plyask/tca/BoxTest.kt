package in_s.plyask.tca

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import in_s.plyask.tca.connection.BoxConnection
import in_s.plyask.tca.connection.BoxConnectionListener
import in_s.plyask.tca.serial.FrameFromByteArray
import in_s.plyask.tca.serial.HdlcConnection
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket.Confirm
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket.Connect
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket.Disconnect
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket.Reject
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket.Rx
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket.Tx
import in_s.plyask.tca.serial.SerialSocket
import in_s.plyask.tca.serial.frameToHdlcPacket
import in_s.plyask.tca.serial.hdlcFrameConstructor
import in_s.plyask.tca.serial.server.ServerService
import in_s.plyask.tca.util.Constants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The box links: HDLC framing and ARQ, the Bluetooth and USB bridges, the page's connections. The
 * box's end is a peer HdlcConnection per address, driven over the shadows' streams.
 */
@RunWith(RobolectricTestRunner::class)
class BoxTest {
    private val app = Host.app

    @After
    fun stopUsbBridge() = SerialSocket.stopServer()

    private fun hex(b: ByteArray) = b.joinToString(" ") { "%02x".format(it) }
    /**
     * Null when no complete frame is found or the frame does not parse.
     */
    private fun decode(wire: ByteArray) = FrameFromByteArray().apply { putBytes(wire) }.getFrame()?.let { frameToHdlcPacket(it) }

    @Test
    fun framingWireBytesCrcAndShortFrames() {
        val a: Byte = 1
        // The wire layout is flag, address, control, data, two CRC bytes, flag. Tx(a, 1, 2) has
        // control 42: 2 in the top three bits, 1 in bits 1 to 3, and bit 0 clear as for an
        // I-frame.
        for ((packet, wire) in listOf(Connect(a) to "7e 01 0f c2 de 7e", Disconnect(a) to "7e 01 43 4b 96 7e",
                Confirm(a, 1) to "7e 01 21 07 72 7e", Reject(a, 2) to "7e 01 4d aa 58 7e",
                Tx(a, 0, 0, "hi".toByteArray()) to "7e 01 00 68 69 09 b8 7e", Tx(a, 1, 2, "A".toByteArray()) to "7e 01 42 41 04 7b 7e")) {
            assertEquals(wire, hex(hdlcFrameConstructor(packet)))
            // An I-frame comes back as Rx, seen from the peer: txId = N(R), rxId = N(S)
            val expected = if (packet is Tx) Rx(a, packet.rxId, packet.txId, packet.data) else packet
            assertEquals(expected.toString(), decode(hdlcFrameConstructor(packet)).toString())
        }
        // Flag and escape bytes in the data are escaped on the wire and restored
        val flags = byteArrayOf(0x7e, 0x7d, 0x20)
        assertEquals(flags.toList(), (decode(hdlcFrameConstructor(Tx(a, 0, 0, flags))) as Rx).data.toList())
        // A bad CRC is dropped, the next frame still comes out; a 3-byte frame gives nothing
        val bad = hdlcFrameConstructor(Confirm(a, 1)).also { it[3] = (it[3] + 1).toByte() }
        assertEquals(Confirm(a, 3), decode(bad + hdlcFrameConstructor(Confirm(a, 3))))
        val crc = com.quickbirdstudios.CRC16().apply { update(byteArrayOf(1)) }.value
        // An address followed by its own valid CRC, with no control byte, still gives nothing.
        assertNull(decode(byteArrayOf(0x7e, 1, (crc shr 8).toByte(), crc.toByte(), 0x7e)))
    }

    @Test
    fun boxConnectionReadsEveryFrameOfOneReadAndClosesAtEndOfStream() {
        val toApp = PipedOutputStream()
        val appIn = PipedInputStream(toApp)
        val closed = CountDownLatch(1)
        val conn = object : BoxConnection(object : BoxConnectionListener {
            override fun onConnect(boxConnection: BoxConnection) {}
            override fun onData(boxConnection: BoxConnection, data: ByteArray) {}
            override fun onError(boxConnection: BoxConnection, e: Exception) {}
            override fun onClose(boxConnection: BoxConnection) = closed.countDown()
        }) {
            override fun openInterface() = Pair<InputStream, java.io.OutputStream>(appIn, ByteArrayOutputStream())
            override fun closeInterface() = true
        }
        CoroutineScope(Dispatchers.IO).launch { conn.connect() }
        // Both frames go in one write, so a single read can carry both, and recv() must still
        // return each one.
        toApp.write(hdlcFrameConstructor(Connect(1)) + hdlcFrameConstructor(Confirm(1, 3)))
        runBlocking { withTimeout(5000) { assertEquals(Connect(1), conn.recv()); assertEquals(Confirm(1, 3), conn.recv()) } }
        // Closing the writer ends the read with end of stream, which must lead to onClose.
        toApp.close()
        assertTrue(closed.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun linkAcknowledgesRejectsOutOfOrderAndDeliversInOrder() {
        val (a, b) = HdlcConnection(1, 8) to HdlcConnection(1, 8)
        fun pass(packets: List<HdlcPacket>, to: HdlcConnection) = packets.flatMap { to.protoIn(decode(hdlcFrameConstructor(it))!!) }
        val (fromA, fromB) = a.getProtoOut() to b.getProtoOut()
        // Exchanging the opening frames connects both ends before data is sent.
        pass(fromA, b); pass(fromB, a)
        a.send("one".toByteArray()); a.send("two".toByteArray())
        val (tx0, tx1) = a.getProtoOut()
        // Tx 1 arriving before Tx 0 is rejected and not delivered.
        assertEquals(listOf(Reject(1, 1)), pass(listOf(tx1), b))
        // Sent in order, each frame is acknowledged with the next number expected, 1 and then 2.
        val acks = pass(listOf(tx0, tx1), b)
        assertEquals(listOf(Confirm(1, 1), Confirm(1, 2)), acks)
        pass(acks, a)
        assertEquals(listOf(Confirm(1, 0)), a.getProtoOut()) // both Tx released
        assertEquals(listOf("one", "two"), b.getRecv().map { String(it) })
    }

    /** The box: a peer HdlcConnection per address; answers what reply gives for the data it gets. */
    private class Box(input: InputStream, val write: (ByteArray) -> Unit, val reply: (String) -> String?) {
        val peers = ConcurrentHashMap<Byte, HdlcConnection>()
        val received = StringBuffer()

        init {
            // runCatching lets the thread end quietly when the shadows' streams break after the
            // test.
            thread(isDaemon = true) { runCatching {
                val frames = FrameFromByteArray()
                val buffer = ByteArray(1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) return@thread
                    frames.putBytes(buffer.copyOf(n))
                    generateSequence { frames.getFrame() }.forEach { frame ->
                        val peer = peers.getOrPut(frame._address) { HdlcConnection(frame._address, 8) }
                        // getProtoOut() runs before protoIn(), so frames already pending go out
                        // ahead of the answers to this frame. An unparsable frame is skipped.
                        send(peer.getProtoOut() + peer.protoIn(frameToHdlcPacket(frame) ?: return@forEach))
                        for (data in peer.getRecv().map { String(it) }) {
                            received.append(data)
                            // An answer is sent on the same peer link and flushed at once.
                            reply(data)?.let { peer.send(it.toByteArray()); send(peer.getProtoOut()) }
                        }
                    }
                }
            } }
        }

        /**
         * The lock keeps each batch of frames whole on the stream.
         */
        fun send(packets: List<HdlcPacket>) = synchronized(this) { packets.forEach { write(hdlcFrameConstructor(it)) } }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // There is a 20 second deadline; the main looper is idled each round so that posted work
        // can run.
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(what, System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Writes [ask] until the client reads [answer] (another local client of the bridge may take a reply). */
    private fun exchange(client: Socket, ask: String, answer: String) {
        // The timeout returns an empty read to the loop, so ask is written again.
        client.soTimeout = 1500
        val got = StringBuilder()
        waitFor("$answer back") {
            client.getOutputStream().write(ask.toByteArray())
            val buffer = ByteArray(256)
            try { got.append(String(buffer, 0, client.getInputStream().read(buffer))) } catch (e: SocketTimeoutException) {}
            got.contains(answer)
        }
    }

    @Test
    fun bluetoothScreenQueuesDeviceAndServerServiceBridgesTheBox() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("Box")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))

        val activity = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        Host.idle()
        val row = activity.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Box", row.findViewById<TextView>(R.id.content).text)
        row.performClick()
        // The click queues the bonded device for ServerService.
        assertEquals(listOf(device), ServerService.getBdToConnect().toList())

        val service = Robolectric.buildService(ServerService::class.java).create().startCommand(0, 1)
        // The box reads what the app writes to this socket and feeds the app's input.
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
        val box = Box(socket.outputStreamSink, { socket.inputStreamFeeder.write(it) }) { if (it.contains("hello")) "world" else null }
        // The box waits until one of its peers has connected.
        waitFor("box link up") { box.peers.values.any { it.connected } }
        val port = app.resources.getInteger(R.integer.server_serivce_port)
        // clients that close at once end quietly: no crash report, and the next client is served
        repeat(20) { Socket("127.0.0.1", port).close() }
        val client = Socket("127.0.0.1", port)
        exchange(client, "hello", "world")
        assertTrue(box.received.contains("hello"))
        assertFalse(box.received.contains("qwe")) // no built-in test client's bytes reach the box
        // No activity with the log-sending action may have been started.
        assertFalse(generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == "in_s.plyask.tca.SEND_LOG" })
        service.destroy()
        // the port is freed and its clients are closed (the stream ends, no read timeout), quietly
        assertFalse(runCatching { client.getInputStream().readBytes() }.exceptionOrNull() is SocketTimeoutException)
        // Once the service is destroyed, connecting to the port must fail.
        assertTrue(runCatching { Socket("127.0.0.1", port) }.isFailure)
        // The pause gives a late log-sending activity time to start before the check.
        Thread.sleep(500)
        assertFalse(generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == "in_s.plyask.tca.SEND_LOG" })
    }

    /** A USB serial chip (bulk IN/OUT, 1-byte packets) attached and granted, reached through MainActivity. */
    private fun usbBox(reply: (String) -> String?): Pair<Box, WebView> {
        Host.grantAll()
        Host.phone()
        val activity = Host.launch().get()
        val usbInterface = UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
            // Endpoint 0x81 has the IN direction bit set and 0x02 is OUT; both allow 1-byte
            // packets.
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0)))
        }
        val config = UsbConfiguration(1, "c", 0, 50).apply { setInterfaces(arrayOf(usbInterface)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "Box", "1.0",
            arrayOf(config), "1", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "1"
            })
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        // The grant arrives as the broadcast the app listens for, with the permission marked
        // granted.
        app.sendBroadcast(Intent(Constants.getResourceString(R.string.INTENT_ACTION_GRANT_USB, "in_s.plyask.tca.customer"))
            .setPackage(app.packageName).putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        var connection: UsbDeviceConnection? = null
        waitFor("serial port opened") {
            // The serial connection is private and read by reflection. Writing an empty array
            // succeeds only once the connection is open.
            connection = ReflectionHelpers.getField<Any?>(activity, "usbSerialPort")?.let { ReflectionHelpers.getField(it, "connection") }
            connection != null && runCatching { shadowOf(connection).writeIncomingData(ByteArray(0)) }.isSuccess
        }
        // The loopback bridge is started directly so clients can reach the box.
        ServerService.startServer()
        val usb = shadowOf(connection!!)
        return Box(usb.outgoingDataStream, { usb.writeIncomingData(it) }, reply) to activity.findViewById(R.id.webMap)
    }

    @Test
    fun usbSerialPortBridgesLoopbackClientsToTheBox() {
        val (box, _) = usbBox { if (it.contains("ping")) "pong" else null }
        Socket("127.0.0.1", 9090).use { exchange(it, "ping", "pong") }
        assertTrue(box.received.contains("ping"))
    }

    @Test
    fun pageConnectionsEmitAndAckThroughTheBridge() {
        val (box, webView) = usbBox { if (it.contains("\"ev\":\"ask\"")) "answer\n" else null }
        fun page(route: String, body: String): String {
            val uri = Uri.parse("http://127.0.0.1:8080/android/$route?body=" + Uri.encode(body))
            val response = Host.request(webView, uri)
            return response!!.data.readBytes().decodeToString()
        }
        // Later calls address the connection by the UUID from this reply.
        val uuid = Regex("\"uuid\":\"([-0-9a-f]+)\"").find(page("createConnection", "{\"host\":\"127.0.0.1\",\"port\":9090}"))!!.groupValues[1]
        val hello = "{\"uuid\":\"$uuid\",\"ev\":\"hello\",\"data\":\"1\"}"
        assertEquals("{\"operation\":\"emitConnection\",\"status\":true}", page("emitConnection", hello))
        // The box answers "answer\n" to the ask; the ack carries it without the newline.
        assertEquals("{\"data\":\"answer\"}", page("emitWithAckConnection", "{\"uuid\":\"$uuid\",\"ev\":\"ask\",\"data\":\"2\"}"))
        // An emit reaches the box as {"ev":..,"data":..} followed by a newline.
        assertTrue(box.received.contains("{\"ev\":\"hello\",\"data\":\"1\"}\n"))
        assertEquals("{\"operation\":\"closeConnection\",\"status\":true}", page("closeConnection", "{\"uuid\":\"$uuid\"}"))
        // After close, the same UUID is unknown and the emit fails.
        assertTrue(page("emitConnection", hello).contains("\"status\":false")) // unknown UUID
    }
}
