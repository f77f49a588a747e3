package in_s.plyask.tca.connection

import com.google.gson.Gson

import in_s.plyask.tca.openapi.Connect

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

/**
 * One connection the page opened, known by its UUID. Each emit goes out as one JSON line
 * {"ev":..,"data":..}; an emit with ack waits for one line back.
 */
class TcpClient(private val connect: Connect, private val socketInterface: SocketInterface) {
    val uuid: UUID = UUID.randomUUID()
    private val socket = Socket()
    /**
     * Lazy, so one buffered reader serves every ack. A new reader per call could lose bytes
     * already buffered past the previous line.
     */
    private val reader by lazy { socket.getInputStream().bufferedReader() }

    fun connect() {
        socket.connect(InetSocketAddress(connect.host, connect.port))
        // Runs only after connect returns. If the socket connect throws, the page never receives
        // this UUID.
        socketInterface.sendUuid(this)
    }

    fun emit(ev: String, data: String) {
        val line = Gson().toJson(mapOf("ev" to ev, "data" to data)) + "\n"
        socket.getOutputStream().write(line.toByteArray())
    }

    fun emitWithAck(ev: String, data: String): String {
        emit(ev, data)
        return reader.readLine() ?: throw IOException("connection closed")
    }

    fun close() {
        socket.close()
    }
}
