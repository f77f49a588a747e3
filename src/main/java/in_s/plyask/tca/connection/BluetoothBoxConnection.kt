/*
 * Opens an RFCOMM link to a Bluetooth device and hands its two streams to BoxConnection, which
 * does all reading, framing and writing; closing shuts that socket.
 */
package in_s.plyask.tca.connection

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

class BluetoothBoxConnection (val device: BluetoothDevice, listener: BoxConnectionListener): BoxConnection(listener) {

    private lateinit var socket: BluetoothSocket

    override fun closeInterface(): Boolean {
        // The socket is only set by openInterface, so calling this earlier throws.
        socket.close()
        return true
    }


    override fun openInterface(): Pair<InputStream, OutputStream> {
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

        try {
            socket.connect()
        } catch (e: IOException) {
            // A failed connect surfaces as BoxConnectionConnectError, with no message and the
            // IOException as its cause.
            throw BoxConnectionConnectError(null, e)
        }

        // Gets the input and output streams for the socket. These will be used later to receive and send data.
        val inStream = socket.inputStream
        val outStream = socket.outputStream

        return Pair(inStream, outStream)
    }

}
