/*
 * Encodes and decodes HDLC-style frames as I-, S- or U-frames, each built from an address byte and
 * a control byte with packed fields. Frame.fromBuffer checks the low control bits to choose a
 * subclass parser, which unpacks N(R), P/F, N(S) or type bits. toByteArray does the reverse: it
 * joins address, control and information, appends a CRC16, escapes flag and escape bytes, and
 * wraps the result in flag bytes.
 */
package in_s.plyask.tca.serial

import com.quickbirdstudios.CRC16
import kotlin.experimental.and
import me.tornetix.hdlc.CompactBitSet

/**
 * _address is the byte that toByteArray writes; each subclass passes its own address argument
 * here.
 */
sealed class Frame(val _address: Byte) {
    abstract val control: Byte
    abstract val information: CompactBitSet
    class IFrame(
        val address: Byte,
        val nr: Int,
        val pf: Int,
        val ns: Int,
        val data: ByteArray
    ) : Frame(address) {

        companion object {
            /**
             * Reads the address from index 0 and the control byte from index 1, and keeps
             * everything after that as payload; control 0x74 gives nr 3, pf 1, ns 2.
             */
            fun fromBuffer(src: ByteArray): IFrame {
                return IFrame(
                    src[0], (src[1].toInt() shr 5) and 0b111,
                    (src[1].toInt() shr 4) and 0b1, (src[1].toInt() shr 1) and 0b111,
                    src.sliceArray(2..<src.size)
                )
            }
        }

        /**
         * nr 3, pf 1, ns 2 gives 96 + 16 + 4 = 116 (0x74), whose clear low bit marks an I-frame;
         * nr and ns are not masked, so they fit their fields only in 0..7.
         */
        override val control: Byte
            get() = ((nr shl 5) + ((pf and 0b1) shl 4) + (ns shl 1)).toByte()

        /**
         * A new bit set is built from data on every access, so later changes to data reach the
         * next toByteArray.
         */
        override val information: CompactBitSet
            get() {
                val containerBS: CompactBitSet = CompactBitSet()
                for (b in data) {
                    containerBS.append(b)
                }
                return containerBS
            }
    }

    class SFrame(
        val address: Byte,
        val nr: Int,
        val pf: Int,
        val type: Int
    ) : Frame(address) {
        companion object {

            const val RR = 0b00000000
            const val RNR = 0b00000100
            const val REJ = 0b00001000
            const val SREJ = 0b00001100

            fun fromBuffer(src: ByteArray): SFrame {
                return SFrame(
                    src[0], (src[1].toInt() shr 5) and 0b111,
                    (src[1].toInt() shr 4) and 0b1, src[1].toInt() and 0b00001100
                )
            }
        }

        /**
         * The low bits 01 mark an S-frame; nr 5, pf 0, REJ gives 160 + 8 + 1 = 169, stored as -87.
         */
        override val control: Byte
            get() = (((nr and 0b111) shl 5) + ((pf and 0b1) shl 4) + (type and 0b00001100) + 0b1).toByte()
        override val information: CompactBitSet
            get() = CompactBitSet()
    }

