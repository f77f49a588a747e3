package me.tornetix.hdlc;

import java.util.BitSet;

public abstract class Frame {

	protected byte control = 0;
	protected byte address = 0;
	protected CompactBitSet information = new CompactBitSet();
	
	public Frame() {
		
	}
	
	public byte getControl() {
		return control;
	}
	
	public byte getAddress() {
		return address;
	}
	
	public CompactBitSet getInformation() {
		return information;
	}
	
	/**
	 * Returns the first index at or after firstIndex where pattern matches, or -1. data.size() is
	 * the allocated bit capacity, and bits past it read as false.
	 */
	private static int findNextPatternOccurence(BitSet data, CompactBitSet pattern, int firstIndex) {
		outer: for(int i = firstIndex, maxI = data.size(); i < maxI; i++) {
			for(int j = 0, maxJ = pattern.getNumberOfBits(); j < maxJ; j++) {
				if(data.get(i + j) != pattern.get(j)) {
					continue outer;
				}
			}
			//got this far, still equal
			return i;
		}
		
		return -1;
	}
	
	/**
	 * Returns only the command number
	 * @return The byte representing the command type
	 * @see Frame#control
	 */
	public abstract byte getCommandType();
	
	/**
	 * Packs the three fields into the control byte. Each subclass defines the bit layout.
	 */
	public abstract void setControl(byte controlSequenceNR, byte pollOrFinalNumber, byte commandType);
	
}
