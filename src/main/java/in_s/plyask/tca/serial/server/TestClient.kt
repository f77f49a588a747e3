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
     * The write runs in a GlobalScope coroutine, so the catch here never sees its IOException and
     * callers are not blocked.
     */
    fun write(byteArray: ByteArray) {
        try {
            GlobalScope.launch  {
                outputStream!!.write(byteArray)
            }
        } catch (e: IOException) {
            e.printStackTrace()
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
        }

       val service = Executors.newSingleThreadExecutor()

        val handler = Handler(Looper.getMainLooper())


        // Reads run on their own executor thread until end of stream; an IOException is printed and
        // the loop keeps reading.
        service.execute(
            object : Runnable {
                override fun run() {
                    val bs = ByteArray(1024)

                    while (true) {
                        try {
                            val read = inputStream!!.read(bs)
                            if (read < 0) break
                            if (read > 0) {
                                // The same buffer bs is reused, so a later read can overwrite
                                // bytes before the main thread logs them.
                                handler.post( object:Runnable {
                                    override fun run() {
                                        Log.d(mTag, String(bs, 0, read))
                                    }
                                })
                            }

                        } catch (e:IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        )

    }

}
