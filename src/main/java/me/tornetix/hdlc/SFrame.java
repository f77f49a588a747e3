/*
 * Supervisory frame whose control byte holds NR in bits 5–7, P/F in bit 4, one of the four command
 * constants in bits 2–3 and binary 01 in the two low bits, which isFrameTypeValid checks.
 */
package me.tornetix.hdlc;

public class SFrame extends Frame {
	
	/**
	 * Starts with NR and P/F at zero.
	 */
	public SFrame(byte command) {
		this.setControl((byte)0x0, (byte)0x0, command);
	}
	
	@Override
	public void setControl(byte controlSequenceNR, byte pollOrFinalNumber, byte commandType) {
		// order: NS | commandType? | P/F | NR
		
		byte result = 0;
		result |= controlSequenceNR << 5 & 0xE0;
		result |= pollOrFinalNumber << 4 & 0x10;
		// Example: REJ with NR 2 and P/F 0 gives 0x40 | 0x08 | 0x01 = 0x49.
		result |= commandType & 0x0C; //0x0C : the 3rd and 4th bits
		result |= 1;
		control = result;
	}
	
	@Override
	public byte getCommandType() {
		return (byte)(control & 0xc);
	}
	
	//constants
	public static final byte RR = 0b0000;
	public static final byte RNR = 0b0100;
	public static final byte REJ = 0b1000;
	public static final byte SREJ = 0b1100;

	public static boolean isFrameTypeValid(byte control) {
		if((control & 3) != 1) { //get the two LSB
			return false;
		}
		
		return true;
	} 
	
}
