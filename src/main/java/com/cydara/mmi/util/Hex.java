package com.cydara.mmi.util;

/**
 * Hex text decoding, e.g. the bytes of "0aff" decode to {0x0a, (byte) 0xff}.
 */
public class Hex {

	/**
	 * Decodes pairs of hex digits (either case). Throws IllegalArgumentException on an odd length
	 * or a character that is not a hex digit.
	 */
	public byte[] decode(byte[] hexChars) {
		if (hexChars.length % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits: " + hexChars.length);
		}
		byte[] out = new byte[hexChars.length / 2];
		for (int i = 0; i < out.length; i++) {
			// The first digit is the high nibble: "0a" gives 0x0a. The cast keeps the low 8 bits,
			// so "ff" becomes (byte) 0xff.
			out[i] = (byte) ((digit(hexChars[2 * i]) << 4) | digit(hexChars[2 * i + 1]));
		}
		return out;
	}

	private static int digit(byte c) {
		// Character.digit returns -1 for anything that is not a hex digit in this radix.
		int d = Character.digit((char) c, 16);
		if (d < 0) {
			throw new IllegalArgumentException("Not a hex digit: " + (char) c);
		}
		return d;
	}
}