    class UFrame(
        val address: Byte,
        val pf: Int,
        val type: Int
    ) : Frame(address) {
        /**
         * Some codes share a value (DM and SARM, UI and TEST, DISC and RD, SIM and FRMR, XID and
         * UP), so comparing type cannot tell them apart.
         */
        companion object {
            /**
             * XID :
             * Exchange Identification
             */
            const val XID = 0b00000001
            /**
             * UP :
             * Unnumbered Poll
             */
            const val UP = 0b00000001
            /**
             * SIM & FRMR :
             * Set Initialization Mode or Frame Reject
             */
            const val SIM = 0b00000000
            const val FRMR = 0b00000000
            /**
             * DM & SARM & RIM :
             * DM Disconnect Mode or SARM Set Asynchronous Response Mode or RIM Request Information Mode
             */
            const val DM = 0b00001111
            const val SARM = 0b00001111 /* Same value as DM */
            const val RIM = 0b00000111
            /**
             * UI & TEST :
             * Unnumbered Information or Test
             */
            const val UI = 0b00000011
            const val TEST = 0b00000011
            /**
             * SNRM & SNRME :
             * Set Normal Response Mode or Set Normal Response Mode Extended
             */
            const val SNRM = 0b10000011
            const val SNRME = 0b11001111
            /**
             * SABM & SABME :
             * SABM Set Asynchronous Balanced Mode or SABME Set Asynchronous Balanced Mode Extended
             */
            const val SABM = 0b00101111
            const val SABME = 0b01101111
            /**
             * SARME :
             * Set Asynchronous Response Mode Extended
             */
            const val SARME = 0b01001111
            /**
             * NR0 & NR1 & NR2 & NR3 :
             * Nonreserved #0 to #3
             */
            const val NR0 = 0b00001011
            const val NR1 = 0b10001011
            const val NR2 = 0b01001011
            const val NR3 = 0b11001011
            /**
             * BCN & CFGR :
             * Beacon or Configure
             */
            const val BCN = 0b11101111
            const val CFGR = 0b11000111
            /**
             * RSET :
             * Reset
             */
            const val RSET = 0b10001111
            /**
             * DISC & RD :
             * Disconnect or Request Disconnect
             */
            const val DISC = 0b01000011
            const val RD = 0b01000011

            fun fromBuffer(src: ByteArray): UFrame {
                return UFrame(
                    src[0], (src[1].toInt() shr 4) and 0b1, src[1].toInt() and 0b11101111
                )
            }
        }

        override val control: Byte
            get() = (((pf and 0b1) shl 4) + (type and 0b11101111)).toByte()
        override val information: CompactBitSet
            get() = CompactBitSet()
    }

    companion object {
        /**
         * If the low bit is 0 the frame is an I-frame, else a clear bit 1 means an S-frame,
         * otherwise a U-frame; src needs at least two bytes.
         */
        fun fromBuffer(src: ByteArray): Frame {
            if ((src[1] and 0b00000001) == 0b0.toByte()) {
                return IFrame.fromBuffer(src)
            }
            else if ((src[1] and 0b00000010) == 0b0.toByte()) {
                return SFrame.fromBuffer(src)
            }
            else {
                return UFrame.fromBuffer(src)
            }
        }
    }
    fun toByteArray(): ByteArray {
        // 126 (0x7E) is the flag that opens and closes each frame.
        val fd: Byte = 126
        val fdbs: CompactBitSet = CompactBitSet.fromBytes(fd)
        // Escape sequences: 0x7D followed by the original byte XOR 0x20
        val escapedFlagBits: CompactBitSet = CompactBitSet.fromBytes(125, 94)
        val escapedEscapeBits: CompactBitSet = CompactBitSet.fromBytes(125, 93)
        // The CRC covers address, control and information before escaping, which is the range
        // getFrame checks.
        val crc = CRC16()
        var containerBS: CompactBitSet = CompactBitSet()
        containerBS.append(byteArrayOf(_address, control))
        containerBS.append(information)
        crc.reset()
        crc.update(containerBS.toByteArray())
        var workingBS: CompactBitSet = CompactBitSet()
        workingBS.append(containerBS)
        workingBS.append(crc.value.toShort())
        containerBS = CompactBitSet()
        containerBS.append(fdbs)
        // The CRC bytes are escaped as well, so the opening and closing flags are the only 0x7E
        // bytes left in the output.
        workingBS.toByteArray().forEach {
            when (it) {
                fd -> containerBS.append(escapedFlagBits)
                125.toByte() -> containerBS.append(escapedEscapeBits)
                else -> containerBS.append(it)
            }
        }
        containerBS.append(fdbs)
        return containerBS.toByteArray()
    }
}
