/*
 * Adapts a UsbSerialDevice to BoxConnection, which gets the port's stream pair from openInterface
 * and releases the port through closeInterface.
 */
package in_s.plyask.tca.connection

import com.felhr.usbserial.UsbSerialDevice

import java.io.InputStream
import java.io.OutputStream

class UsbBoxConnection(val port: UsbSerialDevice, listener: BoxConnectionListener): BoxConnection(listener) {
    override fun openInterface(): Pair<InputStream, OutputStream> {
        // A false result from open() is turned into BoxConnectionConnectError, so the streams are
        // never returned from a port that failed to open.
        if (!port.open()) throw BoxConnectionConnectError("USB serial port not opened")
        return Pair(port.inputStream, port.outputStream)
    }

    override fun closeInterface(): Boolean {
        port.close()
        // Returns true whatever close() did.
        return true
    }
}
