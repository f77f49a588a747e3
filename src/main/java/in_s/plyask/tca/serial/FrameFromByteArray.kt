/*
 * Rebuilds frames from a byte stream: putBytes appends chunks to store, and getFrame cuts off the
 * bytes before the next 0x7E flag, unescapes them, checks the trailing CRC16 and parses the rest
 * with Frame.fromBuffer. It returns null when store holds no flag.
 */
package in_s.plyask.tca.serial

import com.quickbirdstudios.CRC16
import kotlin.experimental.xor
import me.tornetix.hdlc.CompactBitSet

class FrameFromByteArray() {
    private var store = byteArrayOf()

    fun putBytes(b: ByteArray) {
        store += b
    }

    private fun getFdPosition(): Int {
        var i = 0
        for (b in store) {
            if (b == 126.toByte()) return i
            i++
        }
        return -1
    }

    /**
     * A 0x7D byte is dropped and the byte after it is XORed with 0x20, so 7D 5E becomes 7E; a 0x7D
     * at the very end is dropped.
     */
    private fun getUnescapedArray(frame: ByteArray): ByteArray {
        val result = mutableListOf<Byte>()
        var escapeMode = false
        for (i in frame.indices) {
            if (escapeMode) {
                result.add(frame[i] xor 0x20)
                escapeMode = false
            } else if (frame[i] == 125.toByte()) {
                escapeMode = true
            } else {
                result.add(frame[i])
            }
        }
        return result.toByteArray()
    }

    fun getFrame(): Frame? {
        run loop@{
            val fdPosition = getFdPosition()
            when {
                // A leading flag is dropped, so the closing flag of one frame followed by the
                // opening flag of the next produces no empty frame.
                fdPosition == 0 -> {
                    store = store.sliceArray(1..<store.size)
                    return getFrame()
                }

                // Bytes without a flag stay in store until more input arrives.
                fdPosition < 0 -> {
                    return@loop
                }

                else -> {
                    var frame = store.sliceArray(0..<fdPosition)
                    store = store.sliceArray(fdPosition + 1..<store.size)
                    frame = getUnescapedArray(frame)

                    // Needs address and control besides the two CRC bytes; a shorter frame would
                    // fail inside Frame.fromBuffer.
                    if (frame.size > 3) {
                        var receivedCrc = CompactBitSet()
                        receivedCrc.append(frame[frame.size - 2])
                        receivedCrc.append(frame[frame.size - 1])

                        frame = frame.sliceArray(0..<frame.size - 2)

                        val crc = CRC16()
                        crc.reset()
                        crc.update(frame)

                        var computedCrc = CompactBitSet()
                        computedCrc.append(crc.value.toShort())
                        if (receivedCrc == computedCrc) {
                            return Frame.fromBuffer(frame)
                        }
                    }
                    // A frame shorter than four bytes or failing the CRC is discarded and the
                    // search goes on; every pass removes at least one byte, so the recursion ends.
                    return getFrame()
                }
            }
        }
        return null
    }
}
