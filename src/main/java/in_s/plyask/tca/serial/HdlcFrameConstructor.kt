/*
 * Encodes each protocol packet as frame bytes. Connect and Disconnect become unnumbered frames,
 * Confirm and Reject become supervisory frames carrying the packet's number, and Tx becomes an
 * information frame carrying both sequence numbers and the payload. Demand and Rx throw
 * NotImplementedError, so only packets meant for sending, such as those from send or getProtoOut,
 * may be passed in.
 */
package in_s.plyask.tca.serial

import in_s.plyask.tca.serial.Frame.IFrame
import in_s.plyask.tca.serial.Frame.SFrame
import in_s.plyask.tca.serial.Frame.UFrame
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket.Confirm
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket.Connect
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket.Demand
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket.Disconnect
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket.Reject
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket.Rx
import in_s.plyask.tca.serial.HdlcConnection.HdlcPacket.Tx

fun hdlcFrameConstructor(packet: HdlcPacket): ByteArray {
    return when(packet) {
        is Connect -> {
            UFrame(packet.connId, 0, UFrame.SARM).toByteArray()
        }
        is Confirm -> {
            SFrame(packet.connId, packet.id, 0, SFrame.RR).toByteArray()
        }
        is Demand -> {
            throw NotImplementedError()
        }
        is Disconnect -> {
            UFrame(packet.connId, 0, UFrame.DISC).toByteArray()
        }
        is Reject -> {
            SFrame(packet.connId, packet.id, 0, SFrame.SREJ).toByteArray()
        }
        is Rx -> {
            throw NotImplementedError()
        }
        is Tx -> {
            // The receive number is passed before the send number, the reverse of the Tx field
            // order.
            IFrame(packet.connId, packet.rxId, 0, packet.txId, packet.data).toByteArray()
        }
    }
}
