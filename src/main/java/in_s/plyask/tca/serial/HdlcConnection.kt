/*
 * Keeps the state of one numbered link on which data goes out and acknowledgments come back. send
 * queues outgoing data as Tx packets, and protoIn sets the connect and disconnect flags, drops the
 * oldest queued Tx when an acknowledgment number matches, and queues in-order Rx frames.
 * getProtoOut chooses what to transmit next, and getRecv drains the received payloads. One list
 * holds both pending Tx and received Rx packets, and every public method locks the instance.
 */
package in_s.plyask.tca.serial

import kotlin.math.min

class HdlcConnection(private val connectionId: Byte, private val maxId: Int) {
    sealed class HdlcPacket {
        data class Demand(var connId: Byte, var rxId: Int) : HdlcPacket()
        data class Connect(var connId: Byte) : HdlcPacket()
        data class Confirm(var connId: Byte, var id: Int) : HdlcPacket()
        data class Reject(var connId: Byte, var id: Int) : HdlcPacket()
        data class Disconnect(var connId: Byte) : HdlcPacket()
        data class Tx(var connId: Byte, var txId: Int, var rxId: Int, var data: ByteArray) : HdlcPacket()
        data class Rx(var connId: Byte, var txId: Int, var rxId: Int, var data: ByteArray) : HdlcPacket()
    }
    /**
     * Checked before disconnected in getProtoOut, so Connect keeps being sent until a peer Connect
     * arrives.
     */
    var connected = false
    var disconnected = false
    /**
     * Tx packets stay here until acknowledged, so getProtoOut resends them on every call.
     */
    private val packets = ArrayList<HdlcPacket>()
    private var txId = 0
    private var rxId = 0

    @Synchronized
    fun send(data: ByteArray) : List<HdlcPacket> {
        // Counters grow without bound and are reduced only when stamped, e.g. maxId 8 and txId 9
        // gives sequence 1.
        val packet = HdlcPacket.Tx(connectionId, txId % maxId, rxId % maxId, data)
        packets.add(packet)
        txId++
        return listOf(packet)
    }

    @Synchronized
    fun getProtoOut(): List<HdlcPacket> {
        if (!connected) {
            return listOf(HdlcPacket.Connect(connectionId))
        }
        if (disconnected) {
            return listOf(HdlcPacket.Disconnect(connectionId))
        }
        val txPackets = packets
                .asSequence()
                .map { if (it is HdlcPacket.Tx) {it}else{null} }
                .filterNotNull()
                .onEach{ it.rxId = rxId }
                .toList()
        // With nothing pending, a bare Confirm is sent so the peer still learns the receive count.
        if (txPackets.size < 1) {
            return listOf(HdlcPacket.Confirm(connectionId, rxId))
        }
        // Send no more than half the sequence space of pending frames at once
        return txPackets.take(min(txPackets.size, maxId / 2))
    }

    @Synchronized
    fun protoIn(inPacket: HdlcPacket) : List<HdlcPacket> {
        if (inPacket is HdlcPacket.Connect) {
            connected = true
        } else if (inPacket is HdlcPacket.Disconnect) {
            disconnected = true
        } else if (inPacket is HdlcPacket.Confirm) {
            val oldestTx = packets.asSequence().filter { it is HdlcPacket.Tx }.firstOrNull()
            // Only the oldest Tx can be released, one per acknowledgment, e.g. txId 7 with maxId 8
            // needs id 0.
            if (oldestTx != null && inPacket.id == ((oldestTx as HdlcPacket.Tx).txId + 1) % maxId) {
                packets.remove(oldestTx)
            }
        } else if (inPacket is HdlcPacket.Rx) {
            // An incoming data frame may acknowledge the oldest outgoing one
            val oldestTx = packets.asSequence().filter { it is HdlcPacket.Tx }.firstOrNull()
            if (oldestTx != null && inPacket.txId == ((oldestTx as HdlcPacket.Tx).txId + 1) % maxId) {
                packets.remove(oldestTx)
            }
            // An out-of-order frame is not stored and rxId does not advance, so the Reject echoes
            // the frame's own number.
            if (inPacket.rxId == rxId % maxId) {
                packets.add(inPacket)
                rxId++
                return listOf(HdlcPacket.Confirm(connectionId, rxId % maxId))
            } else {
                return listOf(HdlcPacket.Reject(connectionId, inPacket.rxId))
            }
        }
        // Connect, Disconnect, Demand and any Rx-free path produce no reply.
        return listOf()
    }

    @Synchronized
    fun getRecv(): List<ByteArray> {
        // Removing the returned packets means each payload is handed out once, in arrival order.
        val result = packets.filter { it is HdlcPacket.Rx }
                .map { it as HdlcPacket.Rx }
        result.forEach{ packets.remove(it) }
        return result.map { it.data }
    }
}
