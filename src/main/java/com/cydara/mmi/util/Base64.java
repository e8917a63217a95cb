/*
 * Converts bytes to standard Base64 text with '=' padding and back, using one 64-character
 * alphabet for encoding and a reverse table built from it once, when the class loads.
 */
package com.cydara.mmi.util;

public class Base64 {
	private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	/**
	 * Indexed by character code, so only ASCII input can be looked up; characters outside the
	 * alphabet, '=' included, map to 0.
	 */
	private static int[] decodeTable = new int[128];

	static {
		for (int i = 0; i < alphabet.length; i++) {
			decodeTable[alphabet[i]] = i;
		}
	}

	public static byte[] decode(String s) {
		int delta = s.endsWith("==") ? 2 : s.endsWith("=") ? 1 : 0;

		// Every 4 characters carry 3 bytes, minus one byte per '='; for example "TWE=" gives 4*3/4
		// - 1 = 2 bytes.
		byte[] buffer = new byte[s.length()*3/4 - delta];

		int mask = 0xFF;
		int index = 0;
		for (int i = 0; i < s.length(); i+=4) {
			int c0 = decodeTable[s.charAt(i)];
			int c1 = decodeTable[s.charAt(i+1)];
			buffer[index++]= (byte) (((c0 << 2) | (c1 >> 4)) & mask);
			// These early returns stop before the padding is read: for "TWE=" the second byte
			// fills the buffer, so the third and fourth characters are never looked up.
			if (index >= buffer.length) {
				return buffer;
			}
			int c2 = decodeTable[s.charAt(i+2)];
			buffer[index++]= (byte) (((c1 << 4) | (c2 >> 2)) & mask);
			if (index >= buffer.length) {
				return buffer;
			}
			int c3 = decodeTable[s.charAt(i+3)];
			buffer[index++]= (byte) (((c2 << 6) | c3) & mask);
		}
		return buffer;
	}

	public static String encode(byte[] in) {
		int iLen = in.length;
		// Rounds up to whole 4-character groups; for example 4 input bytes give (4+2)/3*4 = 8
		// characters.
		int oDataLen = (iLen+2)/3*4; // output length including padding
		char[] out = new char[oDataLen];
		int ip = 0;
		int op = 0;
		while (ip < iLen) {
			int i0 = in[ip++] & 0xff;
			// A missing trailing byte is treated as 0 so the last group can still be computed; the
			// characters it produces are replaced by '=' below.
			int i1 = ip < iLen ? in[ip++] & 0xff : 0;
			int i2 = ip < iLen ? in[ip++] & 0xff : 0;
			int o0 = i0 >> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >> 6);
			int o3 = i2 & 0x3F;
			out[op++] = alphabet[o0];
			out[op++] = alphabet[o1];
			out[op++] = alphabet[o2];
			out[op++] = alphabet[o3];
		}
		// overwrite the trailing characters with padding; one leftover byte falls through to two '='
		switch (iLen % 3) {
			case 1:
				out[--op] = '=';
			case 2:
				out[--op] = '=';
				break;
			default:
				break;
		}
		return new String(out);
	}
}
