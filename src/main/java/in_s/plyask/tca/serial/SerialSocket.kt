package in_s.plyask.tca.serial

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.felhr.usbserial.UsbSerialDevice

import in_s.plyask.tca.connection.BoxConnection
import in_s.plyask.tca.connection.BoxConnectionListener
import in_s.plyask.tca.connection.UsbBoxConnection
import in_s.plyask.tca.util.getAddressByte

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.concurrent.thread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Loopback TCP server bridged through HDLC to the USB serial ports, as ServerService does for
 * Bluetooth; each client gets its own address byte and HdlcConnection, and frames from the ports go
 * to the client whose address they carry.
 */
object SerialSocket : BoxConnectionListener {
    private const val mTag = "SerialSocket"

    /**
     * The HdlcConnection uses the client's address byte, which also keys clients.
     */
    private class Client(val board: AddressBoard, val socket: Socket) {
        val hdlcConnection = HdlcConnection(board.address, 8)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var innerConnection: MutableLiveData<InnerConnection>? = null
    private var currentAddressList = AddressesList.DEFAULT
    private var serverSocket: ServerSocket? = null
    private val clients = ConcurrentHashMap<Byte, Client>()
    private val ports = CopyOnWriteArrayList<BoxConnection>()

    fun setInnerConnection(innerConnection: MutableLiveData<InnerConnection>) {
        this.innerConnection = innerConnection
    }

    fun setCurrentAddressList(addressesList: AddressesList) {
        currentAddressList = addressesList
    }

    fun runServer(port: Int) {
        // Bound to loopback only, so only processes on the device can connect. Throws IOException
        // if the port is already in use.
        val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        serverSocket = server
        // stopServer closes the socket, which makes accept throw and ends this thread.
        thread(name = mTag) {
            try {
                while (true) {
                    handleClient(server.accept())
                }
            } catch (e: IOException) {
                Log.d(mTag, "server closed")
            }
        }
        // Queued packets of every client go out once a second, like ServerService's forwarder.
        scope.launch {
            // Checked once a second, so the forwarder stops within a second of the server closing.
            while (!server.isClosed) {
                delay(1000)
                clients.values.forEach { sendToPorts(it) }
            }
        }
    }

    fun stopServer() {
        serverSocket?.close()
        serverSocket = null
        // Closing a client socket ends its read loop, either by end of stream or by IOException.
        clients.values.forEach { it.socket.close() }
        clients.clear()
        ports.forEach { it.closeInterface() }
        ports.clear()
    }

    fun addSerialPort(port: UsbSerialDevice) {
        // The port joins ports only when onConnect is called for it.
        val connection = UsbBoxConnection(port, this)
        scope.launch {
            try {
                connection.connect()
            } catch (e: Exception) {
                Log.e(mTag, "addSerialPort", e)
            }
        }
    }

    private fun handleClient(socket: Socket) {
        // The address is taken from the address list current when the client connects.
        val client = Client(AddressBoard(currentAddressList, getAddressByte(currentAddressList)), socket)
        clients[client.board.address] = client
        // postValue because this runs on the accept thread, not the main thread.
        innerConnection?.postValue(InnerConnection(clients.size))
        scope.launch {
            val readData = ByteArray(4096)
            while (true) {
                // A read error ends the client just as end of stream does.
                val read = try {
                    socket.getInputStream().read(readData)
                } catch (e: IOException) {
                    -1
                }
                if (read < 0) break
                // copyOf(read) passes only the bytes read, since the buffer is reused for every
                // read.
                client.hdlcConnection.send(readData.copyOf(read))
                sendToPorts(client)
            }
            socket.close()
            // Removes the entry only if it still maps to this client, so a newer client with the
            // same address stays.
            clients.remove(client.board.address, client)
            innerConnection?.postValue(InnerConnection(clients.size))
        }
    }

    private suspend fun sendToPorts(client: Client) {
        for (packet in client.hdlcConnection.getProtoOut()) {
            ports.forEach { it.send(packet) }
        }
    }

    /**
     * Every packet kind carries connId, which is the client's address byte.
     */
    private fun addressOf(packet: HdlcConnection.HdlcPacket): Byte = when (packet) {
        is HdlcConnection.HdlcPacket.Demand -> packet.connId
        is HdlcConnection.HdlcPacket.Connect -> packet.connId
        is HdlcConnection.HdlcPacket.Confirm -> packet.connId
        is HdlcConnection.HdlcPacket.Reject -> packet.connId
        is HdlcConnection.HdlcPacket.Disconnect -> packet.connId
        is HdlcConnection.HdlcPacket.Tx -> packet.connId
        is HdlcConnection.HdlcPacket.Rx -> packet.connId
    }

    override fun onConnect(boxConnection: BoxConnection) {
        ports.add(boxConnection)
        scope.launch {
            while (true) {
                val packet = boxConnection.recv()
                // Frames for an address that has no client are dropped.
                val client = clients[addressOf(packet)] ?: continue
                // Protocol replies go back to the port the frame came from.
                for (reply in client.hdlcConnection.protoIn(packet)) {
                    boxConnection.send(reply)
                }
                try {
                    // A failed write closes the socket; its read loop then ends and removes the
                    // client.
                    client.hdlcConnection.getRecv().forEach { client.socket.getOutputStream().write(it) }
                } catch (e: IOException) {
                    client.socket.close()
                }
            }
        }
        // Sending runs in its own coroutine, so the receive loop above never waits on it.
        scope.launch { boxConnection.runSend() }
    }

    /**
     * Frames are taken through recv in onConnect's loop, so nothing is done here.
     */
    override fun onData(boxConnection: BoxConnection, data: ByteArray) {
    }

    /**
     * Only the failing port is dropped; the other ports keep serving.
     */
    override fun onError(boxConnection: BoxConnection, e: Exception) {
        Log.e(mTag, "onError", e)
        ports.remove(boxConnection)
    }

    override fun onClose(boxConnection: BoxConnection) {
        ports.remove(boxConnection)
    }
}
