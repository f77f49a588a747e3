/*
 * Runs a foreground service that bridges loopback TCP clients and Bluetooth box connections
 * through one shared HdlcConnection. Bytes a client sends go into the HdlcConnection, and its
 * queued outgoing frames are pushed to every listed BluetoothBoxConnection, both after each read
 * and by a once-a-second sweep. Frames from a box go through protoIn, and what getRecv yields is
 * written back to the clients. Devices arrive through the companion's blocking queue and are
 * connected on a dedicated thread, while the listener callbacks keep bdConnections current. The
 * companion also starts the USB bridge and a TestClient on port 9090.
 */
package in_s.plyask.tca.serial.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.util.Log

import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope

import in_s.plyask.tca.BuildConfig
import in_s.plyask.tca.ConnectionActivity
import in_s.plyask.tca.MainActivity
import in_s.plyask.tca.R
import in_s.plyask.tca.connection.BluetoothBoxConnection
import in_s.plyask.tca.connection.BoxConnection
import in_s.plyask.tca.connection.BoxConnectionListener
import in_s.plyask.tca.serial.AddressesList
import in_s.plyask.tca.serial.HdlcConnection
import in_s.plyask.tca.serial.InnerConnection
import in_s.plyask.tca.serial.SerialSocket
import in_s.plyask.tca.util.Constants
import in_s.plyask.tca.util.getAddressByte

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ServerService : LifecycleService(), BoxConnectionListener {
    /**
     * Used both to create the channel and to build the notification; on Android 8 and later a
     * notification whose channel id was never created is not shown.
     */
    private val CHANNEL_ID = "ServerServiceNotificationChannel"
    internal val mTag = "ServerService"

    private lateinit var notification: Notification
    private lateinit var pendingIntent: PendingIntent
    // Added and removed from IO threads while the forwarders iterate it
    internal val bdConnections = CopyOnWriteArrayList<BluetoothBoxConnection>()
    // The loopback clients still open, closed by onDestroy
    private val clientSockets = CopyOnWriteArrayList<Socket>()
    override fun onCreate() {
        super.onCreate()

        val name: CharSequence = "ServerCh"
        val description = "ServerCh description"
        val importance = NotificationManager.IMPORTANCE_DEFAULT

        val channel = NotificationChannel(CHANNEL_ID, name, importance)
        channel.description = description

        val notificationManager =
            getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
        // Tapping the notification opens ConnectionActivity; recent Android versions reject a
        // PendingIntent that has no mutability flag.
        pendingIntent = Intent(this, ConnectionActivity::class.java).let { notificationIntent ->
            PendingIntent.getActivity(
                this,
                0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        }
        // Observing with the service as lifecycle owner stops updates once it is destroyed;
        // updateNotification only stores the rebuilt object, which is shown at the next
        // startForeground.
        innerConnection.observe(this) { updateNotification() }
        // Built before any thread or callback starts, because the forwarders, client handlers and
        // onConnect all read it.
        hdlcConnection = HdlcConnection(getAddressByte(AddressesList.DEFAULT), 8)
        // The USB bridge (SerialSocket on 9090) lives as long as this service; onDestroy stops it.
        startServer()
        // Binding to the loopback address with a backlog of 50 means only processes on this device
        // can connect.
        thread(name = "serverSocket") {
            serverSocket = ServerSocket(
                Constants.getResourceInt(R.integer.server_serivce_port),
                50,
                InetAddress.getLoopbackAddress()
            )
            // Periodically forward queued outgoing packets to all Bluetooth connections
            lifecycleScope.launch(Dispatchers.IO) {
                // Closing the socket in onDestroy ends this sweep; it catches frames that
                // getProtoOut yields outside a client's read, at most about a second late.
                while (!serverSocket.isClosed) {
                    delay(1000)
                    for (protoElem in hdlcConnection.getProtoOut()) {
                        for (childConn in bdConnections) {
                            childConn.send(protoElem)
                        }
                    }
                }
            }

            // Connects back to the same loopback port, so it must start after the ServerSocket
            // above has been created. Its bytes are forwarded to the real box like any client's,
            // so it runs in debug builds only.
            if (BuildConfig.DEBUG) thread(name = "testSocket") {
                // Writes "qwe\n" and logs the read count every two seconds, for as long as the
                // process lives.
                val s = Socket("127.0.0.1", Constants.getResourceInt(R.integer.server_serivce_port))
                while (true) {
                    var b = ByteArray(4096)
                    s.getOutputStream().write("qwe\n".encodeToByteArray())
                    Thread.sleep(1000)
                    val read = s.getInputStream().read(b)
                    Log.d(mTag, "test got $read")
                    Thread.sleep(1000)
                }
            }
            // Each accepted client gets its own reader and writer coroutines; this loop blocks in
            // accept until onDestroy closes the server socket, so it must stay on its own thread
            // rather than onCreate's.
            try {
                while (true) {
                    // Once serverSocket is closed, accept throws IOException, which leaves the
                    // loop through the catch below.
                    val clientSocket = serverSocket.accept()
                    clientSockets.add(clientSocket)
                    // Returns at once after launching the client's coroutines, so the next accept
                    // is not delayed.
                    handleClient(this@ServerService,clientSocket)
                }
            } catch (e: IOException) {
                Log.d(mTag, "server closed")
            }
        }

        // take blocks until a device is queued; interrupting this thread in onDestroy makes take
        // throw, which breaks the loop.
        bdToConnectThread = thread() {
            while (true) {
                val bd = try {
                    bdToConnect.take()
                } catch (e: InterruptedException) {
                    break
                }
                if (bd != null) {
                    // The service is passed as the listener, so this connection's onConnect,
                    // onClose and onError land in this class.
                    val conn = BluetoothBoxConnection(bd, this)
                    // Connecting in a coroutine lets this thread take the next device without
                    // waiting for the current one.
                    lifecycleScope.launch {
                        conn.connect()
                    }
                }
            }
        }
    }

    /**
     * Pairs a reader coroutine (client to HDLC to boxes) with a writer coroutine (HDLC to client);
     * both end once the socket is closed.
     */
    private fun handleClient(service: ServerService, socket: Socket) {
        // Taken while the socket is open: a client that closes at once has the reader close it first.
        val out = socket.getOutputStream()
        service.lifecycleScope.launch(Dispatchers.IO) {
            val input = socket.getInputStream()
            val readData = ByteArray(4096)
            while (!socket.isClosed) {
                // A broken or closed socket ends the client like its end of stream.
                val read = try {
                    input.read(readData)
                } catch (e: IOException) {
                    -1
                }
                // A read of 10 bytes passes copyOf(10), exactly those bytes and not the old tail
                // of the 4096-byte buffer. On -1 the socket is removed here, so onDestroy will not
                // close it a second time.
                if (read < 0) {
                    socket.close()
                    service.clientSockets.remove(socket)
                    break
                }
                service.hdlcConnection.send(readData.copyOf(read))
                for (bytes in service.hdlcConnection.getProtoOut()) {
                    for (childConn in service.bdConnections) {
                        childConn.send(bytes)
                    }
                }
            }
        }
        // Polls getRecv for as long as the socket is open; a failed write closes the socket, which
        // ends this loop and makes the reader's next read fail.
        service.lifecycleScope.launch(Dispatchers.IO) {
            while (!socket.isClosed) {
                for (data in service.hdlcConnection.getRecv()) {
                    try {
                        out.write(data)
                    } catch (ex: IOException) {
                        socket.close()
                    }
                }
            }
        }

    }

    /**
     * Only builds and stores the notification; startForeground in onStartCommand posts it.
     */
    private fun updateNotification() {
        val notification =
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Соединение с коробочкой по USB, BT, WiFi")
                .setContentText("getText(R.string.notification_message)")
                .setSmallIcon(R.drawable.ic_baseline_folder_24)
                .setContentIntent(pendingIntent)
                .setTicker("getText(R.string.ticker_text)")
                .build()
        this.notification = notification
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        updateNotification()
        // The id 10211 is also used by createNotification, so both calls replace the same
        // notification.
        startForeground(10211, notification)
        // Asks the system to restart the service if it is killed, without promising that
        // onStartCommand runs again.
        return START_STICKY_COMPATIBILITY
    }

    /**
     * Stops the foreground state and the USB bridge first, then the queue thread, the listening
     * socket, the open clients and finally the Bluetooth connections.
     */
    override fun onDestroy() {
        Log.d(mTag, "onDestroy")
        super.onDestroy()
        cancelNotification()
        SerialSocket.stopServer()
        bdToConnectThread.interrupt()
        // Frees the port for the next start and ends the accept thread and the clients' readers.
        if (::serverSocket.isInitialized) serverSocket.close()
        // Closing a client makes its reader's blocked read throw, so the reader removes the socket
        // from the list.
        clientSockets.forEach { it.close() }
        for (childConn in bdConnections) {
            lifecycleScope.launch {
                childConn.close()
            }
        }
    }

    /**
     * Posts a notification that opens MainActivity and promotes the service to the foreground
     * under the same id as onStartCommand.
     */
    private fun createNotification() {
        Log.d(mTag, "createNotification")
        val intent = Intent(this@ServerService, MainActivity::class.java)
        val pendingIntent =
            PendingIntent.getActivity(
                this@ServerService,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        val notification =
            Notification.Builder(this@ServerService)
                .setContentTitle("Соединение с коробочкой по USB, BT, WiFi")
                .setContentText("getText(R.string.notification_message)")
                .setSmallIcon(R.drawable.ic_baseline_folder_24)
                .setContentIntent(pendingIntent)
                .setTicker("getText(R.string.ticker_text)")
                .build()

        this.notification = notification


        startForeground(10211, this.notification)
    }

    /**
     * STOP_FOREGROUND_REMOVE also removes the notification, not just the foreground state.
     */
    private fun cancelNotification() {
        Log.d(mTag, "Stop foreg")
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Only Bluetooth connections join the broadcast list and get a receive loop; every kind gets
     * its send loop started.
     */
    override fun onConnect(boxConnection: BoxConnection) {
        if (boxConnection is BluetoothBoxConnection) {
            bdConnections.add(boxConnection)
            lifecycleScope.launch(Dispatchers.IO) {
                // Each frame read from the box is fed to protoIn; the loop runs until the
                // HdlcConnection reports it is disconnected.
                while (!hdlcConnection.disconnected) {
                    // The Confirm or Reject for a received frame goes back to the box at once.
                    for (reply in hdlcConnection.protoIn(boxConnection.recv())) {
                        boxConnection.send(reply)
                    }
                }
            }
        }

        lifecycleScope.launch { boxConnection.runSend() }
    }

    override fun onData(boxConnection: BoxConnection, data: ByteArray) {
        TODO("Not yet implemented")
    }

    /**
     * After removal the forwarders stop sending to this box; removing a connection that is not
     * listed changes nothing.
     */
    override fun onClose(boxConnection: BoxConnection) {
        bdConnections.remove(boxConnection)
    }

    /**
     * A failed Bluetooth connection is dropped from the list, just as on close; other kinds are
     * only logged.
     */
    override fun onError(boxConnection: BoxConnection, e: Exception) {
        Log.e(mTag,"onError", e)
        if (boxConnection is BluetoothBoxConnection) {
            bdConnections.remove(boxConnection)
        }
    }

    /**
     * hdlcConnection and bdToConnectThread are assigned in onCreate itself, while serverSocket is
     * assigned on the serverSocket thread, which is why onDestroy checks it before closing.
     */
    internal lateinit var hdlcConnection: HdlcConnection
    internal lateinit var serverSocket: ServerSocket
    private lateinit var bdToConnectThread: Thread

    companion object {
        private var testClient: TestClient? = null
        /**
         * Shared with SerialSocket through startServer, so its changes trigger the service's
         * notification rebuild.
         */
        private val innerConnection = MutableLiveData(InnerConnection(0))
        fun getInnerConnection(): MutableLiveData<InnerConnection> = innerConnection
        /**
         * Other code queues devices here through getBdToConnect; the service's connect thread
         * takes them one at a time.
         */
        private val bdToConnect = LinkedBlockingQueue<BluetoothDevice>()
        fun getBdToConnect(): LinkedBlockingQueue<BluetoothDevice> = bdToConnect

        /**
         * SerialSocket must have innerConnection before runServer starts, and the test client
         * connects to the same port 9090 afterwards.
         */
        fun startServer() {

            SerialSocket.setInnerConnection(innerConnection)
            SerialSocket.runServer(9090)
            startClient()
        }

        /**
         * Requires startServer to have run first, because a null testClient or test client socket
         * throws here.
         */
        fun stopServer() {
            testClient!!.socket!!.close()
            SerialSocket.stopServer()
        }

        /**
         * Sets the default address list before the test client connects on 9090, the port
         * runServer listens on.
         */
        private fun startClient() {
            SerialSocket.setCurrentAddressList(AddressesList.DEFAULT)
            val hostname = InetAddress.getByName("127.0.0.1").toString()
            val port = 9090
            testClient = TestClient(hostname, port)
            testClient!!.start()
        }

        /**
         * Only connection number 0 is routed, to the test client; any other number is ignored.
         */
        fun write(conn: Int, data: String) {
            if (conn == 0)
                testClient!!.write(data.toByteArray())
        }
    }
}
