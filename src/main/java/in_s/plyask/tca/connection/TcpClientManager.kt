/*
 * Serves requests that each come with an OutputStream for the answer. It opens TcpClient
 * connections, keeps them by UUID, and routes emit, emit-with-ack and close requests to the client
 * that a UUID names. Work runs in IO coroutines of the given scope, and each answer is written as
 * Gson JSON to the request's stream, which is then closed. createConnection passes its stream
 * through a shared field, and sendUuid answers on that stream when the new client reports back.
 */
package in_s.plyask.tca.connection

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson

import in_s.plyask.tca.openapi.Connect
import in_s.plyask.tca.openapi.Emit
import in_s.plyask.tca.openapi.EmitWithAckResult
import in_s.plyask.tca.openapi.ResponseConnect
import in_s.plyask.tca.openapi.StatusOperation

import java.io.IOException
import java.io.OutputStream
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TcpClientManager(private val scopeMain: CoroutineScope) : SocketInterface {

    /**
     * Set under the lock in createConnection and read by sendUuid; it is unset before the first
     * createConnection.
     */
    private lateinit var outputStream: OutputStream
    private val tcpClients by lazy { MutableLiveData(HashMap<UUID, TcpClient>()) }

    private val mTag = "TcpClientManager"

    /**
     * Called by a TcpClient once connected: keeps it under its UUID and answers the pending
     * createConnection with it.
     */
    override fun sendUuid(tcpClient: TcpClient) {
        tcpClients.value!![tcpClient.uuid] = tcpClient
        reply(outputStream, ResponseConnect(tcpClient.uuid))
    }

    fun createConnection(connect: Connect, outputStream: OutputStream) {
        scopeMain.launch(Dispatchers.IO) {
            // One connect at a time, so outputStream stays the one sendUuid answers.
            synchronized(this@TcpClientManager) {
                this@TcpClientManager.outputStream = outputStream
                try {
                    TcpClient(connect, this@TcpClientManager).connect()
                } catch (e: Exception) {
                    // A failed connect answers with a false StatusOperation carrying the exception
                    // text.
                    reply(outputStream, StatusOperation("createConnection", false, e.toString()))
                }
            }
        }
    }

    fun emitConnection(emit: Emit, outputStream: OutputStream) = answer("emitConnection", outputStream) {
        getClient(emit.uuid).emit(emit.ev, emit.data)
        StatusOperation("emitConnection", true)
    }

    fun emitWithAckConnection(emit: Emit, outputStream: OutputStream) = answer("emitWithAckConnection", outputStream) {
        EmitWithAckResult(getClient(emit.uuid).emitWithAck(emit.ev, emit.data))
    }

    fun closeConnection(responseConnect: ResponseConnect, outputStream: OutputStream) = answer("closeConnection", outputStream) {
        getClient(responseConnect.uuid).close()
        // The entry is removed only after close returns; if close throws, the entry stays and a
        // failed status is sent.
        tcpClients.value!!.remove(responseConnect.uuid)
        StatusOperation("closeConnection", true)
    }

    /**
     * An unknown UUID throws, which answer turns into a failed StatusOperation for that operation.
     */
    private fun getClient(uuid: UUID): TcpClient =
        tcpClients.value!![uuid] ?: throw IllegalArgumentException("unknown connection $uuid")

    /**
     * Returns at once; the reply, or a failed StatusOperation, is written from an IO thread.
     */
    private fun answer(operation: String, outputStream: OutputStream, work: () -> Any) {
        scopeMain.launch(Dispatchers.IO) {
            val result = try {
                work()
            } catch (e: Exception) {
                StatusOperation(operation, false, e.toString())
            }
            reply(outputStream, result)
        }
    }

    private fun reply(outputStream: OutputStream, result: Any) {
        try {
            // use closes the stream after the write, so any later reply on the same stream fails
            // and is only logged.
            outputStream.use { it.write(Gson().toJson(result).toByteArray()) }
        } catch (e: IOException) {
            // Write failures are only logged; the requester gets no answer.
            Log.e(mTag, "reply", e)
        }
    }
}
