// Stand-in for the com.quickbirdstudios CRC16 library, which the registry does not serve: a running
// CRC-16 with polynomial 0x1021, initial value 0, no reflection and no final XOR (CRC-16/XMODEM),
// as the HDLC frame code (serial.Frame, serial.FrameFromByteArray) uses it.
package com.quickbirdstudios

class CRC16 {
    var value: Int = 0
        private set

    fun reset() {
        value = 0
    }

    fun update(bytes: ByteArray) {
        for (b in bytes) {
            value = value xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                value = if (value and 0x8000 != 0) (value shl 1) xor 0x1021 else value shl 1
            }
            value = value and 0xFFFF
        }
    }
}
