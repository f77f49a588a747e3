package in_s.plyask.tca.connection

import java.io.InputStream
import java.io.OutputStream

/**
 * Passes the listener to BoxConnection; this subclass only supplies opening and closing of the
 * interface streams.
 */
class UsbBoxConnection(listener: BoxConnectionListener): BoxConnection(listener) {
    override fun openInterface(): Pair<InputStream, OutputStream> {
        TODO("Not yet implemented")
    }

    override fun closeInterface(): Boolean {
        TODO("Not yet implemented")
    }
}
