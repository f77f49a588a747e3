package in_s.plyask.tca.serial.server

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Connects to port on the loopback address; the hostAddress argument is never read by the shown
 * code.
 */
class TestClient(
    hostAddress: String,
    private val port: Int
) : Thread() {

    var socket: Socket? = null
    private var outputStream: OutputStream? = null
    private var inputStream: InputStream? = null
    val mTag = "SerialSocket"

    /**
     * The write runs in a GlobalScope coroutine, so callers are not blocked; its IOException is
     * caught there, and bytes written before the connection exists are dropped.
     */
    fun write(byteArray: ByteArray) {
        GlobalScope.launch  {
            try {
                outputStream?.write(byteArray)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    override fun run() {
        try {
            socket = Socket()
            socket!!.connect(InetSocketAddress("127.0.0.1", port))
            inputStream = socket!!.getInputStream() // 内部的にはnullチェしてる
            outputStream = socket!!.getOutputStream() // 内部的にはnullチェしてる

        } catch (e:java.lang.Exception) {
            e.printStackTrace()
            Log.d(mTag, e.toString())
            // Not connected: there is nothing to read.
            socket?.close()
            return
        }

       val executor = Executors.newSingleThreadExecutor()

        val handler = Handler(Looper.getMainLooper())


        // Reads run on their own executor thread until end of stream or an IOException, which is
        // printed; then the socket is closed and the executor's thread ends.
        executor.execute(
            object : Runnable {
                override fun run() {
                    val buffer = ByteArray(1024)

                    while (true) {
                        try {
                            val read = inputStream!!.read(buffer)
                            if (read < 0) break
                            if (read > 0) {
                                // Decoded here, because the same buffer is reused by the
                                // next read before the main thread logs it.
                                val text = String(buffer, 0, read)
                                handler.post( object:Runnable {
                                    override fun run() {
                                        Log.d(mTag, text)
                                    }
                                })
                            }

                        } catch (e:IOException) {
                            e.printStackTrace()
                            break
                        }
                    }
                    socket?.close()
                }
            }
        )
        executor.shutdown()

    }

}
