/*
 * Turns a decoded frame into a connection event: SARM gives Connect, DISC or RD gives Disconnect,
 * RR gives Confirm, SREJ gives Reject, every I-frame gives Rx, and anything else gives null.
 */
package in_s.plyask.tca.serial

fun frameToHdlcPacket(frame: Frame): HdlcConnection.HdlcPacket? {
    when (frame) {
        is Frame.UFrame -> {
            // DM has the same value as SARM, so a DM frame also yields Connect.
            if (frame.type == Frame.UFrame.SARM) {
                return HdlcConnection.HdlcPacket.Connect(frame.address)
            } else if (frame.type == Frame.UFrame.DISC || frame.type == Frame.UFrame.RD) {
                return HdlcConnection.HdlcPacket.Disconnect(frame.address)
            }
        }
        is Frame.SFrame -> {
            if (frame.type == Frame.SFrame.RR) {
                return HdlcConnection.HdlcPacket.Confirm(frame.address, frame.nr)
            } else if (frame.type == Frame.SFrame.SREJ) {
                return HdlcConnection.HdlcPacket.Reject(frame.address, frame.nr)
            }
        }
        is Frame.IFrame -> {
            return HdlcConnection.HdlcPacket.Rx(frame.address, frame.nr, frame.ns, frame.data)
        }
    }
    return null
}
