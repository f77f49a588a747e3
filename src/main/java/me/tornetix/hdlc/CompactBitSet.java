package me.tornetix.hdlc;

import java.util.Arrays;

/**
 * A growable, ordered sequence of bits. Bits are appended most significant first, so appending
 * bytes a and b gives back {a, b} from toByteArray().
 */
public class CompactBitSet {

	/**
	 * The set starts at 64 bits of room and doubles as it fills.
	 */
	private byte[] bytes = new byte[8];
	private int numberOfBits = 0;

	public CompactBitSet() {

	}

	public static CompactBitSet fromBytes(byte... b) {
		CompactBitSet result = new CompactBitSet();
		result.append(b);
		return result;
	}

	public int getNumberOfBits() {
		return numberOfBits;
	}

	/**
	 * Index 0 is the first bit appended; an index out of range gives false, like BitSet.
	 */
	public boolean get(int index) {
		if (index < 0 || index >= numberOfBits) {
			return false;
		}
		// Index 10 is in byte 1 and uses mask 0x80 >> 2 = 0x20.
		return (bytes[index >> 3] & (0x80 >> (index & 7))) != 0;
	}

	private void appendBit(boolean bit) {
		// The array grows only when the next bit's byte would lie past the end.
		if ((numberOfBits >> 3) >= bytes.length) {
			bytes = Arrays.copyOf(bytes, bytes.length * 2);
		}
		if (bit) {
			// Only 1-bits are written. Fresh bytes from Arrays.copyOf are zero, so a 0-bit needs
			// no write.
			bytes[numberOfBits >> 3] |= (byte) (0x80 >> (numberOfBits & 7));
		}
		numberOfBits++;
	}

	private void appendBits(int value, int count) {
		for (int i = count - 1; i >= 0; i--) {
			// Only the low count bits are taken, highest first. For example, append((byte) -1)
			// sign-extends to an int but still adds exactly eight 1-bits.
			appendBit(((value >> i) & 1) != 0);
		}
	}

	public void append(byte b) {
		appendBits(b, 8);
	}

	public void append(byte[] b) {
		for (byte value : b) {
			append(value);
		}
	}

	/**
	 * High byte first.
	 */
	public void append(short s) {
		appendBits(s, 16);
	}

	public void append(CompactBitSet other) {
		for (int i = 0; i < other.numberOfBits; i++) {
			appendBit(other.get(i));
		}
	}

	/**
	 * A partial last byte is padded with zero bits.
	 */
	public byte[] toByteArray() {
		return Arrays.copyOf(bytes, (numberOfBits + 7) >> 3);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CompactBitSet)) {
			return false;
		}
		CompactBitSet other = (CompactBitSet) o;
		// Bits past numberOfBits are always zero and toByteArray drops spare capacity, so equal
		// sequences compare equal whatever their array sizes.
		return numberOfBits == other.numberOfBits && Arrays.equals(toByteArray(), other.toByteArray());
	}

	@Override
	public int hashCode() {
		// This uses the same fields as equals, so equal sets give equal hashes.
		return 31 * numberOfBits + Arrays.hashCode(toByteArray());
	}

}
