package in_s.plyask.tca.connection

import androidx.lifecycle.MutableLiveData

import java.io.OutputStream
import java.util.UUID

import kotlinx.coroutines.CoroutineScope

class TcpClientManager(private val scopeMain: CoroutineScope) : SocketInterface {

    private lateinit var outputStream: OutputStream
    /**
     * Observers are notified only when a new map is set, not when this HashMap is changed in
     * place.
     */
    private val tcaClientList by lazy { MutableLiveData(HashMap<UUID, TcpClient>()) }

    override fun sendUUUID(tcpClient: TcpClient) {
    }



}
