/*
 * Information frame whose control byte holds NR in bits 5–7, P/F in bit 4 and NS in bits 1–3, with
 * bit 0 zero.
 */
package me.tornetix.hdlc;

public class IFrame extends Frame {

	public IFrame(CompactBitSet information) {
		this.information = information;
	}
	
	@Override
	public void setControl(byte controlSequenceNR, byte pollOrFinalNumber, byte controlSequenceNS) {
		// order: NS | commandType? | P/F | NR
		
		byte result = 0;
		// Example: NR 5, P/F 1 and NS 3 give 0xA0 | 0x10 | 0x06 = 0xB6. The masks drop
		// out-of-range bits.
		result |= controlSequenceNR << 5 & 0xE0;
		result |= pollOrFinalNumber << 4 & 0x10;
		result |= controlSequenceNS << 1 & 0x0E;
		
		control = result;
	}
	
	@Override
	public byte getCommandType() {
		return (byte)(control & 0xc);
	}
	
	public static boolean isFrameTypeValid(byte control) {
		if((control & 1) != 0) {
			return false;
		}
		
		return true;
	}
	

}
