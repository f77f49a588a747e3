/*
 * Turns a stream pair supplied by a subclass into an HDLC packet link. connect opens the
 * interface, reports onConnect and returns a reader job; that job feeds bytes into
 * FrameFromByteArray and queues the decoded packets for recv. send queues packets that runSend
 * writes one at a time, so runSend must be running for queued packets to leave. Both loops use the
 * streams set in connect, so connect must finish before runSend writes.
 */
package in_s.plyask.tca.connection

import android.util.Log

import in_s.plyask.tca.serial.FrameFromByteArray
import in_s.plyask.tca.serial.HdlcConnection
import in_s.plyask.tca.serial.frameToHdlcPacket
import in_s.plyask.tca.serial.hdlcFrameConstructor

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

abstract class BoxConnection(private val listener: BoxConnectionListener) {

    private lateinit var input: InputStream  // The input stream
    private lateinit var output: OutputStream // The output stream

    private val frameFromByteArray = FrameFromByteArray()
    /**
     * Both channels hold 16 packets; when one is full, its sender suspends until the other side
     * takes one.
     */
    private val recvFrameChannel: Channel<HdlcConnection.HdlcPacket> = Channel(16)
    private val sendFrameChannel: Channel<HdlcConnection.HdlcPacket> = Channel(16)

    val mTag = "BoxConnection"

    abstract fun openInterface(): Pair<InputStream, OutputStream>
    abstract fun closeInterface(): Boolean


    /**
     * Opening and onConnect finish before this returns; the returned Job reads until end of stream
     * or an IOException.
     */
    suspend fun connect(): Job {

        return withContext(Dispatchers.IO) {
            val (inStream, outStream) = openInterface()

            input = inStream
            output = outStream

            listener.onConnect(this@BoxConnection)

            return@withContext launch(Dispatchers.IO) {
                val buffer = ByteArray(4096)

                while (true) {
                    try {
                        val bytesRead = input.read(buffer)
                        Log.d(mTag, "got $bytesRead from $input")
                        // End of stream: the link is closed, as ServerService treats a client's.
                        if (bytesRead < 0) {
                            close()
                            return@launch
                        }

                        // The buffer is reused, so only the bytes just read are copied: a 10-byte
                        // read passes a 10-byte array.
                        frameFromByteArray.putBytes(buffer.copyOf(bytesRead))
                    } catch (e: IOException) {
                        listener.onError(this@BoxConnection, e)
                        return@launch
                    }

                    // Every complete frame of this read is taken; a frame that frameToHdlcPacket
                    // rejects with null is dropped.
                    generateSequence { frameFromByteArray.getFrame() }.forEach { frame ->
                        frameToHdlcPacket(frame)?.let {
                            // Suspends while 16 packets wait unread, which also pauses reading
                            // from the stream.
                            recvFrameChannel.send(it)
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns after the first failed write, once onError has been called.
     */
    suspend fun runSend() {
        withContext(Dispatchers.IO) {
            try {
                while (true) {

                    val hdlcPacket = sendFrameChannel.receive()

                    // Discards packets queued while the current write is in progress
                    val sendDrainJob = launch {
                        while (true) {
                            val taken = sendFrameChannel.receive()
                            Log.d(mTag, "drained $taken")
                        }
                    }

                    try {
                        output.write(hdlcFrameConstructor(hdlcPacket))
                    } catch (e: IOException) {
                        sendDrainJob.cancelAndJoin()
                        listener.onError(this@BoxConnection, e)
                        return@withContext
                    }
                    // Stopping the drainer before looping makes the next receive take the next
                    // packet.
                    sendDrainJob.cancelAndJoin()
                }
            } catch (e: Exception) {
                // Any other exception ends the loop and is only logged.
                Log.e(mTag, "", e)
            }
        }
    }

    suspend fun close() {
        withContext(Dispatchers.IO) {
            // onClose follows only a true result; the Bluetooth subclass returns true after
            // closing its socket.
            if(closeInterface()) {
                listener.onClose(this@BoxConnection)
            }
        }
    }

    /**
     * Waits until the reader job delivers a packet.
     */
    open suspend fun recv(): HdlcConnection.HdlcPacket {
        return recvFrameChannel.receive()
    }

    open suspend fun send(hdlcPacket: HdlcConnection.HdlcPacket) {
        sendFrameChannel.send(hdlcPacket)
    }

}
